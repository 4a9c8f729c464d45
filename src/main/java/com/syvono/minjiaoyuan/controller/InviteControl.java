/*
 * Exposes POST endpoints under /minjiaoyuan that link the DDClient contacts directory to YDClient
 * forms. The department sync walks the department list, finds the school record with the same name
 * and fills in its department id once. The user endpoint creates one directory member from the
 * request body. The teacher endpoint calls MJYService.syncTeacherStatus, the same routine the
 * scheduled task runs.
 */
package com.syvono.minjiaoyuan.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.minjiaoyuan.service.MJYService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.server.dingtalk.DDR_New;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Contacts;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/minjiaoyuan")
public class InviteControl {
    private static final Logger log = LoggerFactory.getLogger(InviteControl.class);

    @Autowired
    private YDClient ydClient;
    @Autowired
    private DDClient ddClient;
    @Autowired
    private DDClient_Contacts ddClient_contacts;
    @Autowired
    private MJYService mjyService;

    /**
     * 同步学校 & 钉钉通讯录
     * @return
     */
    @SneakyThrows
    @PostMapping("sync/department")
    McR department() {
        log.info("同步学校 & 钉钉通讯录");
        List<Map> deptList = ddClient.getDepartmentDetail_all(ddClient.getAccessToken());
        for (Map dept : deptList) {
            // Searches the school form for a record whose selectField_lgf41nj4 equals the
            // department name; only the first hit is used, so pageSize is 1.
            YDParam ydParam = YDParam.builder()
                    .formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLUE")
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lgf41nj4", dept.get("name"))))
                    .pageSize(1)
                    .build();
            DDR_New ddr_new = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form);
            if (ddr_new.getTotalCount() == 0) continue;
            Map school = ((List<Map>) ddr_new.getData()).get(0);
            String deptId = Objects.toString(((Map) school.get("formData")).get("textField_lhldcchn"), "");
            // A school whose textField_lhldcchn is already non-blank is left alone, so repeated
            // runs only fill empty ones; a missing value counts as blank through Objects.toString.
            if (StringUtils.isNotBlank(deptId)) continue;

            // Spaces successive update calls by at least 100 ms; @SneakyThrows rethrows the
            // checked InterruptedException unchecked.
            Thread.sleep(100);
            // The search param is reused for the update: the matched record's instance id targets
            // the write, and only textField_lhldcchn is sent.
            ydParam.setFormInstanceId(school.get("formInstanceId").toString());
            ydParam.setUpdateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lhldcchn", dept.get("dept_id"))));
            ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);
        }
        return McR.success();
    }

    /**
     * 生成员工
     * @param data
     * userId  String  成员的userId
     * name    String  成员名称
     * mobile  String  成员的手机号码
     * deptId  String  成员所属部门id
     * @return
     */
    @PostMapping("invite/user")
    McR createUser(@RequestBody Map data) {
        log.info("创建员工, {}", data);
        // Checks the body for userId, name, mobile and deptId before any remote call is made.
        McException.assertParamException_Null(data, new String[]{"userId", "name", "mobile", "deptId"});
        // The caller's userId travels as the lowercase userid entry of the extra body, while name,
        // mobile and a one-element department list go as separate arguments.
        Map bodyInfo = UtilMap.map("userid", data.get("userId"));
        ddClient_contacts.createUser(ddClient.getAccessToken(),
                String.valueOf(data.get("name")), String.valueOf(data.get("mobile")),
                Arrays.asList(String.valueOf(data.get("deptId"))), bodyInfo);
        return McR.success();
    }

    /**
     * 同步教师档案中 [已邀请] 的教师状态
     * @return
     */
    @PostMapping("sync/teacher")
    McR syncTeacherStatus() {
        mjyService.syncTeacherStatus();
        return McR.success();
    }
}
