/*
 * Reads and creates DingTalk users through DDClient.post, which throws McException on a non-zero
 * errcode.
 */
package com.syvono.service.dingtalk;

import com.syvono.Util.UtilMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 钉钉通讯录
 */
@Component
public class DDClient_Contacts {
    @Autowired
    private DDClient ddClient;

    public Map getUserInfoById(String accessToken, String userId) {
        return ddClient.post("/topapi/v2/user/get", accessToken, UtilMap.map("userid", userId)).getJSONObject("result");
    }

    public Map createUser(String accessToken, String name, String mobile, List<String> deptIds, Map bodyInfo) {
        // Three values rather than one string, so UtilMap does not split them; department ids are
        // joined into one string, so [101, 102] becomes "101,102".
        Map body = UtilMap.map("name, mobile, dept_id_list", name, mobile, String.join(",", deptIds));
        // bodyInfo is merged last, so its keys override name, mobile or dept_id_list.
        body.putAll(bodyInfo);
        return ddClient.post("/topapi/v2/user/create", accessToken, body).getJSONObject("result");
    }
}
