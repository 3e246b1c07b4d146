/*
 * Measures upload speed by streaming data as the file part of a multipart HTTP POST and reporting
 * speeds to a NetTestCallback on the main thread. start sets the shared flags, runs
 * uploadRandomArray or uploadFile on a new thread according to storageMode, and arms a total
 * timeout on the main handler. On API 21 and up each upload first tries to get a Wi-Fi network. It
 * then signs the request, writes the text parts, and streams chunks while posting instant and
 * average speeds. stop and the timeout end the loop through running; finish and error posts clear
 * the queue and reset active.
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

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.RSAUtils;
import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class UploadSpeedTester {
    /**
     * Last instant speed: bits sent since the previous report, times 1000, over the nanoseconds
     * since then, which gives megabits per second.
     */
    private float instantSpeed;
    /**
     * Average speed in the same unit, over all bytes sent since the data part started.
     */
    private float averageSpeed;
    private Context context;
    private String url;                                 //地址
    /**
     * Compared against elapsed nanoseconds in the upload loops, so all three intervals are in
     * nanoseconds.
     */
    private Double maxDuration;                         //最大测速时间
    private Double reportInterval;                      //报告间隔时间
    private Double sampleInterval;                      //采样间隔时间
    private boolean active = false;                     //是否激活
    /**
     * Volatile because stop and the total timeout clear it from other threads while the worker
     * loops on it.
     */
    private volatile boolean running = false;
    /**
     * Every callback is posted here, so it runs on the main thread. notifyFinish and notifyError
     * clear this queue, which drops pending progress posts and the total timeout set in start.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by uploadRandomArray after its first progress report. It decides whether a timeout
     * counts as a finish or an error. start sets it back to false.
     */
    private Boolean hasReported = false;

    /**
     * Chosen at construction. start dispatches on it, and a value matching neither branch starts
     * no upload, leaving only the total timeout to end the test.
     */
    private Enum<NetTestConfig.StorageType> storageMode;    //数据采用存储方式 内存还是文件

    private int connectTimeout;     //连接超时时间
    private int readTimeout;        //读取超时时间
    private int chunkSize;          //数据块大小

    /**
     * Written by the network callback's thread and polled by the worker, hence volatile. Each
     * bindWifiNetwork call resets it to null.
     */
    private volatile Network wifiNetwork;

    /**
     * Both are set by bindWifiNetwork and used by unbindWifiNetwork, which each upload calls in
     * its finally block.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;

    /**
     * 通知结果
     * @param callback
     * @param uploadSpeed
     */
    private void notifyProgress(final NetTestCallback callback, final SpeedResult uploadSpeed){
        // Posting moves the call to the main thread, and active is read when the runnable runs, so
        // progress queued before a stop is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //只有仍处于激活状态时才回调
                if(active && callback != null){
                    callback.onResult(uploadSpeed);
                }
            }
        });
    }

    /**
     * 通知错误
     * @param callback
     * @param errorMsg
     */
    private void notifyError(final NetTestCallback callback, final String errorMsg){
        // Clearing the queue first makes the error the last callback. Clearing active on the main
        // thread is what lets start run again.
        handler.removeCallbacksAndMessages(null);
        // The active check also drops a second finish or error once the first has run, as when
        // both the total timeout and the worker end the test.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(active && callback != null){
                    callback.onError(errorMsg);
                }
                active = false;
            }
        });
    }

    /**
     * 通知开始
     * @param callback
     */
    private void notifyStart(final NetTestCallback callback){
        // Posted before any network work, so onStart runs even when the connection then fails.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(active && callback != null){
                    callback.onStart();
                }
            }
        });
    }

    /**
     * 通知结束
     * @param callback
     */
    private void notifyFinish(final NetTestCallback callback){
        // Same ordering as notifyError: the finish is the last callback, and only after it runs
        // can start run again.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(active && callback != null){
                    callback.onFinish();
                }
                active = false;
            }
        });
    }

    /**
     * 上传随机数组数据
     * @param callback 回调
     */
    private void uploadRandomArray(final NetTestCallback callback) {
        // Runs on the worker thread started by start. The speed figures rely on duration being in
        // nanoseconds.
        notifyStart(callback);          //通知开始
        RandomHolder randomHolder = new RandomHolder();
        long uploadedBytes = 0;
        long lastReport = 0;
        float lastReportBits = 0;
        long duration = 0;
        TimeoutOutputStream os = null;
        // A fresh random UUID per run serves as the multipart boundary, written in the
        // Content-Type header and between parts.
        String BOUNDARY = UUID.randomUUID().toString();

        try {
            //根据地址 创建 连接
            URL requestUrl = new URL(url);
            HttpURLConnection httpConn;
            // Network.openConnection and the network callback need API 21, so older devices always
            // use the default route.
            if (Build.VERSION.SDK_INT >= 21) {
                bindWifiNetwork();  //系统版本21及以上 绑定wifi网络
                //等待2秒 如果存在WIFI的Network 可以获取到了

                long time = System.currentTimeMillis();
                // Polls every 200 ms for up to 2000 ms, about ten tries, and leaves early once a
                // Wi-Fi network arrives or the test is stopped.
                while (running && System.currentTimeMillis() - time < 2000 && wifiNetwork == null) {
                    SystemClock.sleep(200);
                }

                // With no Wi-Fi network found in time, the request falls back to the default
                // network.
                if (wifiNetwork != null) {
                    httpConn = (HttpURLConnection) wifiNetwork.openConnection(requestUrl);
                    Lg.i("wf_NetUploadSpeedTest uploadRandomArray bindWifiNetwork: " + wifiNetwork);
                } else {
                    httpConn = (HttpURLConnection) requestUrl.openConnection();
                    Lg.i("wf_NetUploadSpeedTest uploadRandomArray bindWifiNetwork failed, use default");
                }
            } else {
                httpConn = (HttpURLConnection) requestUrl.openConnection();//系统版本小于21 还是默认的连接
            }

            //设置超时时间
            httpConn.setConnectTimeout(connectTimeout);
            // readTimeout is reused below as the write deadline for the TimeoutOutputStream and,
            // plus 5000 ms, as the total timeout in start.
            httpConn.setReadTimeout(readTimeout);

            httpConn.setRequestMethod("POST");//设置请求方式
            httpConn.setUseCaches(false);                    // Don't use a Cached Copy
            httpConn.setDefaultUseCaches(false);
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(false);      // Don't follow redirects

            //设置输入 输出流可用
            httpConn.setDoInput(true);
            // Needed for a request body. The upload streams in chunks of chunkSize bytes, so no
            // content length is required.
            httpConn.setDoOutput(true);

            //设置块数据时 一块的大小
            httpConn.setChunkedStreamingMode(chunkSize);

            // 设置http head参数
            httpConn.setRequestProperty("accept", "*/*");
            httpConn.setRequestProperty("Charset", "utf-8");
            httpConn.setRequestProperty("connection", "keep-alive");
            // Declares the same random boundary that separates the parts written below.
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            httpConn.setRequestProperty("actionid", String.valueOf(0));
            httpConn.setRequestProperty("processid", String.valueOf(0));
            httpConn.setRequestProperty("channel", Environment.getChannel());
            httpConn.setRequestProperty("deviceType", Environment.getDeviceType());
            httpConn.setRequestProperty("product", Environment.getProduct());
            httpConn.setRequestProperty("version", Environment.getVersionName());
            // 计算签名
            String timestamp = String.valueOf(System.currentTimeMillis());
            String nonce = RSAUtils.nonce(8);
            // The signature covers device type, product, nonce and timestamp. The last three
            // travel as form fields and the first two as headers.
            String signature = ILibSecureContract.Factory.getSingleInstance().getSignature(
                    ILibSecureContract.SingleKeyType.APP_NEW,
                    new String[]{Environment.getDeviceType(), Environment.getProduct(), nonce, timestamp}
            );

            // A HashMap gives no fixed order, so the three text parts may be written in any order.
            Map<String, String> textParams = new HashMap<String, String>();
            textParams.put("timestamp", timestamp);
            textParams.put("nonce", nonce);
            textParams.put("signature", signature);

            //创建os流 用以写入数据
            os = new TimeoutOutputStream(httpConn.getOutputStream(),readTimeout);

            // The stream was created on this worker thread, so its watchdog interrupts this thread
            // if the stream is still open readTimeout ms after it was opened.
            StringBuffer strBuf = new StringBuffer();
            Iterator iter = textParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String inputName = (String) entry.getKey();
                String inputValue = (String) entry.getValue();
                // Each text part is a boundary line, then headers, a blank line, the value and
                // CRLF.
                strBuf.append("--").append(BOUNDARY).append("\r\n");
                strBuf.append("Content-Disposition: form-data; name=\"" + inputName + "\"\r\n");
                strBuf.append("Content-Type: text/plain; charset=" + "utf-8" + "\r\n");
                strBuf.append("Content-Transfer-Encoding: 8bit" + "\r\n");
                strBuf.append("\r\n");
                strBuf.append(inputValue);
                strBuf.append("\r\n");
            }

            // Opens the data part without closing it; the random chunks that follow form its body.
            strBuf.append("--").append(BOUNDARY).append("\r\n");
            strBuf.append("Content-Disposition: form-data; name=\"file\"; " + "filename=\"uploadTest\"" + "\r\n");
            strBuf.append("Content-Type: application/octet-stream; charset=" + "utf-8" + "\r\n");
            strBuf.append("\r\n");

            // The headers are written before startTime is taken, so they are not counted in the
            // speed.
            os.write(strBuf.toString().getBytes());

            long startTime = System.nanoTime();     //起始时间
            //随机生成数据
            Random rand = new Random();
            // One random chunk is filled once and sent again on every pass, so generating data
            // costs nothing inside the timed loop.
            byte[] chunk = new byte[chunkSize];     //数据块
            rand.nextBytes(chunk);
            Lg.i("wf_NetUploadSpeedTest uploadRandomArray downloadRunning " + running);


            // Each pass writes one chunk and then updates the counters. stop or the total timeout
            // clears running, and the loop sees it before the next chunk.
            while (running) {
                //开始写入随机数据
                os.write(chunk);
                //已用时间
                duration = System.nanoTime() - startTime;
                os.flush();
                //已上传字节数量
                uploadedBytes += chunkSize;

                //判断是否达到采样的规定时间了
                if (duration >= sampleInterval) {
                    // 8L makes the product a long before it becomes a float; for example, 100
                    // chunks of 4096 bytes give 3,276,800 bits.
                    float totalBits = 8L * uploadedBytes;
                    //判断是否达到间隔上报的时间
                    if (duration - lastReport > reportInterval) {
                        // Worked example: 3,276,800 new bits over 500,000,000 ns gives 3,276,800
                        // times 1000 / 500,000,000, about 6.55 megabits per second.
                        instantSpeed = (totalBits - lastReportBits) * 1000.0f / (duration - lastReport);
                        // Same formula over the whole run since startTime, so it smooths the
                        // instant figure.
                        averageSpeed = totalBits * 1000.0f / duration;
                        SpeedResult progressReport = new SpeedResult(instantSpeed, averageSpeed);
                        notifyProgress(callback, progressReport);
                        // From here on, a later write timeout counts as a normal finish rather
                        // than an error.
                        hasReported = true;
                        lastReport = duration;
                        lastReportBits = totalBits;
                    }

                    // Limits are checked only after sampleInterval has passed. 1024 * 1024 * 40 is
                    // 41,943,040 bytes, or 10,240 chunks of 4096 bytes.
                    if (duration >= maxDuration || uploadedBytes >= 1024 * 1024 * 40) {
                        break;
                    }
                }
            }
            // CRLF ends the data part, and the boundary with two trailing dashes closes the
            // multipart body.
            os.write("\r\n".getBytes());
            byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();//定义最后数据分隔线
            os.write(end_data);
            os.flush();

            notifyFinish(callback);
            Lg.i("wf_NetUploadSpeedTest uploadRandomArray final time when end:" + duration / 1000000000);

        } catch (SocketTimeoutException ste) {
            // A SocketTimeoutException can come from the connection or from the
            // TimeoutOutputStream deadline. After at least one report, the partial result stands
            // as a finish.
            if (hasReported) {
                notifyFinish(callback);
            } else {
                notifyError(callback, ste.toString());
            }
        } catch (IOException ioe) {

            // Other I/O failures, including a malformed url, always end in an error.
            notifyError(callback, ioe.toString());

            Lg.i("wf_NetUploadSpeedTest uploadRandomArray exception  " + ioe.getMessage());

        } finally {
            // os stays null if the failure came before the stream opened. Closing it also
            // interrupts its watchdog thread.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Lg.i("wf_NetUploadSpeedTest uploadRandomArray close net OutputStream exception: " + e.getMessage());
                }
            }

            // Runs on both success and failure so the Wi-Fi callback registered for this run is
            // removed.
            if (Build.VERSION.SDK_INT >= 21) {
                unbindWifiNetwork();
            }
            Lg.i("wf_NetUploadSpeedTest uploadRandomArray complete");
        }
    }

    /**
     * 绑定WIFI网络
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bindWifiNetwork() {
        // Cleared first so the worker's poll waits for this registration rather than an earlier
        // run's network.
        wifiNetwork = null;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only networks with Wi-Fi transport and internet capability match the request.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Runs on a system thread, and the worker's poll picks the value up through the
                // volatile field. onLost leaves it as is.
                wifiNetwork = network;
            }

            @Override
            public void onLost(Network network) {
            }
        };
        // registerNetworkCallback only listens and does not ask the system to bring Wi-Fi up. If
        // none matches, the poll times out and the default route is used.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * 解绑WIFI网络
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unbindWifiNetwork() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // Any exception is caught and logged, so cleanup never overrides the result
                // already posted.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Lg.w("wf_NetUploadSpeedTest unregister network callback exception.", e);
            }
        }
    }

    /**
     * 用文件的方式来测上传速度
     * @param callback
     */
    private void uploadFile(final NetTestCallback callback) {
        // Same flow as uploadRandomArray, but the data part comes from the bundled asset test.apk,
        // read chunk by chunk. The body is wrapped in a plain DataOutputStream with no write
        // deadline.
        notifyStart(callback);

        InputStream is = null;
        long uploadedBytes = 0;
        long lastReport = 0;
        float lastReportBits = 0;
        long duration = 0;
        // Reused for each read; only the first count bytes of a read are sent.
        byte[] chunk = new byte[chunkSize];
        DataOutputStream dos = null;
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   		// 内容类型
        String CHARSET = "utf-8";
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection httpConn;
            if (Build.VERSION.SDK_INT >= 21) {
                bindWifiNetwork();  //系统版本21及以上 绑定wifi网络
                long time = System.currentTimeMillis();
                while (running && System.currentTimeMillis() - time < 2000 && wifiNetwork == null) {
                    SystemClock.sleep(200);
                }
                if (wifiNetwork != null) {
                    httpConn = (HttpURLConnection) wifiNetwork.openConnection(requestUrl);
                    Lg.i("wf_NetUploadSpeedTest uploadFile bindWifiNetwork: " + wifiNetwork);
                } else {
                    httpConn = (HttpURLConnection) requestUrl.openConnection();
                    Lg.i("wf_NetUploadSpeedTest uploadFile bindWifiNetwork failed, use default");
                }
            } else {
                httpConn = (HttpURLConnection) requestUrl.openConnection();
            }
            // 设置连接超时
            httpConn.setConnectTimeout(connectTimeout);
            // 设置读取超时
            httpConn.setReadTimeout(readTimeout);
            // 设置请求方式为POST
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);                    // Don't use a Cached Copy
            httpConn.setDefaultUseCaches(false);
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(false);      // Don't follow redirects

            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            // 设置http head参数
            httpConn.setRequestProperty("accept", "*/*");
            httpConn.setRequestProperty("Charset", CHARSET);
            httpConn.setRequestProperty("connection", "keep-alive");
            httpConn.setRequestProperty("Content-Type",	CONTENT_TYPE + ";boundary=" + BOUNDARY);

            is = context.getAssets().open("test.apk");
            // The request's chunk size and each asset read use the same chunkSize.
            httpConn.setChunkedStreamingMode(chunkSize);
            httpConn.setRequestProperty("actionid", String.valueOf(0));
            httpConn.setRequestProperty("processid", String.valueOf(0));
            httpConn.setRequestProperty("channel", Environment.getChannel());
            httpConn.setRequestProperty("deviceType", Environment.getDeviceType());
            httpConn.setRequestProperty("product", Environment.getProduct());
            httpConn.setRequestProperty("version", Environment.getVersionName());
            // 计算签名
            String timestamp = String.valueOf(System.currentTimeMillis());
            String nonce = RSAUtils.nonce(8);
            String signature = ILibSecureContract.Factory.getSingleInstance().getSignature(
                    ILibSecureContract.SingleKeyType.APP_NEW,
                    new String[]{Environment.getDeviceType(), Environment.getProduct(), nonce, timestamp}
            );
            Map<String, String> textParams = new HashMap<String, String>();
            textParams.put("timestamp", timestamp);
            textParams.put("nonce", nonce);
            textParams.put("signature", signature);
            dos = new DataOutputStream(httpConn.getOutputStream());

            StringBuffer strBuf = new StringBuffer();
            Iterator iter = textParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String inputName = (String) entry.getKey();
                String inputValue = (String) entry.getValue();
                strBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
                strBuf.append("Content-Disposition: form-data; name=\"" + inputName + "\"" + LINE_END);
                strBuf.append("Content-Type: text/plain; charset=" + CHARSET + LINE_END);
                strBuf.append("Content-Transfer-Encoding: 8bit" + LINE_END);
                strBuf.append(LINE_END);
                strBuf.append(inputValue);
                strBuf.append(LINE_END);
            }
            strBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
            // Unlike the random path, the data part is named img here.
            strBuf.append("Content-Disposition: form-data; name=\"img\"; " + "filename=\"uploadTest\""+LINE_END);
            strBuf.append("Content-Type: "+ "application/octet-stream" + "; charset="+ CHARSET + LINE_END);
            strBuf.append(LINE_END);

            dos.write(strBuf.toString().getBytes());

            int count = 0;
            long startTime = System.nanoTime();
            Lg.i("wf_NetUploadSpeedTest uploadFile downloadRunning "+running);
            // Ends at the end of the asset, on stop, on the total timeout, or at maxDuration.
            // There is no 40 MiB cap in this path.
            while(running) {
                //循环读取
                count = is.read(chunk);
                // read returns -1 at the end of the asset, so a short file ends the test early
                // with a finish.
                if(count == -1){
                    break;
                }

                //写入数据
                duration = System.nanoTime() - startTime;
                Lg.i("wf_NetUploadSpeedTest star");
                dos.write(chunk,0,count);
                Lg.i("wf_NetUploadSpeedTest end");
                // Counts the bytes actually read, which can be fewer than chunkSize on the last
                // read.
                uploadedBytes += count;       //数据量

                if(duration >= sampleInterval){
                    float totalBits = 8L * uploadedBytes;
                    // This path never sets hasReported, so the total timeout in start reports an
                    // error here even after progress was posted.
                    if(duration - lastReport > reportInterval){
                        instantSpeed = (totalBits - lastReportBits) * 1000.0f / (duration - lastReport);
                        averageSpeed = totalBits * 1000.0f / duration;
                        SpeedResult progressReport = new SpeedResult(instantSpeed, averageSpeed);
                        notifyProgress(callback,progressReport);

                        lastReport = duration;
                        lastReportBits = totalBits;
                    }
                    if(duration >= maxDuration){
                        break;
                    }
                }
            }
            dos.write(LINE_END.getBytes());
            // Same closing boundary as the random path, built from PREFIX and LINE_END.
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            notifyFinish(callback);
            Lg.i("wf_NetUploadSpeedTest uploadFile final time when end:" + duration / 1000000000);

        } catch (Exception e) {
            // Every exception, timeouts included, ends in an error in this path.
            notifyError(callback, e.toString());
            Lg.i("wf_NetUploadSpeedTest uploadFile exception");
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Lg.i("wf_NetUploadSpeedTest uploadFile close dos stream exception: " + e.getMessage());
                }
            }
            // The asset stream is closed separately because it may be open even when dos is null.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Lg.i("wf_NetUploadSpeedTest uploadFile is stream exception: " + e.getMessage());
                }
            }

            if (Build.VERSION.SDK_INT >= 21) {
                unbindWifiNetwork();
            }
            Lg.i("wf_NetUploadSpeedTest uploadFile complete");
        }
    }

    /**
     * 停止测试
     */
    public void stop(){
        // The worker leaves its loop at the next check; clearing active drops its finish or error
        // post. The total timeout is cancelled.
        running = false;
        active = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 开始测试
     * @param callback  回调函数
     */
    public void start(final NetTestCallback callback){
        // active is cleared by the finish or error runnables or by stop(), so a second call before
        // then is ignored.
        if(active){
            return;
        }
        active = true;
        // Reset per run so that a report from an earlier test cannot turn this run's timeout into
        // a finish.
        hasReported = false;
        // Set before the worker starts so that its loop sees true on entry.
        running = true;

        // The upload runs on a new plain thread each call, and this method returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (storageMode == NetTestConfig.StorageType.RAM_STORAGE) {
                    uploadRandomArray(callback);
                } else if (storageMode == NetTestConfig.StorageType.FILE_STORAGE) {
                    uploadFile(callback);
                }
            }
        }).start();

        // Hard limit of readTimeout + 5000 ms, 25,000 ms by default, after which the worker is
        // stopped and the test finishes if it has reported and fails otherwise.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Lg.d("wf_NetUploadSpeedTest total time out");
                // Clearing running makes the worker leave its loop at the next check and close its
                // streams.
                running = false;
                if (hasReported) {
                    notifyFinish(callback);
                } else {
                    notifyError(callback, "total time out");
                }
            }
        }, readTimeout + 5 * 1000);
    }


    /**
     * Defaults are in-memory random data, the configured upload URL, 20,000 ms connect and read
     * timeouts, 4096-byte chunks, and intervals from NetTestConfig.
     */
    public UploadSpeedTester(Context context){
        this.context = context;
        this.storageMode = NetTestConfig.StorageType.RAM_STORAGE;

        this.url = ApiUrls.getUploadSpeedUrl();

        this.connectTimeout = 20000;
        this.readTimeout = 20000;
        // 4 * 1024 = 4096 bytes per write and per HTTP chunk.
        this.chunkSize = 4*1024;
        // The NetTestConfig values are in nanoseconds, matching the System.nanoTime differences in
        // the loops.
        this.maxDuration = NetTestConfig.maxDurationNanos;
        this.reportInterval = NetTestConfig.reportIntervalNanos;
        this.sampleInterval = NetTestConfig.sampleIntervalNanos;
    }

}
