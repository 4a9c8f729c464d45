/*
 * Unchecked business exception with static checks that throw it; McExceptionHandler turns it into
 * a failure response.
 */
package com.syvono.server.common;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务异常
 */
public class McException extends RuntimeException {

    public McException(String message) {
        super(message);
    }

    /**
     * 必填参数校验: 键名可逐个给出, 也可逗号分隔
     */
    public static void assertParamException_Null(Map data, String... keys) {
        // Keys are joined and split again, so ("a", "b, c") checks a, b and c in that order, and
        // the first missing key throws.
        for (String key : String.join(",", keys).trim().split("\\s*,\\s*")) {
            // A null value, or one whose string form is blank, counts as missing; the message is
            // the fixed prefix followed by the key.
            assertAccessException(StringUtils.isBlank(Objects.toString(data.get(key), null)), "缺少参数: " + key);
        }
    }

    /**
     * Throws when condition is true, so callers pass the failure case.
     */
    public static void assertAccessException(boolean condition, String message) {
        if (condition) throw new McException(message);
    }
}
