/*
 * Flattens request parameters to one value per name.
 */
package com.syvono.Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet 工具
 */
public class UtilServlet {

    /**
     * 请求参数 (查询串或表单) 名 ==> 值
     */
    public static Map getParamMap(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        // Only the first value of a repeated parameter is kept, so ?a=1&a=2 gives a=1.
        request.getParameterMap().forEach((name, values) -> map.put(name, values[0]));
        return map;
    }
}
