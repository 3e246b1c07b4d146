// Replacement for the maker's storage library: named preference files over SharedPreferences and a volley image cache.
package com.sysaren.linkme.lib.storage;

import android.content.Context;

public interface ILibStorageContract {

    /** The preference file of this name, in the application's private storage. */
    SharedPreference getSharedPreference(Context context, String name);

    ImageCacheManager getImageCacheManager();

    final class Factory {

        private static volatile Storage instance;

        private Factory() {
        }

        public static ILibStorageContract getSingleInstance(Context context) {
            if (instance == null) {
                synchronized (Factory.class) {
                    if (instance == null) {
                        instance = new Storage(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }
    }
}
