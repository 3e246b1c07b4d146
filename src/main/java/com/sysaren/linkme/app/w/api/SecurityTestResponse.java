/*
 * Reply to SecurityTestRequest with an int result in data and an extra string in exparam.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * title: SecurityTestResponse
 * description:WiFi安全检测响应数据
 */
public class SecurityTestResponse extends PAResponse {

    public int data;
    public String exparam;
}
