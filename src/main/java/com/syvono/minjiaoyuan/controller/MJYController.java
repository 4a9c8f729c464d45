/*
 * Exposes POST endpoints under /minjiaoyuan that run a per-period quota workflow on form
 * instances, read and written through YDClient and YDService. quotaSync groups teacher records by
 * school, works out each school's quota numbers and creates one plan row per school; quotaQuery,
 * quotaValidate and quotaCheck later read those plan rows back, so sync must run first for a
 * period. quotaConfirm starts one process per detail row, and quotaApprove merges each submitted
 * record into a single summary record per period and school. The lock field serializes sync and
 * approve within this controller, and checkMap remembers which summary instances have already been
 * through the weak check.
 */
package com.syvono.minjiaoyuan.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilList;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilServlet;
import com.syvono.minjiaoyuan.service.MJYService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/minjiaoyuan")
public class MJYController {
    private static final Logger log = LoggerFactory.getLogger(MJYController.class);

    /**
     * Monitor shared by quotaSync and quotaApprove, so their read-then-write sequences never
     * interleave inside this controller instance; other endpoints do not take it.
     */
    private final Object lock = new Object[0];

    @Autowired
    private YDConf ydConf;

    @Autowired
    private YDClient ydClient;
    @Autowired
    private MJYService mjyService;

    @Autowired
    private YDService ydService;

