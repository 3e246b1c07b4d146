/*
 * POST request to the show-password endpoint carrying ssid, bssid, key, device id and app id, the
 * first three matching WifiCredential's fields. Its callback receives ShowPwdResponse, which adds
 * no fields to PAResponse.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: ShowPwdRequest
 * description:上传显示密码请求
 */
public class ShowPwdRequest extends PARequest<ShowPwdResponse> {

    @RequestParameter
    public String ssid;

    @RequestParameter
    public String bssid;

    @RequestParameter
    public String key;

    @RequestParameter
    public String deviceID;

    @RequestParameter
    public String appid;

    public ShowPwdRequest(IRequestCallBack<ShowPwdResponse> callBack) {
        super(ShowPwdResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getShowPwdUrl();
    }

}
