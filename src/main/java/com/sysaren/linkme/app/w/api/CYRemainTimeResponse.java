/*
 * Reply to the remaining-time request; data holds a timestamp and the remaining time, both as long
 * values.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * 剩余时长请求的响应
 */
public class CYRemainTimeResponse extends PAResponse {

    public Data data;

    public static class Data {
        public long timestamp;
        public long remaintime; // 剩余时长
    }
}
