/*
 * Holds one CMS entry for the wealth wallet popup: an id, a title, a subtitle, a content text and
 * a link. The constructor fills each of these public fields.
 */
package com.sysaren.linkme.app.core.notification;

/**
 * title: AdConfigItem
 * description: CMS配置项 (理财钱包弹窗的标题、内容和跳转地址)
 */
public class AdConfigItem {
    public String id;
    public String content;
    public String title;
    public String subtitle;
    public String url;

    public AdConfigItem(String id, String content, String title, String subtitle, String url) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }
}
