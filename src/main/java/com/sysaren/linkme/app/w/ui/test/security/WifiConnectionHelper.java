/*
 * Gathers details of the current Wi‑Fi connection and hands them to a listener: SSID, signal
 * percent, security name, link speed, IP, subnet mask and BSSID. start() reads WifiUtils data on
 * an io thread and builds a WifiDetailInfo, or null when there is no valid connection or DHCP
 * info. Back on the main thread, the result goes through notifyAfterDelay, which waits 1200 ms,
 * then clears running and fires onStop and onResult. The subscription and running fields are
 * shared by start(), stop() and the delayed callback, so a stop or restart during the wait
 * suppresses the result.
 */
package com.sysaren.linkme.app.w.ui.test.security;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

import com.sysaren.linkme.app.w.ui.test.entity.WifiDetailInfo;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WifiConnectionHelper {

    private Context context;
    private WifiConnectionListener listener;

    private Subscription subscription;
    /**
     * Set on the io thread at each start() and read within the same call.
     */
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;
    /**
     * Set by start(); cleared by stop() or by the delayed callback.
     */
    private boolean running;

    public WifiConnectionHelper(Context context, WifiConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Maps -100 to -55 dBm linearly onto 0 to 100%; for example, -70 gives (30 / 45) * 100 = 66.7,
     * which rounds to 67%.
     */
    private String rssiToPercent(int rssi) {
        String rssiText;
        if (rssi >= -55) {
            rssiText = "100%";
        } else if (rssi <= -100) {
            rssiText = "0%";
        } else {
            int percent = Math.round(((rssi + 100) / 45.0f) * 100.0f);
            rssiText = percent + "%";
        }
        return rssiText;
    }

    private String resolveSubnetMask(DhcpInfo dhcp) {
        // Without a DHCP netmask, derive it from the prefix length of the first non-loopback IPv4 address
        if (dhcp.netmask == 0) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface ni = en.nextElement();
                    List<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses();
                    for (InterfaceAddress ia : interfaceAddresses) {
                        InetAddress inetAddress = ia.getAddress();
                        // A host address with no colon is IPv4. The first match across all
                        // interfaces wins, not necessarily the Wi‑Fi one.
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":") <= 0) {
                            short prefix = ia.getNetworkPrefixLength();
                            return prefixToMask(prefix);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when DHCP supplies a netmask, or when no interface address matched or reading
        // the interfaces failed.
        return WifiUtils.intToIp(dhcp.netmask);
    }

    /**
     * The delayed observable is stored, so stop() and start() cancel it. The running flag is
     * cleared before onStop so the result is delivered at most once.
     */
    private void notifyAfterDelay(int delay, final WifiDetailInfo info) {
        cancelDelayed();

        subscription = Observable.just("").delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            public void call(String tips) {
                // Both stop() and a new start() clear or cancel this first, so a stale callback
                // does nothing.
                if (running) {
                    running = false;
                    notifyStop();
                    if (listener != null) {
                        if (info != null) {
                            listener.onResult(info);
                        } else {
                            listener.onResult(null);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            public void call(Throwable error) {
            }
        });
    }

    private String prefixToMask(int prefix) {
        // For prefix 24, -1 << 8 is 0xFFFFFF00.
        int mask = -1 << (32 - prefix);
        int[] nums = new int[4];

        for (int i = 0; i < nums.length; i++) {
            // Fills the array from the low byte backwards; 0xFFFFFF00 gives 255, 255, 255, 0,
            // which is joined as 255.255.255.0.
            nums[(nums.length - 1) - i] = (mask >> (8 * i)) & 255;
        }

        String netmask = "" + nums[0];
        for (int i = 1; i < nums.length; i++) {
            netmask += "." + nums[i];
        }
        return netmask;
    }

    private void cancelDelayed() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Cancels any pending scan before setting running and firing onStart.
     */
    public void start() {
        cancelDelayed();
        running = true;
        notifyStart();

        subscription = Observable.create(new Observable.OnSubscribe<WifiDetailInfo>() {
                public void call(Subscriber<? super WifiDetailInfo> subscriber) {
                    if (!subscriber.isUnsubscribed()) {
                        wifiInfo = WifiUtils.getValidConnectionInfo(context);
                        // Both infos are required; if either is null, the result is onNext(null).
                        dhcpInfo = WifiUtils.getDhcpInfoOrNull(context);
                        if (wifiInfo != null && dhcpInfo != null) {
                            WifiDetailInfo info = new WifiDetailInfo();
                            info.setSsid(WifiUtils.stripQuotes(wifiInfo.getSSID()));
                            info.setRssi(rssiToPercent(wifiInfo.getRssi()));
                            info.setPwdType(WifiUtils.getCurrentSecurityName(context));
                            info.setSpeed(wifiInfo.getLinkSpeed() + "Mbps");
                            info.setIpAddress(WifiUtils.intToIp(wifiInfo.getIpAddress()));
                            info.setMaskIp(resolveSubnetMask(dhcpInfo));
                            // The BSSID is stored upper-cased in the mac field.
                            info.setMacIpAddress(wifiInfo.getBSSID().toUpperCase());
                            subscriber.onNext(info);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }
                }
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<WifiDetailInfo>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(WifiDetailInfo info) {
                        if (null != info) {
                            // Both branches use the same 1200 ms delay.
                            notifyAfterDelay(1200, info);
                        } else {
                            notifyAfterDelay(1200, null);
                        }
                    }
                });
    }

    /**
     * Cancels the read or the pending delay and clears running; onStop fires even if nothing was
     * running.
     */
    public void stop() {
        cancelDelayed();
        running = false;
        notifyStop();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * onStart comes from start(); onStop comes from stop() or just before onResult; onResult
     * receives null when there is no usable connection.
     */
    public interface WifiConnectionListener {

        void onStart();

        void onResult(WifiDetailInfo info);

        void onStop();
    }
}
