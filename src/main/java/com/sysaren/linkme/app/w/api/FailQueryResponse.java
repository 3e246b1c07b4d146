/*
 * Reply to FailQueryRequest; data holds an int count, userTotalLeft, and two notice texts.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * title: FailQueryResponse
 * description:WiFi连接失败信息查询响应数据
 */
public class FailQueryResponse extends PAResponse {

    public DataBean data;

    public static class DataBean {
        public int userTotalLeft;
        public String titleNotice;
        public String notObtainNotice;
    }
}
