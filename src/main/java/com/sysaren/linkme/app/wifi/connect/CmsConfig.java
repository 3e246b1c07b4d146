/*
 * Reads remote configuration values from the shared CMS module and turns them into the app's own
 * ad, push and pay models, or into switches and a timeout. Callers first trigger loadCommon or
 * loadWifi, and the getters then read whatever the module has cached, so a getter called before a
 * load can return null or a fallback. cacheOpenAdUrl chains the two steps, loading and then saving
 * the open-ad item into preferences. The commonEnabled flag is the only state held here, and
 * nothing in this class reads it.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.core.notification.AdConfigItem;
import com.sysaren.linkme.app.core.notification.AdInfo;
import com.sysaren.linkme.app.core.notification.WifiCredential;
import com.sysaren.linkme.lib.biscms.ILibBisCmsContract;
import com.sysaren.linkme.lib.biscms.entity.ConfigConstant;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

public class CmsConfig {

    /**
     * Loads the common config and then copies the open-ad image URL, jump URL and statistic id
     * into the "com.sysaren.linkme.app" preferences, where they stay available without a fresh
     * load. The success flag is not checked, so the item is read from whatever the module holds
     * after the attempt.
     */
    public static void cacheOpenAdUrl(final Context context) {
        ILibBisCmsContract.Factory.getSingleInstance().loadCommon(new ILibBisCmsContract.LoaderCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                ConfigConstant.Item adInfo = getOpenAdItem();
                if (adInfo != null && adInfo.url != null) {
                    // Saving happens only when the item and its jump URL are both non-null; the
                    // image URL and statistic id are stored even if null.
                    ILibStorageContract.Factory.getSingleInstance(context).getSharedPreference(context, "com.sysaren.linkme.app")
                            .put("openAdUrl", adInfo.cfgImgUrl, "jumpUrl", adInfo.url, "statisticId", adInfo.statisticId);
                }
            }
        });
    }

    /**
     * loadCommon and loadWifi only forward the callback to the module singleton; the getters below
     * depend on these loads having completed.
     */
    public static void loadCommon(ILibBisCmsContract.LoaderCallback listener) {
        ILibBisCmsContract.Factory.getSingleInstance().loadCommon(listener);
    }

    public static void loadWifi(ILibBisCmsContract.LoaderCallback listener) {
        ILibBisCmsContract.Factory.getSingleInstance().loadWifi(listener);
    }

    ///////////////////// COMMON开关 /////////////////////
    private static boolean commonEnabled = true;

    /**
     * Sets the static commonEnabled switch, which getEnabled returns; it starts as true and is
     * shared by every caller in the process.
     */
    public static void setEnabled(boolean enabled) {
        commonEnabled = enabled;
    }

    public static boolean getEnabled() {
        return commonEnabled;
    }

    /**
     * Passes false as the second argument, while every Wifi switch below passes true.
     */
    public static boolean isAnyDoorFolded() {
        return ILibBisCmsContract.Factory.getSingleInstance().isOpen(ConfigConstant.Column.COMMON_ANY_DOOR_FOLD, false);
    }

    public static ConfigConstant.Item getOpenAdItem() {
        return ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.COMMON_OPEN_AD);
    }

    /**
     * getRegisterGuideItem and getBannerItem map the same six item fields into an AdInfo, or
     * return null when the column has no item.
     */
    public static AdInfo getRegisterGuideItem() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_REGISTERGUIDE);
        return item != null ? new AdInfo(item.statisticId, item.adTitle, item.adSubTitle, item.cfgValue, item.url, item.cfgImgUrl) : null;
    }

    public static AdInfo getBannerItem() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_BANNER);
        return item != null ? new AdInfo(item.statisticId, item.adTitle, item.adSubTitle, item.cfgValue, item.url, item.cfgImgUrl) : null;
    }

    /**
     * The config value is in seconds and is returned in milliseconds, for example "15" gives
     * 15000.
     */
    public static int getSmartConnectTimeout() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_SMART_CONNECT_TIMEOUT);
        if (item != null) {
            try {
                return Integer.parseInt(item.cfgValue) * 1000;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return 30 * 1000;
    }

    /**
     * The four push getters differ only in their column and map statistic id, title, value and
     * subtitle into a WifiCredential, or return null.
     */
    public static WifiCredential getPushItem1() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_PUSH_1);
        return item != null ? new WifiCredential(item.statisticId, item.adTitle, item.cfgValue, item.adSubTitle) : null;
    }

    public static WifiCredential getPushItem2() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_PUSH_2);
        return item != null ? new WifiCredential(item.statisticId, item.adTitle, item.cfgValue, item.adSubTitle) : null;
    }

    public static WifiCredential getPushItem3() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_PUSH_3);
        return item != null ? new WifiCredential(item.statisticId, item.adTitle, item.cfgValue, item.adSubTitle) : null;
    }

    public static WifiCredential getPushItem4() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_PUSH_4);
        return item != null ? new WifiCredential(item.statisticId, item.adTitle, item.cfgValue, item.adSubTitle) : null;
    }

    ///////////////////// Wifi开关 /////////////////////
    public static boolean isSavedPasswordsOpen() {
        return ILibBisCmsContract.Factory.getSingleInstance().isOpen(ConfigConstant.Column.WIFI_SAVED_PASSWDS, true);
    }

    public static boolean isAutoAuthOpen() {
        return ILibBisCmsContract.Factory.getSingleInstance().isOpen(ConfigConstant.Column.WIFI_AUTO_AUTHENTICATION, true);
    }

    public static boolean isDecisionTreeOpen() {
        return ILibBisCmsContract.Factory.getSingleInstance().isOpen(ConfigConstant.Column.WIFI_DECISION_TREE, true);
    }

    public static boolean isDianxinAaaOpen() {
        return ILibBisCmsContract.Factory.getSingleInstance().isOpen(ConfigConstant.Column.WIFI_DIANXIN_AAA, true);
    }

    /**
     * Unlike the other getters this never returns null: with no item it builds a fixed entry with
     * an empty statistic id, built-in text and the coin purse URL. The item's value fills the
     * second slot, and the title slot is left null in both branches.
     */
    public static AdConfigItem getPayItem() {
        ConfigConstant.Item item = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.WIFI_PAY);
        return item != null ? new AdConfigItem(item.statisticId, item.cfgValue, null, item.adSubTitle, item.url) :
                new AdConfigItem("", "理财用户专享免费连接运营商WiFi\n\n什么是理财用户：\n完成开户且账户资金总额不低于一定额度",
                        null, "前往理财钱包", ApiUrls.getCoinPurseUrl());
    }
}
