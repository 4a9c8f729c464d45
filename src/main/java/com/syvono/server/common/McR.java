/*
 * Uniform response envelope with a success flag, a message and optional data.
 */
package com.syvono.server.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口统一返回
 */
@Data
@AllArgsConstructor
public class McR {
    private boolean success;
    private String msg;
    private Object data;

    /**
     * Success with null data.
     */
    public static McR success() {
        return success(null);
    }

    /**
     * The message is always the literal "success" on this path.
     */
    public static McR success(Object data) {
        return new McR(true, "success", data);
    }

    /**
     * Failures carry no data.
     */
    public static McR fail(String msg) {
        return new McR(false, msg, null);
    }
}
