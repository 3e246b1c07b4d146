// Replacement for the maker's CMS library: the configuration columns the app reads and the shape of one item.
package com.sysaren.linkme.lib.biscms.entity;

public final class ConfigConstant {

    private ConfigConstant() {
    }

    public static final String MODULE_COMMON = "common";
    public static final String MODULE_WIFI = "wifi";

    /** A column: its module and its name in the service's configuration. */
    public enum Column {
        COMMON_ANY_DOOR(MODULE_COMMON, "any_door"),
        COMMON_ANY_DOOR_FOLD(MODULE_COMMON, "any_door_fold"),
        COMMON_OPEN_AD(MODULE_COMMON, "open_ad"),
        COMMON_ACTIVITY(MODULE_COMMON, "activity"),
        WIFI_REGISTERGUIDE(MODULE_WIFI, "register_guide"),
        WIFI_BANNER(MODULE_WIFI, "banner"),
        WIFI_SMART_CONNECT_TIMEOUT(MODULE_WIFI, "smart_connect_timeout"),
        WIFI_PUSH_1(MODULE_WIFI, "push_1"),
        WIFI_PUSH_2(MODULE_WIFI, "push_2"),
        WIFI_PUSH_3(MODULE_WIFI, "push_3"),
        WIFI_PUSH_4(MODULE_WIFI, "push_4"),
        WIFI_SAVED_PASSWDS(MODULE_WIFI, "saved_passwds"),
        WIFI_AUTO_AUTHENTICATION(MODULE_WIFI, "auto_authentication"),
        WIFI_DECISION_TREE(MODULE_WIFI, "decision_tree"),
        WIFI_DIANXIN_AAA(MODULE_WIFI, "dianxin_aaa"),
        WIFI_PAY(MODULE_WIFI, "pay");

        public final String module;
        public final String key;

        Column(String module, String key) {
            this.module = module;
            this.key = key;
        }
    }

    /** One configured item; a switch holds "1" (on) or "0" (off) in cfgValue. */
    public static class Item {
        public String statisticId;
        public String adTitle;
        public String adSubTitle;
        public String cfgValue;
        public String url;
        public String cfgImgUrl;
    }
}
