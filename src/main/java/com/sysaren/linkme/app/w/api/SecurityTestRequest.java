/*
 * POST request to the safety-check endpoint carrying the ssid, the local and resolved IP, the
 * operator and an extra parameter; its callback receives a SecurityTestResponse.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: SecurityTestRequest
 * description:WiFi安全检测请求
 */
public class SecurityTestRequest extends PARequest<SecurityTestResponse> {

    /**
     * Every field starts as "" rather than null, so any value a caller leaves unset is still an
     * empty string when exec() runs.
     */
    @RequestParameter
    public String ssid = "";

    @RequestParameter
    public String localIP = "";

    @RequestParameter
    public String parsedIP = "";

    @RequestParameter
    public String operator = "";

    @RequestParameter
    public String exparm = "";

    public SecurityTestRequest(IRequestCallBack<SecurityTestResponse> callBack) {
        super(SecurityTestResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getSecurityTestUrl();
    }

}
