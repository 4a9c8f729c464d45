/*
 * Holds the Yida app settings bound from properties under the yida prefix, plus the enums that
 * choose an endpoint in YDClient.
 */
package com.syvono.server.aliwork;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 宜搭应用配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "yida")
public class YDConf {
    /** 单页最大条数 */
    public static final int PAGE_SIZE_LIMIT = 100;

    /**
     * YDClient.call adds appType and systemToken to every Yida call, and the userId below is used
     * when a YDParam has a blank userId.
     */
    private String appType;
    private String systemToken;
    /** 操作人 userId */
    private String userId;

    /**
     * retrieve_search_process has no case of its own in YDClient.queryData and goes to the default
     * branch.
     */
    public enum FORM_QUERY {retrieve_id, retrieve_list, retrieve_list_all, retrieve_search_form, retrieve_search_process}

    /**
     * start also goes to the default branch of YDClient.operateData.
     */
    public enum FORM_OPERATION {create, update, start}
}
