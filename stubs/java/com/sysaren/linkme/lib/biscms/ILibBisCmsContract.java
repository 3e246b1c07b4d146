// Replacement for the maker's CMS library: the app's configuration columns as the service serves them, kept on the device between starts.
package com.sysaren.linkme.lib.biscms;

import android.content.Context;

import com.sysaren.linkme.lib.biscms.entity.ConfigConstant;

public interface ILibBisCmsContract {

    /** Called on the main thread once a load ends; success is false when the service could not be read. */
    interface LoaderCallback {
        void onLoadComplete(boolean success);
    }

    /** Takes the application context and the configuration kept from the last load. */
    void init(Context context);

    /** Loads the common module's columns; callback may be null. */
    void loadCommon(LoaderCallback callback);

    /** Loads the Wi-Fi module's columns; callback may be null. */
    void loadWifi(LoaderCallback callback);

    /** A switch column: its cfgValue "1" or "true" is on, "0" or "false" off; def when absent. */
    boolean isOpen(ConfigConstant.Column column, boolean def);

    /** The column's item, or null. */
    ConfigConstant.Item getItem(ConfigConstant.Column column);

    /** The column's cfgValue, or null. */
    String getStringItem(ConfigConstant.Column column);

    final class Factory {

        private static final ILibBisCmsContract INSTANCE = new BisCms();

        private Factory() {
        }

        public static ILibBisCmsContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
