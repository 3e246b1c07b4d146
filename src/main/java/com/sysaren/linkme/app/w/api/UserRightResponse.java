/*
 * Reply to UserRightRequest; data.right is the string UserRightManager caches, where "0" means
 * lacking the right and "1" stops polling.
 */
package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * title: UserRightResponse
 * description:用户连接WiFi权限响应数据
 */
public class UserRightResponse extends PAResponse {

    public Data data;

    public static class Data {
        public String right;
    }
}
