/*
 * POST request to the feedback record endpoint carrying the feedback type and categories, the
 * network's ssid and bssid, a location as lat, lng and addr, a message, and app, user and version
 * identifiers. Its reply is read only as a plain PAResponse, so callbacks get no endpoint-specific
 * fields.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.bisnet.PAResponse;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

/**
 * title: ReportRequest
 * description:用户反馈上传请求
 */
public class ReportRequest extends PARequest<PAResponse> {

    @RequestParameter
    public String type;

    @RequestParameter
    public String feedbackType;

    @RequestParameter
    public String ssid;

    @RequestParameter
    public String bssid;

    @RequestParameter
    public String firstCategory;

    @RequestParameter
    public String secondCategory;

    /**
     * Coordinates are carried as strings, so callers format them before assigning.
     */
    @RequestParameter
    public String lat;

    @RequestParameter
    public String lng;

    @RequestParameter
    public String addr;

    @RequestParameter
    public String msg;

    @RequestParameter
    public String appid;

    @RequestParameter
    public String openid;

    @RequestParameter
    public String version;

    public ReportRequest(IRequestCallBack<PAResponse> callBack) {
        super(PAResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return ApiUrls.getReportUrl();
    }

}
