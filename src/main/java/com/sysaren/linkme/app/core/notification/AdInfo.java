/*
 * Carries one CMS ad slot, such as a notice or a sign-up guide. It holds the slot's texts, a raw
 * config value, a link and an image address, and the constructor fills each public field.
 */
package com.sysaren.linkme.app.core.notification;

/**
 * title: AdInfo
 * description: CMS广告位信息 (公告、注册引导)
 */
public class AdInfo {
    public String id;
    public String title;
    public String subtitle;
    public String cfgValue;
    public String url;
    public String imgUrl;

    public AdInfo(String id, String title, String subtitle, String cfgValue, String url, String imgUrl) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.cfgValue = cfgValue;
        this.url = url;
        this.imgUrl = imgUrl;
    }
}