    // [sync]同步名额数据
    @PostMapping("sync/quota")
    McR quotaSync(@RequestBody Map<String, String> data) {
        // The whole sync runs under the lock, so two requests for the same period cannot both pass
        // the existing-rows check below and then each create a full set of school rows.
        synchronized (lock) {
            log.info("###### 同步名额数据 #####");
            McException.assertParamException_Null(data, "period");
            String period = data.get("period");

            // [A]检查名额数据
            YDParam ydParam = YDParam.builder().formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE")
                    .pageSize(1).searchCondition(JSON.toJSONString(UtilMap.map("selectField_lggd61a7", period)))
                    .build();
            // A one-row page is enough here because only getTotalCount is used, which tells
            // whether plan rows already exist for this period.
            long totalCount = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list).getTotalCount();
            // The condition is totalCount > 0 and the message says the period is already
            // calculated, so existing plan rows for the period are what stop the run.
            McException.assertAccessException(totalCount > 0, period + "名额已计算, 若需重置请删除后台数据后重试");

            // [A]获取教师配额数据 ===============================
            ydParam.setSearchCondition(null);
            ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLAE");
            // The same ydParam is reused: its search condition was cleared just above, so the
            // teacher query is not filtered by period, but pageSize 1 stays set for this call.
            List<Map> teacherList = mjyService.queryAllBySync(ydParam);
            log.info("教师档案数据, {}", teacherList.size());

            // [A]计算学校配额数据
            List<Map> schoolList = new ArrayList<>();
            // Groups teachers into schoolList, keyed by the teacher's textField_lgeyihed matched
            // against the school's textField_lgezb8r7, with a linear search over the schools found
            // so far for each teacher.
            for (Map teacher : teacherList) {
                Map formData = (Map) teacher.get("formData");

                // 判断形成配额数据
                Optional matchData = schoolList.stream()
                        .filter(school -> formData.get("textField_lgeyihed").equals(school.get("textField_lgezb8r7")))
                        .findAny();     // 匹配的唯一学校
                // A new school map starts with its counter at 0, so the increment below always
                // finds an Integer; the first teacher of a school also supplies the school's other
                // copied fields.
                Map schoolMap;
                if (!matchData.isPresent()) {   // 匹配不到学校
                    // 初始化学校配额数据
                    schoolMap = UtilMap.map("selectField_lggd61a7, radioField_lgf7zdi5", period, "未开始");
                    schoolMap.put("textField_lgezb8r7", formData.get("textField_lgeyihed"));
                    schoolMap.put("textField_lggdp94o", formData.get("textField_lgeyihe8"));
                    schoolMap.put("selectField_lggdghio", formData.get("selectField_lggdghio"));
                    schoolMap.put("numberField_lgf2au4s", 0);   // 中层及以上校级岗位教学或管理人员的人数
                    schoolList.add(schoolMap);
                } else {    // 匹配唯一后
                    schoolMap = (Map) matchData.get();
                }

                // 累加配额计数
                if (formData.get("radioField_lgezgr8l").equals("是")) {     // 是否为中层及以上校级岗位人员
                    // Counts only teachers whose radioField_lgezgr8l is "是"; a school whose
                    // teachers all have another value keeps a count of 0.
                    schoolMap.put("numberField_lgf2au4s", (Integer) schoolMap.get("numberField_lgf2au4s") + 1);
                }
                log.debug("教师档案处理, {}", formData);
            }
            log.info("学校档案数据, {}, {}", schoolList.size(), schoolList);

            // 落地学校配额数据, 整理完成数据
            for (Map schoolData : schoolList) {
                String schoolName = String.valueOf(schoolData.get("textField_lgezb8r7"));        // 学校名称
                // The count is read back through String.valueOf, so it parses whether the value is
                // still the Integer set above or has another numeric form.
                int numZBZG = Integer.valueOf(String.valueOf(schoolData.get("numberField_lgf2au4s")));      // 总班主任
                int ratioGDXT = this.mjyService.getSchoolRatio(schoolName, "骨干系列");
                schoolData.put("numberField_lgf2au4t", ratioGDXT);  // 骨干系列(123)占比
                int ratioXDGG = this.mjyService.getSchoolRatio(schoolName, "学科带头人和骨干教师");
                schoolData.put("numberField_lgf2au51", ratioXDGG);  // 学科带头人和骨干教师(4)占比
                // The int product is divided by 100f and rounded, e.g. a count of 37 with ratio 10
                // gives 370 / 100 = 3.7, stored as 4.
                schoolData.put("numberField_lgf2au52", Math.round(numZBZG * ratioXDGG / 100f)); // 学科带头人和骨干教师(5)人数
                // 骨干后备(6)相关数据自动生成
                int numGGHB = Math.round(numZBZG * (ratioGDXT - ratioXDGG) / 100f);
                // The stored ratio for this column is the difference of the two ratios; with
                // ratioGDXT 25 and ratioXDGG 10 and a count of 37, it is 15 and numGGHB is
                // round(5.55) = 6.
                schoolData.put("numberField_lghpgjyk", (ratioGDXT - ratioXDGG));    // 骨干后备(6)占比
                schoolData.put("numberField_lgf2au4z", numGGHB);
                log.info("学校名额计算, {}", schoolData);

                // 落地数据
                ydParam.setFormDataJson(JSON.toJSONString(schoolData));
                // Form id and JSON are set on every pass, so each school becomes its own create
                // call; a failure partway leaves earlier schools already created.
                ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE");
                this.ydClient.operateData(ydParam, YDConf.FORM_OPERATION.create);
            }

            // matchQuery gets the same plain field maps that were just written, the same shape
            // quotaQuery passes after unwrapping formData.
            return McR.success(this.mjyService.matchQuery(schoolList));
        }
    }

    // [query]查询名额数据
    @PostMapping("query/quota")
    McR quotaQuery(@RequestBody Map<String, String> data) {
        McException.assertParamException_Null(data, "period");
        String period = data.get("period");

        // [Q]学校名额数据
        YDParam ydParam = YDParam.builder().formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE")
                .searchCondition(JSON.toJSONString(UtilMap.map("selectField_lggd61a7", period))).build();
        // Unlike the sync check, no pageSize is set, and queryAllBySync is used so every school
        // row for the period is returned.
        List<Map> schoolList = this.mjyService.queryAllBySync(ydParam);
        log.info("学校名额数据, {}", schoolList.size());
        // Each result wraps its fields in formData; only that inner map is passed on, matching
        // what quotaSync hands to matchQuery.
        List list = schoolList.stream().map(item -> item.get("formData")).collect(Collectors.toList());

        return McR.success(this.mjyService.matchQuery(list));
    }

    // [confirm]确认名额数据
    @PostMapping("confirm/quota")
    McR quotaConfirm(HttpServletRequest request) {
        // Parameters come from the servlet request rather than a JSON body, unlike quotaSync and
        // quotaQuery.
        Map data = UtilServlet.getParamMap(request);
        McException.assertParamException_Null(data, "formInstanceId");

        // 查询学校名额详情
        YDParam ydParam = YDParam.builder().formInstanceId(String.valueOf(data.get("formInstanceId"))).build();
        Map formData = this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();
        // Each row of this subtable becomes its own process start in the loop below.
        List<Map> details = (List<Map>) formData.get("tableField_lgf41nj3");

        // As the loop uses it, each key is the field id written into the new record and its value
        // is the column id read from the detail row; only the employee pair differs in name.
        Map<String, String> keyMap = UtilMap.map(
                "selectField_lgf41nj4, selectField_lgi7oaqo, numberField_lgf2au4s, numberField_lgi7oaqq, numberField_lgi7oaqr, employeeField_lgf7ky0h",
                "selectField_lgf41nj4, selectField_lgi7oaqo, numberField_lgf2au4s, numberField_lgi7oaqq, numberField_lgi7oaqr, employeeField_lgf7m9s4"
        );

        // 依次推送名额
        for (Map detail : details) {
            // 落地数据
            Map formJson =UtilMap.map("selectField_lggd61a7, employeeField_lgf7ky0i",
                    formData.get("selectField_lggd61a7"), formData.get("employeeField_lgf6dzrv_id"));
            // The employee key is filled from the row's "_id" variant of the source column, and
            // every other key is copied as is; the period and one employee field come from the
            // parent record.
            for (String key : keyMap.keySet()) {
                if (key.contains("employeeField_")) {
                    formJson.put(key, detail.get(keyMap.get(key) + "_id"));
                } else {
                    formJson.put(key, detail.get(keyMap.get(key)));
                }
            }
            log.info("名额确认记录, {}, {}", formJson, detail);

            ydParam.setFormDataJson(JSON.toJSONString(formJson));
            // ydParam still holds the formInstanceId used for the lookup; form id, process code
            // and JSON are reset on each pass before the start call.
            ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLYD");
            ydParam.setProcessCode("TPROC--G2666871DH3AGJ52BWGGY62N9HGV39Y1TRTGLL6");
            this.ydClient.operateData(ydParam, YDConf.FORM_OPERATION.start);
        }

        return McR.success();
    }

    // [approve]名额申报汇总
    @PostMapping("approve/quota")
    McR quotaApprove(HttpServletRequest request) {
        // The lock makes this find-or-create of the summary record atomic against other approvals
        // and syncs in this controller, so two approvals for one school do not both find nothing
        // and both start a summary.
        synchronized (lock) {
            Map data = UtilServlet.getParamMap(request);
            McException.assertParamException_Null(data, "formInstanceId");
            log.info("学校汇总, {}", data);

            // 汇总参数 ========================================
            YDParam ydParam = YDParam.builder().formInstanceId(String.valueOf(data.get("formInstanceId"))).build();

            // 查询推送记录详情
            Map teacherData = this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();

            // 查询名额汇总记录
            Map formData = UtilMap.map("selectField_lggd61a7, selectField_lgf41nj4",
                    teacherData.get("selectField_lgs5yclt"), teacherData.get("textField_lgf4ppaw"));
            ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLWD");
            ydParam.setSearchCondition(JSON.toJSONString(formData));
            // Looks up the summary record for this period and school; the same formData map is
            // then extended and becomes the summary's new content.
            List<Map> schoolApprove = (List<Map>) this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list_all).getData();

            formData.put("selectField_lgi7oaqo", teacherData.get("textField_lgib58q3"));
            formData.put("employeeField_lgf7ky0h", teacherData.get("employeeField_lgf7ky0h_id"));
            formData.put("radioField_lggd61a8", "进行中");

            // 申报明细数据
            List<Map> details = new ArrayList<>();
            if (UtilList.isNotEmpty(schoolApprove)) {
                Map recordData = schoolApprove.get(0);
                // An existing summary's subtable is reused so the new row is appended to the rows
                // already there, not written in their place.
                details = (List<Map>) ((Map) recordData.get("formData")).get("tableField_lgiacs44");
                // 循环替换表单引用
                details.forEach(item -> {
                    // Employee and association columns are replaced by their "_id" forms, the
                    // association one parsed from its JSON string, so the rows can be written back
                    // in the form an update takes.
                    item.put("employeeField_lgialujd", item.get("employeeField_lgialujd_id"));
                    item.put("associationFormField_lgiacs47", JSON.parse(String.valueOf(item.get("associationFormField_lgiacs47_id"))));
                });

                // 更新实例号
                ydParam.setFormInstanceId(String.valueOf(recordData.get("formInstanceId")));
            }

            // 追加申报数据
            Map detail = UtilMap.map("textField_lgialujb, employeeField_lgialujd, numberField_lgeyihee, selectField_lgf4ppa6, textField_lgt9sb8f",
                    teacherData.get("textField_lgf4ppax"), teacherData.get("employeeField_lgf4ppa7_id"),
                    teacherData.get("numberField_lgeyihee"), teacherData.get("selectField_lgf4ppa6"), teacherData.get("textField_lgt9sb8f")
            );

            // 回填关联表单
            detail.put("associationFormField_lgiacs47", Arrays.asList(
                    UtilMap.map("appType, formUuid, instanceId, title, formType, subTitle",
                            this.ydConf.getAppType(), "FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLVD", data.get("formInstanceId"),
                            teacherData.get("textField_lgs8ej3g"), "receipt", teacherData.get("textField_lgf4ppax"))
            ));
            // The new row's association points back to the submitted instance, with its title and
            // subtitle taken from that record.
            details.add(detail);

            // 按类型排序
            Map sortRule = UtilMap.map("学科带头人, 骨干教师, 骨干后备, 特色骨干", 1, 2, 3, 4);
            // Each row gets a rank from 1 to 4 by its type name; the sort parses that rank, so
            // every row's selectField_lgf4ppa6 has to be one of the four listed names.
            details.forEach(item -> item.put("sort", sortRule.get(item.get("selectField_lgf4ppa6"))));
            Collections.sort(details, Comparator.comparingInt(entry -> Integer.parseInt(String.valueOf(entry.get("sort")))));
            formData.put("tableField_lgiacs44", details);

            // 落地数据
            log.info("学校汇总记录, {}", JSON.toJSONString(formData));
            ydParam.setFormDataJson(JSON.toJSONString(formData));
            ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLWD");
            ydParam.setProcessCode("TPROC--G2666871DH3AGJ52BWGGY62N9HGV39Y1TRTGLN6");
            // The same JSON serves as the update body when a summary was found; otherwise a new
            // summary process is started with it.
            if (UtilList.isNotEmpty(schoolApprove)) {
                ydParam.setUpdateFormDataJson(ydParam.getFormDataJson());
                this.ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);
            } else {
                this.ydClient.operateData(ydParam, YDConf.FORM_OPERATION.start);
            }
        }
        return McR.success();
    }

    // [validate]校验申报明细
    @PostMapping("validate/quota")
    McR quotaValidate(HttpServletRequest request) {
        Map data = UtilServlet.getParamMap(request);
        McException.assertParamException_Null(data, "formInstanceId");
        log.info("名额校验, {}", data);

        // 参数 ================================================
        List usersZRMD = this.mjyService.getDirectList();

        // 查询学校汇总记录
        YDParam ydParam = YDParam.builder().formInstanceId(String.valueOf(data.get("formInstanceId"))).build();
        Map approveData = this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();
        List<Map> details = (List<Map>) approveData.get("tableField_lgiacs44");

        // 进行排序处理
        List arrSort = (List) JSON.parse(String.valueOf(data.get("details_sort")));
        for(int i=0; i<arrSort.size(); i++){
            details.get(i).put("numberField_lh8monwb", arrSort.get(i));
        }
        // After this sort, index i in the status, type and peer-ratio arrays refers to the
        // reordered rows, so those arrays must be sent in the new order and be no longer than the
        // details list.
        Collections.sort(details, Comparator.comparingInt(entry -> Integer.parseInt(String.valueOf(entry.get("numberField_lh8monwb")))));

        // 校验有效数量
        List arrStatus = (List) JSON.parse(String.valueOf(data.get("details_status")));
        List arrType = (List) JSON.parse(String.valueOf(data.get("details_type")));
        List arrPeerRatio = (List) JSON.parse(String.valueOf(data.get("details_peer_ratio")));

        List<Integer> approveList = new ArrayList<>();
        int appXKDTR = 0, appGGJS = 0, appGGHB = 0, appTSGG = 0;
        // Rows whose textField_lgialujb is on the direct list are always kept and not counted
        // toward any type total; other rows are kept and counted only when their status is "通过".
        for (int i = 0; i < arrStatus.size(); i++) { // 循环判断申报状态
            if(usersZRMD.contains(details.get(i).get("textField_lgialujb"))){    // 存在名单中, 直接过
                details.get(i).put("isDirect","直入名单");
                approveList.add(i);
                log.info("直入名单, {}", details.get(i));
            }else{
                if (arrStatus.get(i).equals("通过")) {
                    if (arrType.get(i).equals("学科带头人")) appXKDTR++;
                    if (arrType.get(i).equals("骨干教师")) appGGJS++;
                    if (arrType.get(i).equals("骨干后备")) appGGHB++;
                    if (arrType.get(i).equals("特色骨干")) appTSGG++;
                    approveList.add(i);
                }
            }
            // Every row, kept or not, gets its peer-ratio value from the request.
            details.get(i).put("textField_lgst1j31",arrPeerRatio.get(i));   // 更新为滚动条的数据
        }
        log.info("申报数量, appXKDTR = {}, appGGJS = {}, appGGHB = {}, appTSGG = {}", appXKDTR, appGGJS, appGGHB, appTSGG);

        // 查询学校名额计划
        ydParam.setFormInstanceId(null);
        ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE");
        ydParam.setSearchCondition(JSON.toJSONString(UtilMap.map("selectField_lggd61a7, textField_lgezb8r7",
                approveData.get("selectField_lggd61a7"), approveData.get("selectField_lgf41nj4"))));
        ydParam.setPageSize(1);
        // Takes the first plan row for this period and school, the row quotaSync created; it must
        // exist for the get(0) to succeed.
        Map schoolData = (Map) ((List<Map>) this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list).getData()).get(0).get("formData");
        // 学科带头人 + 骨干教师 <= 骨干教师(5)
        int numXDGG = Integer.valueOf(String.valueOf(schoolData.get("numberField_lgf2au52")));
        // 学科带头人 + 骨干教师 + 骨干后备 = 骨干教师(5) + 骨干后备(6)
        int numGGHB = Integer.valueOf(String.valueOf(schoolData.get("numberField_lgf2au4z")));
        // Going by the comments above, the counts pass when the first two types together do not
        // exceed numXDGG and all three together equal numXDGG + numGGHB; e.g. with plan values 4
        // and 6, counts of 2, 2 and 6 give 4 > 4 false and 10 != 10 false, so both checks pass.
        // The fourth type's count is stored but not checked.
        McException.assertAccessException((appXKDTR + appGGJS) > numXDGG, "申报名额校验未通过，请核查！");
        McException.assertAccessException((appGGHB + appXKDTR + appGGJS) != (numGGHB + numXDGG), "申报名额校验未通过，请核查！");

        // 落地申报数量
        Map updateJson = UtilMap.map("numberField_lgstol7i, numberField_lgstol7k, numberField_lgstol7j, numberField_lgstol7l", appXKDTR, appGGJS, appGGHB, appTSGG);
        // Builds one output row per kept index, in sorted order, including direct-list rows, which
        // carry the isDirect marker in textField_lgt59zeb.
        List<Map> appDetails = approveList.stream().map(index -> {
            Map item = details.get(index);
            Map row = UtilMap.map("textField_lgst1j33, selectField_lgst1j35, textField_lgst1j3g, numberField_lgst1j37",
                    item.get("textField_lgialujb"), item.get("selectField_lgf4ppa6"), item.get("textField_lgst1j31"), item.get("numberField_lgeyihee"));
            row.put("textField_lgt59zeb", item.get("isDirect"));
            row.put("employeeField_lgst1j34", item.get("employeeField_lgialujd_id"));
            row.put("associationFormField_lgst1j32", JSON.parse(String.valueOf(item.get("associationFormField_lgiacs47_id"))));
            return row;
        }).collect(Collectors.toList());

        updateJson.put("tableField_lgst1j3e", appDetails);
        // The sorted, annotated details overwrite the summary's subtable together with the four
        // counts in one update, sent through ydService instead of ydClient.
        updateJson.put("tableField_lgiacs44", details);
        ydParam.setFormInstanceId(String.valueOf(data.get("formInstanceId")));
        ydParam.setUpdateFormDataJson(JSON.toJSONString(updateJson));
        this.ydService.operateData(ydParam, YDConf.FORM_OPERATION.update);
        log.info("更新申报信息, {}", appDetails);

        return McR.success();
    }

    // 匹配存在项，以便于二次进入判断
    private Map checkMap = new ConcurrentHashMap();

    // [check]弱校验
    @PostMapping("check/quota")
    McR quotaCheck(HttpServletRequest request) {
        Map data = UtilServlet.getParamMap(request);
        McException.assertParamException_Null(data, "formInstanceId");
        log.info("名额验证, {}", data);

        // 参数 ================================================
        List usersZRMD = this.mjyService.getDirectList();

        // 查询学校汇总记录
        YDParam ydParam = YDParam.builder().formInstanceId(String.valueOf(data.get("formInstanceId"))).build();
        Map approveData = this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();
        // No reordering is applied here, so the request arrays are matched to the details in their
        // stored order.
        List<Map> details = (List<Map>) approveData.get("tableField_lgiacs44");

        // 校验有效数量
        List arrStatus = (List) JSON.parse(String.valueOf(data.get("details_status")));
        List arrType = (List) JSON.parse(String.valueOf(data.get("details_type")));
        // Holds the kept rows themselves rather than indexes; only their textField_lgt9sb8f is
        // read afterwards.
        List<Map> approveList = new ArrayList<>();

        // 骨干后备(6)
        int appGGHB = 0;
        for (int i = 0; i < arrStatus.size(); i++) { // 循环判断申报状态
            if(usersZRMD.contains(details.get(i).get("textField_lgialujb"))){    // 存在名单中, 直接过
                approveList.add(details.get(i));
                details.get(i).put("isDirect","直入名单");
                log.info("直入名单, {}", details.get(i));
            }else{
                if (arrStatus.get(i).equals("通过")) {
                    approveList.add(details.get(i));
                    if (arrType.get(i).equals("骨干后备")) appGGHB++;
                }
            }
        }

        // 统计学校副职、中层副职、中层正职人数
        float numZCXF = approveList.stream()
                .filter( item -> Arrays.asList("学校副职","中层副职","中层正职").contains(item.get("textField_lgt9sb8f"))
                ).collect(Collectors.toList()).size();

        log.info("学校中层或校级副职干部, 弱校验, appGGHB = {}, nunZCXF = {}", appGGHB, numZCXF);

        // 查询学校名额计划
        ydParam.setFormInstanceId(null);
        ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLLE");
        ydParam.setSearchCondition(JSON.toJSONString(UtilMap.map("selectField_lggd61a7, textField_lgezb8r7",
                approveData.get("selectField_lggd61a7"), approveData.get("selectField_lgf41nj4"))));
        ydParam.setPageSize(1);
        Map schoolData = (Map) ((List<Map>) this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list).getData()).get(0).get("formData");      // 学校名额计划
        // 总班主任（班主任+中层+校级）30人以下20%，30人及以上25%
        float numZBZG = Integer.valueOf(String.valueOf(schoolData.get("numberField_lgf2au4s")));
        // The threshold switches at 30, e.g. 40 gives 25 and 29 gives 20; with 40 and 11 counted
        // rows, 11 / 40 = 0.275 exceeds 0.25.
        int ratio = numZBZG >= 30 ? 25 : 20;
        log.info("学校中层或校级副职干部, 弱校验, check = {}, ratio = {}", appGGHB / numZBZG, ratio/100.0f);

        // 匹配存在项，以便于二次进入判断
        if (!checkMap.containsKey(data.get("formInstanceId"))) {
            // The id is recorded before the assertion runs, so even a first call that fails marks
            // the instance, and the next call for the same id skips the check and succeeds.
            checkMap.put(data.get("formInstanceId"), true);
            // 骨干后备人数占总班主任比例不可超过标准
            McException.assertAccessException(appGGHB / numZBZG > ratio / 100.0f, "学校中层或校级副职干部, 占比骨干后备超标准");
        }
        return McR.success();
    }

    // [direct]是否直入名单
    @PostMapping("direct/quota")
    McR directQuota(@RequestBody Map data) {
        log.info("是否直入名单, {}", data);
        McException.assertParamException_Null(data, "code");

        // Shares getDirectList with validate and check, so the answer here matches how those
        // endpoints treat the same code.
        List usersZRMD = this.mjyService.getDirectList();

        return McR.success(UtilMap.map("isDirect", usersZRMD.contains(data.get("code"))));
    }

    // [sendback]退回卡片通知
    @PostMapping("notice/sendback")
    McR sendBackNotice(HttpServletRequest request) {
        Map data = UtilServlet.getParamMap(request);
        log.info("退回卡片通知, {}", data);
        McException.assertParamException_Null(data,
                "teachers, administrator, results, associations, createUserId, schoolName");
        // teachers, associations and results are parallel JSON arrays read by the same index, so
        // they need at least as many entries as results.
        List<String> teachers = (List<String>) JSON.parse(String.valueOf(data.get("teachers")));
        List<String> associations = (List<String>) JSON.parse(String.valueOf(data.get("associations")));
        List<String> results = (List<String>) JSON.parse(String.valueOf(data.get("results")));
        String createUserId = String.valueOf(data.get("createUserId"));        // 创建人（管理员）
        String schoolName = String.valueOf(data.get("schoolName"));

        // 依次处理各申报结果
        for(int i=0; i<results.size(); i++){
            String status = results.get(i);
            // 只有不通过和退回才进行推送
            if(Arrays.asList("不通过","退回").contains(status)){
                // Each association entry is itself a JSON string of a list; only its first
                // element's title and subTitle feed the notice text.
                List<Map> associationForm = (List<Map>) JSON.parse(associations.get(i));
                String notice = associationForm.get(0).get("title") + "老师" + "[" + associationForm.get(0).get("subTitle") +"]";
                // 组装卡片
                Map formData = UtilMap.map(
                        "employeeField_lhgj6tc7, employeeField_lhgj6tc9, associationFormField_lgiacs47",
                        JSON.parse(teachers.get(i)), data.get("administrator"), associationForm
                );

                // 区分不通过、退回类型
                if("不通过".equals(status))
                    notice += ", 您好: \n" + "您的骨干系列评选材料已被学校退回。";
                // For "退回" the administrator card goes out first, because the same formData map is
                // reused and its textarea field is overwritten with the teacher's text right
                // after.
                if("退回".equals(status)) {
                    // 添加管理卡片通知内容
                    notice += ", 您好: \n" + "您的骨干系列评选材料已被区级退回。";

                    // 推送--管理卡片（退回）
                    String new_notice = schoolName + ", 管理员您好: \n您校" + associationForm.get(0).get("title")
                            + "老师" + "[" + associationForm.get(0).get("subTitle") + "]";
                    new_notice = new_notice + "的评选资料已被区级退回。";
                    formData.put("textareaField_lhgj6tcu", new_notice);
                    // The administrator card goes to the admin template with createUserId,
                    // carrying the same employee fields and association as the teacher card.
                    this.mjyService.triggerNotice("FORM-NC966W81139A3Y5QEEXT5AZ6BU7M3TB0C9LHLO", createUserId, formData);
                }

                // 推送--教师卡片（不通过、退回）
                formData.put("textareaField_lhgj6tcu", notice);
                // Teacher notices go out for both "不通过" and "退回"; any other status sends nothing.
                this.mjyService.triggerNotice("FORM-NT766881D48AF5W78VL7L6VLZTAJ2TOE6JGHL92", createUserId, formData);
            }
        }

        return McR.success();
    }

    // [更新明细]更新申报明细数据
    @PostMapping("update/details")
    McR updateDetails(HttpServletRequest request) {
        Map data = UtilServlet.getParamMap(request);
        McException.assertParamException_Null(data, "formInstanceId");
        log.info("信息变更, {}", data);

        YDParam ydParam = YDParam.builder().formInstanceId(String.valueOf(data.get("formInstanceId"))).build();
        Map formData = this.ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();
        // The subtable is copied unchanged into the linked instance under the same field id.
        List<Map> details = (List<Map>) formData.get("tableField_lgs5ycm5");    // 更新后的申报信息
        List<Map> association = (List<Map>) JSON.parse(String.valueOf(data.get("associationComp")));    // 申请表实例

        // 更新申请表数据
        ydParam.setFormInstanceId(String.valueOf(association.get(0).get("instanceId")));
        ydParam.setUpdateFormDataJson(JSON.toJSONString(UtilMap.map("tableField_lgs5ycm5", details)));
        this.ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);

        return McR.success();
    }
}
