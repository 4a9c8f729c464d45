/*
 * Carries the request fields for YDClient, which serializes this object to JSON as the base of
 * every call.
 */
package com.syvono.server.aliwork;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 宜搭接口参数
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class YDParam {
    private String formUuid;
    private String formInstanceId;
    /**
     * YDClient.call sends this as pageNumber and again as currentPage.
     */
    private Integer pageNumber;
    private Integer pageSize;
    private String searchFieldJson;
    private String searchCondition;
    private String formDataJson;
    private String updateFormDataJson;
    private String userId;
    private String tableFieldId;
    private String processCode;
    private String approvedResult;

    /**
     * Returns a shallow copy made through the builder, so queryPages can change paging on the copy
     * without touching the caller's object.
     */
    public YDParam copyParam() {
        return toBuilder().build();
    }
}
