/*
 * Builds an insertion-ordered map by pairing comma-separated key names with values by position.
 */
package com.syvono.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class UtilMap {

    /**
     * 按顺序配对键值: keys 为逗号分隔的键名; 只给出一个字符串值时, 该值同样按逗号拆分
     */
    public static Map map(String keys, Object... values) {
        // Spaces around commas are trimmed, so "a, b" gives the keys a and b.
        String[] names = keys.trim().split("\\s*,\\s*");
        // When there are several names but only one string value, that string is split the same
        // way: map("x, y", "1, 2") yields x=1 and y=2.
        if (names.length > 1 && values.length == 1 && values[0] instanceof String) {
            values = ((String) values[0]).split("\\s*,\\s*");
        }
        Map map = new LinkedHashMap();
        // Values beyond the names are ignored, and fewer values than names throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], values[i]);
        }
        return map;
    }
}
