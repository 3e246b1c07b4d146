/*
 * POST request to the user-connect-right endpoint whose only parameter is the session id;
 * UserRightManager fills jsessionid from AuthInfo.getSessionId() and calls exec() from an
 * io-scheduled subscription.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: UserRightRequest
 * description:用户连接WiFi权限请求
 */
public class UserRightRequest extends PARequest<UserRightResponse> {

    @RequestParameter
    public String jsessionid;

    public UserRightRequest(IRequestCallBack<UserRightResponse> callBack) {
        super(UserRightResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getUserRightUrl();
    }

}
