package com.syvono.minjiaoyuan.service;

import com.syvono.server.aliwork.YDParam;

import java.util.List;
import java.util.Map;

/**
 * 接口服务
 */
public interface MJYService {

    /**
     * 查询名额配置 - 每个校区对应的名额
     * @param schoolCampus
     * @param majorLevel
     * @return
     */
    int getSchoolRatio(String schoolCampus, String majorLevel);

    /**
     * 分页查询全部数据
     * @param param
     * @return
     */
    List<Map> queryAllBySync(YDParam param);

    /**
     * 直入名单
     * @return
     */
    List<String> getDirectList();

    /**
     * 表单订阅通知
     */
    void triggerNotice(String formUuid, String createUserId, Map formData);

    List<Map> matchQuery(List<Map> schoolQuotaList);

    void syncTeacherStatus();
}
