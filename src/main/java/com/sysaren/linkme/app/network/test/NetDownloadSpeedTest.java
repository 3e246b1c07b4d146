/*
 * Estimates download throughput by streaming one HTTP file on a background thread and posting
 * SpeedResult samples to a NetTestCallback on the main thread. start sets running and downloading,
 * then runs downloadFile. On Lollipop and later, downloadFile first tries to route the request
 * over a Wi-Fi network found through a temporary network callback. It then reads the body until
 * end of stream, stop, or the time limit from NetTestConfig, turning byte counts and
 * System.nanoTime into speeds. running gates every posted callback and is cleared on the main
 * thread by finish or error, while downloading is the flag the worker loops poll.
 */
package com.sysaren.linkme.app.network.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sysaren.linkme.immutable.log.Lg;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetDownloadSpeedTest {

    private Context context;
    private String url;
    private int connectTimeout;
    private int readTimeout;
    private int bufferSize;
    private boolean running = false;
    /**
     * volatile because stop writes it on the caller's thread while the worker polls it in the
     * Wi-Fi wait and the read loop.
     */
    private volatile boolean downloading = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last reported speeds in megabits per second; start does not reset them, so they keep a
     * previous run's values until a new report.
     */
    private float instantSpeed;
    private float averageSpeed;
    private Double maxDurationNanos;
    private Double reportIntervalNanos;
    private Double sampleIntervalNanos;
    private ConnectivityManager connectivityManager;
    /**
     * Written on the connectivity callback thread and read by the worker; null means no Wi-Fi
     * network has been reported yet.
     */
    private volatile Network boundNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetDownloadSpeedTest(Context context) {
        this.context = context;
        this.url = "http://cdn.example/speedtestfile.jpg";
        this.connectTimeout = 20000;
        this.readTimeout = 20000;
        this.bufferSize = 1024 * 4;
        this.maxDurationNanos = NetTestConfig.maxDurationNanos;
        this.reportIntervalNanos = NetTestConfig.reportIntervalNanos;
        this.sampleIntervalNanos = NetTestConfig.sampleIntervalNanos;
    }

    public void setUrl(String address) {
        this.url = address;
    }

    private void notifyStart(final NetTestCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running && callback != null) {
                    callback.onStart();
                }
            }
        });
    }

    /**
     * Delivered only while running is true, so samples posted after stop, finish or error are
     * dropped.
     */
    private void notifyProgress(final NetTestCallback callback, final SpeedResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running && callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Clearing running after onFinish is what lets start be called again.
     */
    private void notifyFinish(final NetTestCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running && callback != null) {
                    callback.onFinish();
                }
                running = false;
            }
        });
    }

    private void notifyError(final NetTestCallback callback, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running && callback != null) {
                    callback.onError(error);
                }
                running = false;
            }
        });
    }

    /**
     * Ends the read loop; clearing running drops the finish or error post still to come.
     */
    public void stop() {
        running = false;
        downloading = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each path posts either finish or error. The finally block closes the stream, disconnects
     * and, on Lollipop and later, unregisters the Wi-Fi callback.
     */
    private void downloadFile(NetTestCallback callback) {
        notifyStart(callback);

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(this.url);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bindWifiNetwork();
                long startTime = System.currentTimeMillis();
                // Waits up to 2 s, polling every 200 ms, for onAvailable to supply a Wi-Fi
                // network; stop ends the wait early by clearing downloading.
                while (downloading && System.currentTimeMillis() - startTime < 2000 && boundNetwork == null) {
                    SystemClock.sleep(200);
                }
                if (boundNetwork != null) {
                    // Opening through the Network sends this request over Wi-Fi even when another
                    // network is the default.
                    urlConnection = (HttpURLConnection) boundNetwork.openConnection(url); // 使用绑定到WiFi网络的连接
                    Lg.i("wf_NetDownloadSpeedTest download bindWifiNetwork: " + boundNetwork);
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    Lg.i("wf_NetDownloadSpeedTest download bindWifiNetwork failed, use default");
                }
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx reply lands in the error branch with its status
            // code.
            urlConnection.setInstanceFollowRedirects(false);
            // No request body: on Android, output turns the GET into a POST.
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            // Any other status posts an error.
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();

                int length;
                long elapsed = 0;
                long totalBits;
                // lastReportBits and lastTimeIntervalNanos mark the previous report, so each
                // instant speed covers only the bits received since then.
                float lastReportBits = 0;
                byte[] buffer = new byte[bufferSize];
                long lastTimeIntervalNanos = 0;
                long bytesTransferred = 0;
                long startNanos = System.nanoTime();

                Lg.i("wf_NetDownloadSpeedTest download downloadRunning " + downloading);

                // Both stop and the time limit are checked only after a read returns, so a stalled
                // read can block for up to readTimeout.
                while (downloading && (length = inputStream.read(buffer)) != -1) {
                    bytesTransferred += length;
                    elapsed = System.nanoTime() - startNanos;

                    // The first report comes after at least 1 s; after that, reports come at most
                    // once per reportIntervalNanos.
                    if (elapsed >= sampleIntervalNanos) {
                        // Total bits received so far.
                        totalBits = bytesTransferred * 8;

                        if (elapsed - lastTimeIntervalNanos > reportIntervalNanos) {
                            // Bits times 1000 over nanoseconds gives megabits per second:
                            // 1,000,000 bits in 1e9 ns gives 1,000,000*1000/1e9 = 1.0. The first
                            // report starts from zero, so its instant speed equals the average.
                            instantSpeed =
                                    (totalBits - lastReportBits) * 1000.0f
                                            / (elapsed - lastTimeIntervalNanos);
                            averageSpeed = totalBits * 1000.0f / elapsed;
                            lastReportBits = totalBits;

                            notifyProgress(callback, new SpeedResult(instantSpeed, averageSpeed));
                            lastTimeIntervalNanos = elapsed;
                        }

                        // Ends the test at 11 s even if the file is not fully read.
                        if (elapsed >= maxDurationNanos) {
                            break;
                        }
                    }
                }

                // Also reached after stop; running is then already false, so onFinish is not
                // delivered.
                notifyFinish(callback);

                Lg.i("wf_NetDownloadSpeedTest final time when end:" +
                        elapsed / 1000000000);
            } else {
                notifyError(callback, "response code " + code);
            }
        } catch (Exception e) {
            notifyError(callback, e.toString());
            Lg.i("wf_NetDownloadSpeedTest download exception");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Lg.i("wf_NetDownloadSpeedTest download exception: " + e.getMessage());
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                unbindWifiNetwork(); //关闭绑定
            }
            Lg.i("wf_NetDownloadSpeedTest download complete");
        }
    }

    /**
     * Last reported average in megabits per second; 0 before any report and not reset between
     * runs.
     */
    public float getAverageSpeed() {
        return this.averageSpeed;
    }

    /**
     * Ignored until the previous test's finish or error has run on the main thread.
     */
    public void start(final NetTestCallback callback) {
        if (running) {
            return;
        }

        running = true;
        downloading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile(callback);
            }
        }).start();
    }

    @TargetApi(21)
    private void bindWifiNetwork() {
        // Cleared first so an earlier run's network is not reused; the wait loop treats null as
        // not yet found.
        boundNetwork = null;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request =
                builder
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Connected to wifi network
                boundNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                // no network implementation needed
            }
        };
        // Only listens for matching networks without requesting one; onAvailable may fire more
        // than once, and the last network reported wins.
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @TargetApi(21)
    private void unbindWifiNetwork() {
        // Skipped if bindWifiNetwork never ran; an unregister failure is logged rather than
        // thrown.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Lg.w("wf_NetDownloadSpeedTest unregister network callback exception.", e);
            }
        }
    }
}
