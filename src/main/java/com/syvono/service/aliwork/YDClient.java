/*
 * Calls the DingTalk Yida endpoints for form and process instances. queryData and operateData each
 * map an enum value to an HTTP method and path, and both go through call, which merges the YDParam
 * fields with the configured app credentials, adds the token from DDClient and sends the request.
 * queryPages repeats a page query until all rows are gathered. HTTP error statuses become
 * McException carrying the server's message.
 */
package com.syvono.service.aliwork;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.server.dingtalk.DDR_New;
import com.syvono.service.dingtalk.DDClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 宜搭表单与流程 (钉钉新版接口)
 */
@Component
public class YDClient {
    @Autowired
    private YDConf ydConf;
    @Autowired
    private DDClient ddClient;
    @Value("${dingtalk.apiUrl}")
    private String apiUrl;

    private final RestTemplate restTemplate = new RestTemplate();

    public DDR_New queryData(YDParam param, YDConf.FORM_QUERY type) {
        switch (type) {
            case retrieve_id:
                // The only GET here: parameters travel in the query string and the instance id is
                // part of the path.
                return query(HttpMethod.GET, "/v1.0/yida/forms/instances/" + param.getFormInstanceId(), param);
            case retrieve_search_form:
                return query(HttpMethod.POST, "/v1.0/yida/forms/instances/search", param);
            case retrieve_list:
                return query(HttpMethod.POST, "/v2.0/yida/forms/instances/advances/queryAll", param);
            case retrieve_list_all:
                // Pages through retrieve_list and merges all rows into one result.
                return queryPages(param, ydParam -> queryData(ydParam, YDConf.FORM_QUERY.retrieve_list));
            default:
                // Reached by retrieve_search_process.
                return query(HttpMethod.POST, "/v1.0/yida/processes/instances", param);
        }
    }

    /**
     * 新增/更新表单, 发起流程; 返回新实例号
     */
    public String operateData(YDParam param, YDConf.FORM_OPERATION type) {
        switch (type) {
            case create:
                // Each branch returns the response's result field as a string, such as the new
                // instance id on create.
                return call(HttpMethod.POST, "/v1.0/yida/forms/instances", param).getString("result");
            case update:
                return call(HttpMethod.PUT, "/v1.0/yida/forms/instances", param).getString("result");
            default:
                return call(HttpMethod.POST, "/v1.0/yida/processes/instances/start", param).getString("result");
        }
    }

    /**
     * 逐页 (每页最大条数) 查询, 合并为一个数据列表
     */
    public DDR_New queryPages(YDParam param, Function<YDParam, DDR_New> query) {
        List<Map> dataList = new ArrayList<>();
        DDR_New ddr;
        // Works on a copy so the caller's param keeps its own paging fields.
        YDParam ydParam = param.copyParam();
        // Starts at 0 because the loop increments first, so the first request asks for page 1 with
        // 100 rows.
        ydParam.setPageNumber(0);
        ydParam.setPageSize(YDConf.PAGE_SIZE_LIMIT);
        // Stops once the collected rows reach totalCount or a page comes back empty; the empty
        // check also ends the loop if totalCount is higher than the rows delivered. Example:
        // totalCount 250 fetches pages 1, 2 and 3 with 100, 100 and 50 rows, then stops at 250.
        do {
            ydParam.setPageNumber(ydParam.getPageNumber() + 1);
            ddr = query.apply(ydParam);
            dataList.addAll((List<Map>) ddr.getData());
        } while (dataList.size() < ddr.getTotalCount() && !((List) ddr.getData()).isEmpty());
        // The returned object is the last page's response with its data replaced by the merged
        // list; totalCount is the last page's value.
        ddr.setData(dataList);
        return ddr;
    }

    public DDR_New query(HttpMethod method, String path, YDParam param) {
        // Maps the JSON body onto the DDR_New fields by name.
        return call(method, path, param).toJavaObject(DDR_New.class);
    }

    /**
     * 调用宜搭接口: 参数 GET 时放查询串, 其余放请求体; 查询条件两种写法均可
     */
    private JSONObject call(HttpMethod method, String path, YDParam param) {
        // Round-trips param through JSON to get a mutable map of its fields; fastjson leaves out
        // null fields by default.
        JSONObject params = JSON.parseObject(JSON.toJSONString(param));
        params.put("appType", ydConf.getAppType());
        params.put("systemToken", ydConf.getSystemToken());
        // A blank userId in param falls back to the configured operator.
        params.put("userId", StringUtils.defaultIfBlank(param.getUserId(), ydConf.getUserId()));
        // searchCondition wins when it is not blank, and the chosen value is sent under both names
        // so an endpoint reading either name finds it.
        String condition = StringUtils.defaultIfBlank(param.getSearchCondition(), param.getSearchFieldJson());
        params.put("searchFieldJson", condition);
        params.put("searchCondition", condition);
        // The page number is also sent as currentPage.
        params.put("currentPage", param.getPageNumber());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The token comes from DDClient's cache, which refreshes it when it is near expiry.
        headers.set("x-acs-dingtalk-access-token", ddClient.getAccessToken());
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(apiUrl + path);
        // For GET, every non-null entry becomes a query parameter and null entries are skipped.
        if (method == HttpMethod.GET) params.forEach((key, value) -> {
            if (value != null) uri.queryParam(key, value);
        });
        try {
            // GET sends no body; other methods send the whole params map as JSON.
            String body = method == HttpMethod.GET ? null : params.toJSONString();
            // encode() percent-encodes query values, such as JSON search conditions, before the
            // request is sent.
            return JSON.parseObject(restTemplate.exchange(uri.build().encode().toUri(), method, new HttpEntity<>(body, headers), String.class).getBody());
        } catch (HttpStatusCodeException e) {
            // 4xx and 5xx responses become McException with the error body's message field, and
            // McExceptionHandler turns that into a failure response when it is raised during a
            // controller call.
            throw new McException(JSON.parseObject(e.getResponseBodyAsString()).getString("message"));
        }
    }
}
