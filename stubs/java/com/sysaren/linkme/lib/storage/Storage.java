// Replacement for the maker's storage library: the storage behind ILibStorageContract.
package com.sysaren.linkme.lib.storage;

import android.content.Context;

final class Storage implements ILibStorageContract {

    private final Context appContext;
    private ImageCacheManager imageCacheManager;

    Storage(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public SharedPreference getSharedPreference(Context context, String name) {
        return new SharedPreference(context.getApplicationContext()
                .getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public synchronized ImageCacheManager getImageCacheManager() {
        if (imageCacheManager == null) {
            imageCacheManager = new ImageCacheManager(appContext);
        }
        return imageCacheManager;
    }
}
