/*
 * Reply to FailObtainRequest whose data carries the success, title and button notice texts.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * title: FailObtainResponse
 * description:WiFi连接失败领取响应数据
 */
public class FailObtainResponse extends PAResponse {

    public DataBean data;

    public static class DataBean {
        public String successNotice;
        public String titleNotice;
        public String buttonNotice;
    }
}
