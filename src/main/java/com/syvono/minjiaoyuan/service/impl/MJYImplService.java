/*
 * Implements MJYService on top of YDClient forms, YDService detail queries and DDClient contact
 * lookups. queryAllBySync is the shared paging helper. matchQuery uses it to load all school
 * records and attach their managers to quota rows. syncTeacherStatus uses it to load invited
 * teachers, checks each one against the contacts directory, then updates the record and creates a
 * notice for those found.
 */
package com.syvono.minjiaoyuan.service.impl;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.minjiaoyuan.service.MJYService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 接口服务
 */
@Service
public class MJYImplService implements MJYService {
    private static final Logger log = LoggerFactory.getLogger(MJYImplService.class);

    @Autowired
    private YDClient ydClient;
    @Autowired
    private YDService ydService;
    /**
     * Cache of the quota form's formData maps, filled on the first getSchoolRatio call and reused
     * by later calls on this bean; it is reloaded only while still empty.
     */
    private List<Map> quotaList = new ArrayList<>();
    @Autowired
    private DDClient ddClient;
    @Autowired
    private DDClient_Contacts ddClient_contacts;

    @Override
    public int getSchoolRatio(String schoolCampus, String majorLevel) {
        if (quotaList.isEmpty()) {
            List<Map> list = ((List<Map>) ydClient.queryData(YDParam.builder()
                    .formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLKE").pageSize(YDConf.PAGE_SIZE_LIMIT).build(), YDConf.FORM_QUERY.retrieve_list_all)
                    .getData());
            quotaList = list.stream().map(item -> (Map) item.get("formData")).collect(Collectors.toList());
            log.info("名额配置数据, {}", quotaList.size());
        }
        // Picks the configuration whose selectField_lgf306u6 equals majorLevel; get() throws
        // NoSuchElementException when none does. Its numberField_lgezizyl is the default quota.
        Map formData = quotaList.stream().filter(item -> majorLevel.equals(item.get("selectField_lgf306u6"))).findAny().get();
        int ratio = Integer.valueOf(String.valueOf(formData.get("numberField_lgezizyl")));

        // 细化到每个校区名额: 明细中未配置的学校使用默认名额
        List<Map<String, ?>> details = (List<Map<String, ?>>) formData.get("tableField_lgezizyn");
        // A campus row in tableField_lgezizyn overrides the default: with a default of 3 and a row
        // for this campus holding 5, the result is 5, while a campus without a row gets 3.
        Optional detail = details.stream()
                .filter(item -> item.get("selectField_lgezizyo").equals(schoolCampus)).findAny();
        if (detail.isPresent()) ratio = Integer.valueOf(String.valueOf(((Map) detail.get()).get("numberField_lgezizyq")));
        return ratio;
    }

    @Override
    public List<Map> queryAllBySync(YDParam param) {
        // Reads totalCount with a one-record query; this sets pageSize on the caller's own param.
        param.setPageSize(1);
        final long totalCount = ydClient.queryData(param, YDConf.FORM_QUERY.retrieve_list).getTotalCount();
        List<Map> dataList = new ArrayList<>();
        // Fetches pages 1 through ceil(total / PAGE_SIZE_LIMIT): with a limit of 100 and 250
        // records, pages 1, 2 and 3 are fetched. A total of 0 fetches nothing and returns an empty
        // list.
        for (int index = 1; index <= Math.ceil(totalCount*1.0/YDConf.PAGE_SIZE_LIMIT); index++) {
            YDParam ydParam = param.copyParam();
            ydParam.setPageNumber(index);
            ydParam.setPageSize(YDConf.PAGE_SIZE_LIMIT);
            dataList.addAll((List<Map>) ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list).getData());
        }
        return dataList;
    }

    @Override
    public List<String> getDirectList() {
        YDParam ydParam = YDParam.builder()
                .formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLKE")
                .searchCondition(JSON.toJSONString(UtilMap.map("selectField_lgf306u6", "直入名单")))
                .pageSize(1)
                .build();

        // Takes the instance id of the first matching record; get(0) throws if none matches.
        final String formInstanceId = (String) ((List<Map>) ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form)
                .getData()).get(0).get("formInstanceId");
        ydParam.setFormInstanceId(formInstanceId);
        ydParam.setTableFieldId("tableField_lgf2p2jm");
        // Reads the rows of tableField_lgf2p2jm in that instance, and each row's
        // textField_lgt5j83x becomes one list entry.
        List<Map> details = ydService.queryDetails(ydParam);
        log.info("直入名单, {}", details.size());

