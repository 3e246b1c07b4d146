// Replacement for the maker's request library: sends a request's @RequestParameter fields and reads the JSON reply.
package com.sysaren.linkme.lib.bisnet;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PARequest<T extends PAResponse> {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PARequest");
        t.setDaemon(true);
        return t;
    });
    private static final int TIMEOUT_MS = 15000;

    private final Class<T> respClass;
    private final IRequestCallBack<T> callBack;

    public PARequest(Class<T> respClass, IRequestCallBack<T> callBack) {
        this.respClass = respClass;
        this.callBack = callBack;
    }

    protected abstract String getReqUrl();

    protected abstract String getReqMethod();

    /**
     * Sends the parameters as they stand now, on a network thread; the callback runs on the main
     * thread with the parsed reply, or with a failed status and a null reply.
     */
    public void exec() {
        final String url = getReqUrl();
        final String method = getReqMethod();
        final String form = formOf(this);
        NETWORK.execute(() -> {
            T response = null;
            BaseStatus status;
            try {
                response = new Gson().fromJson(send(url, method, form), respClass);
                if (response == null) {
                    throw new JsonParseException("empty reply from " + url);
                }
                status = new BaseStatus(null);
            } catch (Exception e) {
                response = null;
                status = new BaseStatus(e);
            }
            final T reply = response;
            final BaseStatus result = status;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callBack != null) {
                    callBack.onResponse(result, reply);
                }
            });
        });
    }

    /** The @RequestParameter fields that hold a value, form-encoded under their names. */
    private static String formOf(Object request) {
        StringBuilder form = new StringBuilder();
        for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(RequestParameter.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(request);
                    if (value != null) {
                        form.append(form.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(field.getName(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    }
                } catch (IllegalAccessException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form.toString();
    }

    private static String send(String url, String method, String form) throws IOException {
        boolean inBody = !"GET".equalsIgnoreCase(method);
        String target = inBody || form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (inBody) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return new String(IoUtil.readAllBytesAndClose(conn.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
