/*
 * True only for a non-null list that has at least one element.
 */
package com.syvono.Util;

import java.util.List;

/**
 * List 工具
 */
public class UtilList {

    public static boolean isNotEmpty(List list) {
        return list != null && !list.isEmpty();
    }
}
