/*
 * Talks to DingTalk's older oapi. It caches the app access token, which YDClient also uses, and
 * posts to oapi paths, turning a non-zero errcode into McException. The department walk calls post
 * once for each department it expands.
 */
package com.syvono.service.dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.server.common.McException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 钉钉旧版接口 (oapi): 应用凭证与部门
 */
@Component
public class DDClient {
    @Value("${dingtalk.appKey}")
    private String appKey;
    @Value("${dingtalk.appSecret}")
    private String appSecret;
    @Value("${dingtalk.oapiUrl}")
    private String oapiUrl;

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Cached token and its expiry in epoch milliseconds; expireTime starts at 0, which forces a
     * fetch on the first call.
     */
    private String accessToken;
    private long expireTime;

    /**
     * 应用 access_token, 过期前复用
     */
    public synchronized String getAccessToken() {
        // synchronized lets concurrent callers wait for a single refresh instead of each fetching
        // a token.
        if (System.currentTimeMillis() >= expireTime) {
            // check throws on a non-zero errcode before the fields are assigned, so the old token
            // and expiry stay as they were.
            JSONObject result = check(restTemplate.getForObject(oapiUrl + "/gettoken?appkey={key}&appsecret={secret}",
                    String.class, appKey, appSecret));
            accessToken = result.getString("access_token");
            // Expiry is set 60 seconds early: expires_in 7200 means the token is reused for 7140
            // seconds, and any expires_in of 60 or less makes every call fetch again.
            expireTime = System.currentTimeMillis() + (result.getLongValue("expires_in") - 60) * 1000;
        }
        return accessToken;
    }

    /**
     * 根部门下的全部部门
     */
    public List<Map> getDepartmentDetail_all(String accessToken) {
        List<Map> deptList = new ArrayList<>();
        // Breadth-first walk from department 1: each listsub call returns the direct children,
        // which are collected and queued, so the result is ordered level by level.
        List<Object> parents = new ArrayList<>(List.of(1));
        while (!parents.isEmpty()) {
            // remove(0) takes the oldest queued id, which keeps the walk breadth-first.
            Object parentId = parents.remove(0);
            for (Object dept : post("/topapi/v2/department/listsub", accessToken, UtilMap.map("dept_id", parentId)).getJSONArray("result")) {
                deptList.add((Map) dept);
                parents.add(((Map) dept).get("dept_id"));
            }
        }
        return deptList;
    }

    /**
     * oapi POST 调用, errcode 非 0 时抛出 errmsg
     */
    public JSONObject post(String path, String accessToken, Map body) {
        // The token is filled in as a URI variable, and RestTemplate serializes the body map.
        return check(restTemplate.postForObject(oapiUrl + path + "?access_token={token}", body, String.class, accessToken));
    }

    private JSONObject check(String response) {
        JSONObject result = JSON.parseObject(response);
        // A missing errcode reads as 0 and counts as success.
        McException.assertAccessException(result.getIntValue("errcode") != 0, result.getString("errmsg"));
        return result;
    }
}
