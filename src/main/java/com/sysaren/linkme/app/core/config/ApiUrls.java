/*
 * Builds server endpoint URLs by appending fixed paths to one of three base addresses, each picked
 * by Environment.isStg() between a staging host and a production host. The choice is made on every
 * call and is not cached, so a change of environment shows up in the next URL built.
 */
package com.sysaren.linkme.app.core.config;

import com.sysaren.linkme.immutable.Environment;

/**
 * title: ApiUrls
 * description:服务端请求地址Url
 */
public class ApiUrls {

    public static String getUserRightUrl() {
        return getWifiBaseUrl() + "/pawf-core/rest/uclogin/userConnectRight";
    }

    public static String getSecurityTestUrl() {
        return getWifiBaseUrl() + "/pawf-core/rest/verifySafety";
    }

    public static String getReportUrl() {
        return getOpBaseUrl() + "/sharejoin/feedback/V2/record";
    }

    /**
     * Appends the current millisecond time as a query value, so calls made in different
     * milliseconds get different URLs; no base address or environment switch applies here.
     */
    public static String getNetworkProbeUrl() {
        return "http://1.1.1.1?time=" + System.currentTimeMillis();
    }

    public static String getShowPwdUrl() {
        return getWifiBaseUrl() + "/pawf-core/rest/showPwd";
    }

    public static String getFailQueryUrl() {
        return getOpBaseUrl() + "/uclogin/vpn/v2/obtainFlag";
    }

    public static String getFailObtainUrl() {
        return getOpBaseUrl() + "/uclogin/vpn/obtainV3";
    }

    /**
     * Unlike its neighbours, this URL is written out whole for each environment instead of joining
     * a base and a path.
     */
    public static String getUploadSpeedUrl() {
        return Environment.isStg() ? "http://staging-a.example:61080/pawf-core/rest/luck/testUploadSpeed"
                : "http://service-a.example/pawf-core/rest/luck/testUploadSpeed";
    }

    public static String getCancelShareUrl() {
        return getYoulianBaseUrl() + "/m/xk_linkme/app/cancelAPShare/release/index.html";
    }

    public static String getCoinPurseUrl() {
        return getYoulianBaseUrl() + "/m/xk_linkme/app/coinPurse/release/dyIncomeIndex.html";
    }

    private static String getYoulianBaseUrl() {
        return Environment.isStg() ? "http://staging-b.example:10080" : "https://service-b.example";
    }

    private static String getWifiBaseUrl() {
        return Environment.isStg() ? "https://staging-a.example:61443" : "https://service-a.example";
    }

    private static String getOpBaseUrl() {
        return Environment.isStg() ? "https://staging-c.example:31443/pawf-op/rest" : "https://service-c.example/pawf-op/rest";
    }
}
