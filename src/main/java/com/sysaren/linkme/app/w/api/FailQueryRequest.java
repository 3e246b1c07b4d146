/*
 * POST request to the fail-query endpoint with nonce, signature, timestamp, session id and
 * activity name. It has FailObtainRequest's fields minus imsi and deviceId, and its callback
 * receives a FailQueryResponse.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: FailQueryRequest
 * description:WiFi连接失败信息查询请求
 */
public class FailQueryRequest extends PARequest<FailQueryResponse> {

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String activityName;

    /**
     * The response class given to the base fixes the type the callback receives.
     */
    public FailQueryRequest(IRequestCallBack<FailQueryResponse> callBack) {
        super(FailQueryResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getFailQueryUrl();
    }

}
