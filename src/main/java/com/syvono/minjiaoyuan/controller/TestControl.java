/*
 * Provides development-only endpoints, registered only when the dev Spring profile is active, that
 * run one-off YDClient updates on hard-coded form instances. The main routine reads one instance's
 * detail table and finds the approved process instance for each row. It writes a form link and an
 * employee into the row, then saves the whole table in a single update. The other endpoints either
 * do nothing or log and echo their input.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("dev")
@RestController
@RequestMapping("/minjiaoyuan")
public class TestControl {
    private static final Logger log = LoggerFactory.getLogger(TestControl.class);

    @Autowired
    private YDClient ydClient;
    @Autowired
    private YDConf ydConf;
    @Autowired
    private MJYService mjyService;
    @Autowired
    private DDClient ddClient;
    @Autowired
    private DDClient_Contacts ddClient_contacts;

    @PostMapping("test2")
    McR test2() {
        String formInstanceId = "cefb90d5-9e8d-4cad-9fad-ac66d8f06362";
        // Builds a param that targets only this instance, then sets selectField_lgf4ppa6 to 骨干后备
        // with one update call.
        YDParam ydParam = YDParam.builder()
                .formInstanceId(formInstanceId)
                .build();
        ydParam.setUpdateFormDataJson(JSON.toJSONString(UtilMap.map("selectField_lgf4ppa6", "骨干后备")));
        ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);
        return McR.success();
    }

    /**
     * 为明细行匹配已同意的流程实例, 回填关联表单与人员
     * @return
     */
    @PostMapping("test")
    McR test() {
        String formInstanceId = "98c7a6c9-bbbb-49e8-9838-f9f670e07859";
        YDParam ydParam = YDParam.builder()
                .formInstanceId(formInstanceId)
                .build();

        // Takes the rows of table field tableField_lgiacs44; they are maps that are changed in
        // place below and sent back as a whole.
        List<Map> details = (List<Map>) ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData().get("tableField_lgiacs44");
        // The same param is reused for the per-row searches, so the instance id is blanked first
        // and set again before the final update.
        ydParam.setFormInstanceId("");
        for (Map detail : details) {
            // Each row's textField_lgialujb is matched against textField_lgf4ppax in the process
            // form, limited to instances approved with result agree.
            ydParam.setSearchFieldJson(JSON.toJSONString(UtilMap.map("textField_lgf4ppax", detail.get("textField_lgialujb"))));
            ydParam.setApprovedResult("agree");
            ydParam.setFormUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLVD");
            DDR_New ddr_new = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_process);
            // Passes totalCount != 1 to assertAccessException with the message 数据匹配异常; the row is
            // then filled from the first result.
            McException.assertAccessException(ddr_new.getTotalCount() != 1, "数据匹配异常");
            Map data = ((List<Map>) ddr_new.getData()).get(0);
            Map formData = (Map) data.get("data");
            // The link is a one-element list of a map whose comma-separated keys take the
            // following values in order, e.g. instanceId gets processInstanceId and title gets
            // textField_lgs8ej3g.
            detail.put("associationFormField_lgiacs47", Arrays.asList(
                    UtilMap.map("appType, formUuid, instanceId, title, formType, subTitle",
                            ydConf.getAppType(),"FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLVD",data.get("processInstanceId")
                            ,formData.get("textField_lgs8ej3g"),"receipt",formData.get("textField_lgf4ppax"))
            ));
            detail.put("employeeField_lgialujd", formData.get("employeeField_lgf4ppa7_id"));
            log.info("xxx, {}, {}", detail.get("employeeField_lgialujd"), ddr_new.getTotalCount());
        }

        // Sends all rows back as the new value of tableField_lgiacs44 on the original instance.
        Map update = UtilMap.map("tableField_lgiacs44", details);
        ydParam.setFormInstanceId(formInstanceId);
        ydParam.setUpdateFormDataJson(JSON.toJSONString(update));
        log.info("update, {}, {}", formInstanceId, JSON.toJSONString(update));

        ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);
        return McR.success();
    }

    @PostMapping("delete")
    McR delete() {
        return McR.success();
    }

    @PostMapping("delete2")
    McR delete2() {
        return McR.success();
    }

    /**
     * 氚云http调试
     * @param data
     * @return
     */
    @PostMapping("h3yun-http")
    McR http(@RequestBody Map data, @RequestParam("code") String code) {
        // Logs the code query parameter and the body, then returns a fixed name map.
        log.info("氚云http调试, code = {}, body = {}", code, data);
        return McR.success(UtilMap.map("name", "氚云http调试"));
    }
}
