/*
 * Runs the application in a Spring Boot test with MockMvc against a Node script started on a free
 * port, and both DingTalk base URLs point to that script. Tests post to the /minjiaoyuan endpoints
 * through json or form, then read the results back through YDClient, via rows and instance, or
 * through DDClient_Contacts. The order set by @Order matters: later tests rely on rows written by
 * earlier ones, and summaryId from quotaApprove feeds quotaValidate and quotaCheck. The process
 * handle in stub lives for the whole class and is destroyed after the last test.
 */
package com.syvono.minjiaoyuan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.minjiaoyuan.schedule.MJYScheduleTask;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Contacts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 每项任务经 HTTP (或定时任务) 在钉钉接口替身 stubs/dingtalk.js 上运行, 结果经 YDClient 读回
 */
@SpringBootTest(properties = "spel.scheduling=true")
@AutoConfigureMockMvc
@ActiveProfiles("dev")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MJYJobsTest {
    /**
     * The period and school serve both as request inputs and as expected values in the returned
     * rows.
     */
    static final String PERIOD = "2023年", SCHOOL = "闵行实验小学";
    /**
     * Form ids that several tests read.
     */
    static final String FORM_QUOTA = "FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE", FORM_TEACHER = "FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLAE";
    static Process stub;
    /**
     * Set by quotaApprove and null until that test has run.
     */
    static String summaryId;

    @Autowired MockMvc mockMvc;
    @Autowired YDClient ydClient;
    @Autowired DDClient ddClient;
    @Autowired DDClient_Contacts ddClient_contacts;
    @Autowired MJYScheduleTask scheduleTask;

    /**
     * Runs before the application context is built, so the port is known when the dingtalk
     * properties are resolved.
     */
    @DynamicPropertySource
    static void startStub(DynamicPropertyRegistry registry) throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket is closed before node binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // stderr is merged into stdout so a single reader sees all output; the script gets the
        // port, key and secret as arguments.
        stub = new ProcessBuilder("node", "stubs/dingtalk.js", String.valueOf(port), "test-key", "test-secret").redirectErrorStream(true).start();
        // Blocks until the process prints its first line, so the context starts only after that.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // The oapi and api base URLs point to the same port, so DDClient and YDClient reach the
        // same process.
        registry.add("dingtalk.oapiUrl", () -> "http://127.0.0.1:" + port);
        registry.add("dingtalk.apiUrl", () -> "http://127.0.0.1:" + port);
        // Key and secret match the arguments given to the script, so token requests send the same
        // values.
        registry.add("dingtalk.appKey", () -> "test-key");
        registry.add("dingtalk.appSecret", () -> "test-secret");
    }

    /**
     * Stops the process after the last test.
     */
    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /**
     * Parses the response body as McR-shaped JSON; UTF-8 is set explicitly so that Chinese
     * messages compare equal.
     */
    JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Posts body as JSON to /minjiaoyuan/path.
     */
    JSONObject json(String path, Object body) throws Exception {
        return call(post("/minjiaoyuan/" + path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /**
     * Posts form-encoded pairs, so form("x", "a", "1", "b", "2") sends a=1 and b=2; an odd number
     * of arguments throws.
     */
    JSONObject form(String path, String... nameValues) throws Exception {
        MockHttpServletRequestBuilder request = post("/minjiaoyuan/" + path).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        for (int i = 0; i < nameValues.length; i += 2) request.param(nameValues[i], nameValues[i + 1]);
        return call(request);
    }

    /**
     * The condition is sent as searchFieldJson and the data list is returned as it is, so for the
     * search types the fields of each row sit under data or formData.
     */
    List<Map> rows(String formUuid, Map condition, YDConf.FORM_QUERY type) {
        YDParam param = YDParam.builder().formUuid(formUuid).searchFieldJson(JSON.toJSONString(condition)).build();
        return (List<Map>) ydClient.queryData(param, type).getData();
    }

    /**
     * Reads one instance by id and returns its formData.
     */
    Map instance(String formInstanceId) {
        return ydClient.queryData(YDParam.builder().formInstanceId(formInstanceId).build(), YDConf.FORM_QUERY.retrieve_id).getFormData();
    }

    <T> List<T> column(List<Map> rows, String key) {
        // Takes one key from each row, in row order, with null where a row lacks the key.
        return rows.stream().map(row -> (T) row.get(key)).collect(Collectors.toList());
    }

    /**
     * Sync writes quota rows for the period, and a repeat sync is refused without adding rows.
     */
    @Test @Order(1)
    void quotaSync() throws Exception {
        // The expected text follows McException.assertParamException_Null: the prefix followed by
        // the key.
        assertEquals("缺少参数: period", json("sync/quota", Map.of()).getString("msg"));

        // Each list position is one school, so the asserts below compare columns school by school
        // in order.
        List<Map> schools = json("sync/quota", Map.of("period", PERIOD)).getJSONArray("data").toJavaList(Map.class);
        assertEquals(Arrays.asList(SCHOOL, "闵行中学"), column(schools, "textField_lgezb8r7"));
        assertEquals(Arrays.asList(3, 2), column(schools, "numberField_lgf2au4s"));
        assertEquals(Arrays.asList(1, 0), column(schools, "numberField_lgf2au52"));
        assertEquals(Arrays.asList(20, 10), column(schools, "numberField_lghpgjyk"));
        assertEquals(Arrays.asList(1, 0), column(schools, "numberField_lgf2au4z"));
        // Employee fields come back as lists of name/value maps.
        assertEquals(List.of(Map.of("name", "周校长", "value", "m01")), schools.get(0).get("employeeField_lgf7m9s4"));
        Map period = UtilMap.map("selectField_lggd61a7", PERIOD);
        // retrieve_list_all goes through queryPages, so rows count even when they span more than
        // one page.
        assertEquals(2, rows(FORM_QUOTA, period, YDConf.FORM_QUERY.retrieve_list_all).size());

        // Second sync of the same period.
        JSONObject again = json("sync/quota", Map.of("period", PERIOD));
        assertFalse(again.getBooleanValue("success"));
        assertTrue(again.getString("msg").contains("名额已计算"));
        // The count stays at 2 because the refused sync wrote nothing.
        assertEquals(2, rows(FORM_QUOTA, period, YDConf.FORM_QUERY.retrieve_list_all).size());
    }

    @Test @Order(2)
    void quotaQuery() throws Exception {
        // query/quota also requires period.
        assertEquals("缺少参数: period", json("query/quota", Map.of()).getString("msg"));
        List<Map> schools = json("query/quota", Map.of("period", PERIOD)).getJSONArray("data").toJavaList(Map.class);
        assertEquals(Arrays.asList(3, 2), column(schools, "numberField_lgf2au4s"));
        // The second school carries two employees, and quotaConfirm passes them on.
        assertEquals(2, ((List) schools.get(1).get("employeeField_lgf7m9s4")).size());
    }

    @Test @Order(3)
    void quotaConfirm() throws Exception {
        // Turns each school into a detail row of the confirm form: six names and six values, so
        // UtilMap pairs them without splitting, and each employee map is reduced to its value id.
        List<Map> details = json("query/quota", Map.of("period", PERIOD)).getJSONArray("data").toJavaList(Map.class).stream()
                .map(school -> UtilMap.map("selectField_lgf41nj4, selectField_lgi7oaqo, numberField_lgf2au4s, numberField_lgi7oaqq, numberField_lgi7oaqr, employeeField_lgf7m9s4",
                        school.get("textField_lgezb8r7"), school.get("selectField_lggdghio"), school.get("numberField_lgf2au4s"),
                        school.get("numberField_lgf2au52"), school.get("numberField_lgf2au4z"), column((List<Map>) school.get("employeeField_lgf7m9s4"), "value")))
                .collect(Collectors.toList());
        // Creates the confirm instance directly through YDClient; its id is what confirm/quota
        // takes.
        String confirmId = ydClient.operateData(YDParam.builder().formUuid("FORM-QUOTA-CONFIRM").formDataJson(JSON.toJSONString(UtilMap.map(
                "selectField_lggd61a7, employeeField_lgf6dzrv, tableField_lgf41nj3", PERIOD, List.of("admin01"), details))).build(), YDConf.FORM_OPERATION.create);

        assertTrue(form("confirm/quota", "formInstanceId", confirmId).getBooleanValue("success"));
        // Process search rows hold their fields under data, which is unwrapped here.
        List<Map> started = column(rows("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLYD", UtilMap.map("selectField_lggd61a7", PERIOD),
                YDConf.FORM_QUERY.retrieve_search_process), "data");
        assertEquals(Arrays.asList(SCHOOL, "闵行中学"), column(started, "selectField_lgf41nj4"));
        // Employee ids arrive as one list per school: [m01] for the first and [m02, admin01] for
        // the second.
        assertEquals(Arrays.asList(List.of("m01"), List.of("m02", "admin01")), column(started, "employeeField_lgf7ky0h_id"));
        assertEquals(Arrays.asList(1, 0), column(started, "numberField_lgi7oaqq"));
        // admin01, the confirm form's own employee, is expected in another employee field of the
        // first process.
        assertEquals(List.of("admin01"), started.get(0).get("employeeField_lgf7ky0i_id"));
    }

    @Test @Order(4)
    void quotaApprove() throws Exception {
        // Approves four application ids in turn, and each approval must succeed.
        for (String application : Arrays.asList("lvd-01", "lvd-02", "lvd-03", "lvd-04")) {
            assertTrue(form("approve/quota", "formInstanceId", application).getBooleanValue("success"));
        }
        List<Map> summaries = rows("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLWD", UtilMap.map("selectField_lgf41nj4", SCHOOL),
                YDConf.FORM_QUERY.retrieve_search_process);
        // Exactly one summary process exists for the school after the four approvals.
        assertEquals(1, summaries.size());
        // Saved for quotaValidate and quotaCheck.
        summaryId = (String) summaries.get(0).get("processInstanceId");
        List<Map> details = (List<Map>) instance(summaryId).get("tableField_lgiacs44");
        // Detail rows do not follow approval order: T003 and T004 come before T002.
        assertEquals(Arrays.asList("T001", "T003", "T004", "T002"), column(details, "textField_lgialujb"));
        assertEquals(Arrays.asList("学科带头人", "骨干教师", "骨干教师", "骨干后备"), column(details, "selectField_lgf4ppa6"));
        // The fourth row links back to application lvd-02.
        assertTrue(String.valueOf(details.get(3).get("associationFormField_lgiacs47_id")).contains("lvd-02"));
    }

    /**
     * Name/value pairs for form() with five fields; each list lines up by position with the four
     * summary rows in the order quotaApprove found.
     */
    String[] summaryCheck(String... statuses) {
        return new String[]{"formInstanceId", summaryId, "details_status", JSON.toJSONString(statuses), "details_type",
                "[\"学科带头人\",\"骨干教师\",\"骨干教师\",\"骨干后备\"]", "details_sort", "[1,2,3,4]", "details_peer_ratio", "[\"90\",\"80\",\"70\",\"60\"]"};
    }

    /**
     * Validation depends on the statuses: the all-pass request is refused and writes nothing,
     * while the mixed request succeeds.
     */
    @Test @Order(5)
    void quotaValidate() throws Exception {
        // Refused with this message when every status passes.
        assertEquals("申报名额校验未通过，请核查！", form("validate/quota", summaryCheck("通过", "通过", "通过", "通过")).getString("msg"));
        // Nothing is written on refusal.
        assertNull(instance(summaryId).get("tableField_lgst1j3e"));

        // Rows 1 and 4 pass, and rows 2 and 3 do not.
        assertTrue(form("validate/quota", summaryCheck("通过", "不通过", "不通过", "通过")).getBooleanValue("success"));
        Map summary = instance(summaryId);
        // Four counters, read in this order, are expected to be 1, 0, 1 and 0.
        assertEquals(Arrays.asList(1, 0, 1, 0), Arrays.asList(summary.get("numberField_lgstol7i"), summary.get("numberField_lgstol7k"),
                summary.get("numberField_lgstol7j"), summary.get("numberField_lgstol7l")));
        List<Map> approved = (List<Map>) summary.get("tableField_lgst1j3e");
        // The approved table holds T001 and T002, which passed, plus T004, which did not pass but
        // is marked in textField_lgt59zeb; directQuota later reports T004 as direct.
        assertEquals(Arrays.asList("T001", "T004", "T002"), column(approved, "textField_lgst1j33"));
        assertEquals(Arrays.asList(null, "直入名单", null), column(approved, "textField_lgt59zeb"));
        // The peer ratios come from positions 1, 3 and 4 of the list sent: 90, 70 and 60.
        assertEquals(Arrays.asList("90", "70", "60"), column(approved, "textField_lgst1j3g"));
    }

    @Test @Order(6)
    void quotaCheck() throws Exception {
        // Keeps the first six items, so only formInstanceId, details_status and details_type are
        // sent.
        String[] params = Arrays.copyOf(summaryCheck("通过", "通过", "通过", "通过"), 6);
        // The test expects this message on the first request and success on an identical repeat.
        assertEquals("学校中层或校级副职干部, 占比骨干后备超标准", form("check/quota", params).getString("msg"));
        assertTrue(form("check/quota", params).getBooleanValue("success"));
    }

    @Test @Order(7)
    void directQuota() throws Exception {
        // T004 is direct and T001 is not, in line with quotaValidate.
        assertTrue(json("direct/quota", Map.of("code", "T004")).getJSONObject("data").getBooleanValue("isDirect"));
        assertFalse(json("direct/quota", Map.of("code", "T001")).getJSONObject("data").getBooleanValue("isDirect"));
    }

    @Test @Order(8)
    void sendBackNotice() throws Exception {
        // Each "name, code" string is the only value for two keys, so UtilMap splits it: title
        // gets the part before the comma and subTitle the part after. Each map then becomes a
        // one-element list encoded as a JSON string.
        List<String> associations = Arrays.asList("张明, T001", "李华, T002", "王芳, T003").stream()
                .map(teacher -> JSON.toJSONString(List.of(UtilMap.map("title, subTitle", teacher)))).collect(Collectors.toList());
        // teachers is a JSON array of JSON-encoded one-id arrays, lined up by position with
        // results and associations.
        assertTrue(form("notice/sendback", "teachers", "[\"[\\\"t01\\\"]\",\"[\\\"t02\\\"]\",\"[\\\"t03\\\"]\"]", "administrator", "admin01",
                "results", "[\"通过\",\"不通过\",\"退回\"]", "associations", JSON.toJSONString(associations),
                "createUserId", "m01", "schoolName", SCHOOL).getBooleanValue("success"));

        // Only the two teachers who did not pass get cards; the first, who passed, gets none.
        List<Map> teacherCards = column(rows("FORM-NT766881D48AF5W78VL7L6VLZTAJ2TOE6JGHL92", Map.of(), YDConf.FORM_QUERY.retrieve_search_form), "formData");
        assertEquals(Arrays.asList(List.of("t02"), List.of("t03")), column(teacherCards, "employeeField_lhgj6tc7_id"));
        // Card text starts with the association's title and its code in brackets.
        assertTrue(teacherCards.get(0).get("textareaField_lhgj6tcu").toString().startsWith("李华老师[T002], 您好: \n您的骨干系列评选材料已被学校退回"));
        assertTrue(teacherCards.get(1).get("textareaField_lhgj6tcu").toString().contains("已被区级退回"));
        List<String> adminNotices = column(column(rows("FORM-NC966W81139A3Y5QEEXT5AZ6BU7M3TB0C9LHLO", Map.of(), YDConf.FORM_QUERY.retrieve_search_form), "formData"), "textareaField_lhgj6tcu");
        // Only the third result produces an administrator notice.
        assertEquals(1, adminNotices.size());
        assertTrue(adminNotices.get(0).startsWith(SCHOOL + ", 管理员您好: \n您校王芳老师[T003]"));
    }

    @Test @Order(9)
    void updateDetails() throws Exception {
        // Two subtable rows for the change form.
        List<Map> changed = List.of(UtilMap.map("textField_a, numberField_b", "新职称", 5), UtilMap.map("textField_a, numberField_b", "新岗位", 6));
        String changeId = ydClient.operateData(YDParam.builder().formUuid("FORM-DETAILS-CHANGE")
                .formDataJson(JSON.toJSONString(UtilMap.map("tableField_lgs5ycm5", changed))).build(), YDConf.FORM_OPERATION.create);
        // associationComp names lvd-05 as the target instance.
        assertTrue(form("update/details", "formInstanceId", changeId, "associationComp", "[{\"instanceId\":\"lvd-05\"}]").getBooleanValue("success"));
        // The target's subtable must now equal the submitted rows.
        assertEquals(changed, instance("lvd-05").get("tableField_lgs5ycm5"));
    }

    @Test @Order(10)
    void syncDepartment() throws Exception {
        // Department sync, after which the school rows are read back with an empty condition.
        assertTrue(json("sync/department", Map.of()).getBooleanValue("success"));
        List<Map> schools = column(rows("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLUE", Map.of(), YDConf.FORM_QUERY.retrieve_search_form), "formData");
        // Department ids 101 and 102 end up in the schools' text field.
        assertEquals(Arrays.asList(101, 102), column(schools, "textField_lhldcchn"));
    }

    /**
     * Reads the first teacher row for userId and checks its status and remark. The second form
     * must hold one row for that user when the status is 已同步 and none otherwise, and get(0) throws
     * if no teacher row matches.
     */
    void assertTeacher(String userId, String status, String remark) {
        Map teacher = (Map) rows(FORM_TEACHER, UtilMap.map("textField_lftczqr5", userId), YDConf.FORM_QUERY.retrieve_search_form).get(0).get("formData");
        assertEquals(Arrays.asList(status, remark), Arrays.asList(teacher.get("radioField_lhlhshbc"), teacher.get("textareaField_lhlqrv31")));
        assertEquals("已同步".equals(status) ? 1 : 0, rows("FORM-8Y866XB1FGHAB037F4F7054SZMHI2RFZ1JLHLP",
                UtilMap.map("textField_lhlj3dgb", userId), YDConf.FORM_QUERY.retrieve_search_form).size());
    }

    @Test @Order(11)
    void syncTeacher() throws Exception {
        // t02 syncs, while t05 stays invited with a remark naming the user that was not found.
        assertTrue(json("sync/teacher", Map.of()).getBooleanValue("success"));
        assertTeacher("t02", "已同步", "已同步");
        assertTeacher("t05", "已邀请", "找不到该用户: t05");
    }

    @Test @Order(12)
    void inviteUser() throws Exception {
        // mobile is required, and the missing-parameter message names it.
        assertEquals("缺少参数: mobile", json("invite/user", Map.of("userId", "t05", "name", "陈静", "deptId", "102")).getString("msg"));
        assertTrue(json("invite/user", Map.of("userId", "t05", "name", "陈静", "mobile", "13900000005", "deptId", "102")).getBooleanValue("success"));
        // Reads the created user back through DDClient_Contacts, using the cached token.
        assertEquals("陈静", ddClient_contacts.getUserInfoById(ddClient.getAccessToken(), "t05").get("name"));
        // A second invite that reuses the same mobile under another userId fails.
        assertFalse(json("invite/user", Map.of("userId", "t07", "name", "重复", "mobile", "13900000005", "deptId", "102")).getBooleanValue("success"));
    }

    @Test @Order(13)
    void scheduleSyncsInvitedTeachers() {
        // Calls the scheduled method directly; after inviteUser has created t05, this run marks
        // t05 as synced.
        scheduleTask.Time_Period_1();
        assertTeacher("t05", "已同步", "已同步");
    }

    @Test @Order(14)
    void devMatchSummaryRows() throws Exception {
        // Runs the test endpoint, then checks the rows of a fixed summary instance.
        assertTrue(json("test", Map.of()).getBooleanValue("success"));
        List<Map> details = (List<Map>) instance("98c7a6c9-bbbb-49e8-9838-f9f670e07859").get("tableField_lgiacs44");
        // The rows are expected to carry employees t06 and then t05.
        assertEquals(Arrays.asList(List.of("t06"), List.of("t05")), column(details, "employeeField_lgialujd_id"));
        assertTrue(String.valueOf(details.get(0).get("associationFormField_lgiacs47_id")).contains("cefb90d5-9e8d-4cad-9fad-ac66d8f06362"));
    }

    @Test @Order(15)
    void devSetType() throws Exception {
        // test2 sets the type on a fixed instance.
        assertTrue(json("test2", Map.of()).getBooleanValue("success"));
        assertEquals("骨干后备", instance("cefb90d5-9e8d-4cad-9fad-ac66d8f06362").get("selectField_lgf4ppa6"));
    }

    @Test @Order(16)
    void devEchoAndDeletes() throws Exception {
        // code=abc rides in the query string of the path, and the echoed data must carry the
        // expected name.
        assertEquals("氚云http调试", json("h3yun-http?code=abc", Map.of("a", 1)).getJSONObject("data").getString("name"));
        // delete and delete2 must both report success.
        assertTrue(json("delete", Map.of()).getBooleanValue("success"));
        assertTrue(json("delete2", Map.of()).getBooleanValue("success"));
    }
}
