/*
 * Target of YDClient.query: list reads fill data and totalCount, and single-instance reads fill
 * formData.
 */
package com.syvono.server.dingtalk;

import java.util.Map;

import lombok.Data;

/**
 * 钉钉新版接口 (宜搭) 返回
 */
@Data
public class DDR_New {
    private Object data;
    private long totalCount;
    private Map formData;
}
