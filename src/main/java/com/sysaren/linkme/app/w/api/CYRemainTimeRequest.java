/*
 * Describes the remaining-time call: a POST to the URL from UrlConfig.getRemainTimeUrl that
 * carries the jsessionid field, with CYRemainTimeResponse as the reply type and the callback
 * handed to PARequest.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.w.config.UrlConfig;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * 获取剩余时长的请求
 */
public class CYRemainTimeRequest extends PARequest<CYRemainTimeResponse> {

    @RequestParameter
    public String jsessionid;

    public CYRemainTimeRequest(IRequestCallBack<CYRemainTimeResponse> callBack) {
        super(CYRemainTimeResponse.class, callBack);
    }

    @Override
    protected String getReqUrl() {
        return UrlConfig.getRemainTimeUrl();
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

}