        return details.stream()
                .map(item -> (String) item.get("textField_lgt5j83x"))
                .collect(Collectors.toList());
    }

    @Override
    public void triggerNotice(String formUuid, String createUserId, Map formData) {
        YDParam ydParam = YDParam.builder()
                .formUuid(formUuid)
                .formDataJson(JSON.toJSONString(formData))
                .userId(createUserId)
                .build();

        ydClient.operateData(ydParam, YDConf.FORM_OPERATION.create);
    }

    @Override
    public List<Map> matchQuery(List<Map> schoolQuotaList) {
        // 学校负责人 [学校管理]
        YDParam ydParam = YDParam.builder()
                .formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLUE")
                .build();
        List<Map> schoolAuthList = queryAllBySync(ydParam);

        // 匹配查询
        return schoolQuotaList.stream().map(item -> {
            // A quota row matches when its textField_lgezb8r7 equals a school's
            // selectField_lgf41nj4; unmatched rows are returned unchanged, in input order.
            Optional optional = schoolAuthList.stream()
                    .filter(row -> ((Map) row.get("formData")).get("selectField_lgf41nj4").equals(item.get("textField_lgezb8r7")))
                    .findAny();
            if (optional.isPresent()) {
                final Map data = (Map) ((Map) optional.get()).get("formData");
                List<String> empsName = (List<String>) data.get("employeeField_lgf7h60y");
                List<String> empsId = (List<String>) data.get("employeeField_lgf7h60y_id");

                List<Map> managers = new ArrayList<>();
                // Names and ids are paired by index into {name, value} maps, so the id list must
                // line up with the name list.
                for (int i = 0; i < empsName.size(); i++) {
                    managers.add(UtilMap.map("name, value", empsName.get(i), empsId.get(i)));
                }
                item.put("employeeField_lgf7m9s4", managers);

                log.info("匹配学校负责人, {}", data);
            }
            return item;
        }).collect(Collectors.toList());
    }


    /**
     * 同步教师档案状态: [已邀请] 且已在通讯录中的教师更新为 [已同步]
     */
    @Override
    public void syncTeacherStatus() {
        final YDParam ydParam = YDParam.builder()
                .formUuid("FORM-AC666081555ANZAZ6D4IVCQLY5Y12P4ZSRTGLAE")
                .searchFieldJson(JSON.toJSONString(UtilMap.map("radioField_lhlhshbc", "已邀请")))
                .build();
        // Loads every teacher record whose radioField_lhlhshbc is 已邀请 (invited).
        final List<Map> dataList = queryAllBySync(ydParam);
        log.info("同步教师数量, {}", dataList.size());

        // 同步教师状态 "已邀请" ==> "已同步"
        for (Map teacher : dataList) {
            final Map formData = (Map) teacher.get("formData");
            final String userId = formData.get("textField_lftczqr5").toString();
            String status = "已邀请", remark;

            try {
                // A successful lookup of the userId marks the teacher 已同步 (synced). A McException
                // leaves the status as 已邀请 and stores its message as the remark, while any other
                // exception ends the whole run.
                ddClient_contacts.getUserInfoById(ddClient.getAccessToken(), userId);
                remark = "已同步";
                status = "已同步";
            } catch (McException e) {
                remark = e.getMessage();
                log.error(e.getMessage(), e);
            }

            // 通知人员
            if ("已同步".equals(remark)) {
                String notice = (formData.get("textField_lghs4pmx") + "老师[" + userId + "]");
                notice += ", 您好: \n欢迎加入【闵行区教师梯队管理】架构, 您的档案已同步, 可发起骨干系列评选报名";
                final Map data = UtilMap.map("employeeField_lhgj6tc7, textField_lhlj3dgb, textareaField_lhgj6tcu",
                        Arrays.asList(userId), userId, notice);
                triggerNotice("FORM-8Y866XB1FGHAB037F4F7054SZMHI2RFZ1JLHLP", userId, data);
            }

            // 更新教师档案状态
            ydParam.setFormInstanceId(teacher.get("formInstanceId").toString());
            ydParam.setUpdateFormDataJson(JSON.toJSONString(UtilMap.map("textareaField_lhlqrv31, radioField_lhlhshbc, employeeField_lgeyfc4d",
                    remark, status, Arrays.asList(userId))));
            ydClient.operateData(ydParam, YDConf.FORM_OPERATION.update);

            log.info("同步教师状态, {}, {}", userId, remark);
        }
    }
}
