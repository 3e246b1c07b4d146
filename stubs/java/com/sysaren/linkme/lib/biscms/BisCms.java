// Replacement for the maker's CMS library: loads the columns from the service and keeps them in the app's preferences.
package com.sysaren.linkme.lib.biscms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biscms.entity.ConfigConstant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BisCms implements ILibBisCmsContract {

    static final String BASE = "http://lib.example:61080";
    private static final String PREFS = "biscms";
    private static final int TIMEOUT_MS = 8000;
    private static final Gson GSON = new Gson();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "biscms");
        t.setDaemon(true);
        return t;
    });
    /** Each module's columns by name, as last loaded. */
    private final Map<String, JsonObject> modules = new ConcurrentHashMap<>();
    private volatile Context context;

    @Override
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        modules.clear();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String module : new String[]{ConfigConstant.MODULE_COMMON, ConfigConstant.MODULE_WIFI}) {
            String kept = prefs.getString(module, null);
            if (kept != null) {
                try {
                    modules.put(module, JsonParser.parseString(kept).getAsJsonObject());
                } catch (RuntimeException e) {
                    Lg.w("biscms kept " + module + " unreadable", e);
                }
            }
        }
    }

    @Override
    public void loadCommon(LoaderCallback callback) {
        load(ConfigConstant.MODULE_COMMON, callback);
    }

    @Override
    public void loadWifi(LoaderCallback callback) {
        load(ConfigConstant.MODULE_WIFI, callback);
    }

    private void load(String module, LoaderCallback callback) {
        worker.execute(() -> {
            boolean ok = false;
            try {
                JsonObject reply = JsonParser.parseString(get("/biscms/config?module=" + module)).getAsJsonObject();
                JsonElement data = reply.get("data");
                if (reply.get("code").getAsInt() == 0 && data != null && data.isJsonObject()) {
                    modules.put(module, data.getAsJsonObject());
                    Context c = context;
                    if (c != null) {
                        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(module, data.toString()).apply();
                    }
                    ok = true;
                }
            } catch (Exception e) {
                Lg.w("biscms " + module + " not loaded", e);
            }
            if (callback != null) {
                boolean success = ok;
                new Handler(Looper.getMainLooper()).post(() -> callback.onLoadComplete(success));
            }
        });
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        try {
            return new String(IoUtil.readAllBytesAndClose(c.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    @Override
    public boolean isOpen(ConfigConstant.Column column, boolean def) {
        String v = getStringItem(column);
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) {
            return false;
        }
        return def;
    }

    @Override
    public ConfigConstant.Item getItem(ConfigConstant.Column column) {
        JsonObject module = modules.get(column.module);
        JsonElement item = module == null ? null : module.get(column.key);
        return item == null || !item.isJsonObject() ? null : GSON.fromJson(item, ConfigConstant.Item.class);
    }

    @Override
    public String getStringItem(ConfigConstant.Column column) {
        ConfigConstant.Item item = getItem(column);
        return item == null ? null : item.cfgValue;
    }
}
