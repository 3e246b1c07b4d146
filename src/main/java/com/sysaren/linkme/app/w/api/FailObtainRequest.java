/*
 * POST request to the fail-obtain endpoint carrying nonce, signature, timestamp, session id, imsi,
 * device id and activity name as annotated fields. Callers set these fields and then call exec(),
 * as UserRightManager does with UserRightRequest, and the callback receives a FailObtainResponse.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: FailObtainRequest
 * description:WiFi连接失败领取请求
 */
public class FailObtainRequest extends PARequest<FailObtainResponse> {

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    @RequestParameter
    public String timestamp;

    @RequestParameter
    public String jsessionid;

    @RequestParameter
    public String imsi;

    @RequestParameter
    public String deviceId;

    @RequestParameter
    public String activityName;

    /**
     * The response class given to the base fixes the type the callback receives.
     */
    public FailObtainRequest(IRequestCallBack<FailObtainResponse> callBack) {
        super(FailObtainResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getFailObtainUrl();
    }

}
