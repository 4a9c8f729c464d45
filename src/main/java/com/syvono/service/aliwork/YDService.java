/*
 * Thin service over YDClient that pages through the rows of a subform and passes form operations
 * through unchanged.
 */
package com.syvono.service.aliwork;

import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 宜搭服务
 */
@Service
public class YDService {
    @Autowired
    private YDClient ydClient;

    /**
     * 子表单 tableFieldId 的全部行
     */
    public List<Map> queryDetails(YDParam param) {
        // Each page is a GET to the inner-table path of the form. formInstanceId, tableFieldId and
        // the paging fields travel as query parameters, and the merged rows of all pages are
        // returned.
        return (List<Map>) ydClient.queryPages(param, ydParam ->
                ydClient.query(HttpMethod.GET, "/v1.0/yida/forms/innerTables/" + param.getFormUuid(), ydParam)).getData();
    }

    public String operateData(YDParam param, YDConf.FORM_OPERATION type) {
        return ydClient.operateData(param, type);
    }
}
