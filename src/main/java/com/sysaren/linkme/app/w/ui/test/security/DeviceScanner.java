/*
 * Finds the devices on the current Wi‑Fi subnet and reports them to a listener on the main thread.
 * start() runs discoverDevices on an RxJava io thread. That method takes the first three octets of
 * the device's own IPv4 address, sends an empty UDP datagram to hosts .2 to .254, waits 1.5 s,
 * then reads /proc/net/arp for entries under that prefix. The local device goes first in the list,
 * followed by the ARP entries. The list passes through notifyResultDelayed, which fires onStop at
 * once and onResult after 300 or 100 ms. The subscription and running fields are shared by all of
 * these paths, and start() and stop() both cancel the pending subscription before changing
 * running.
 */
package com.sysaren.linkme.app.w.ui.test.security;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.w.ui.test.entity.OnlineDeviceInfo;
import com.sysaren.linkme.immutable.log.Lg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceScanner {

    /**
     * Passed to WifiBridge and WifiUtils when the own IP address is read.
     */
    private Context context;
    /**
     * May be null; every notify path checks it before calling.
     */
    private ScanListener listener;
    /**
     * One slot for both the discovery subscription from start() and the delayed-result
     * subscription, so starting the delay replaces the discovery handle, which has already emitted
     * by then.
     */
    private Subscription subscription;
    /**
     * True from start() until the delayed result is delivered or stop() runs; the delayed callback
     * checks it, so a stop in between suppresses onResult.
     */
    private boolean running;

    public DeviceScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Treats the int as little-endian, with the low byte as the first octet; for example
     * 0x0101A8C0 gives 192.168.1.1. The final & 255 removes the sign bits that >> 24 keeps.
     */
    private String intToIp(int i) {
        return (i & 255) + "." + ((i >> 8) & 255) + "." + ((i >> 16) & 255) + "." + (i >> 24 & 255);
    }

    // Reads complete ARP entries for the given subnet prefix, skipping .1, .255 and empty hardware addresses
    private static Map<String, String> readArpTable(String ipPrefix) {
        BufferedReader bufferedReader = null;
        if (ipPrefix != null) {
            Map<String, String> arpTable = new HashMap<>();
            Pattern pattern = Pattern.compile(String.format("^(%s\\d{1,3})\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", new Object[]{ipPrefix.replace(".", "\\.")}));
            try {
                // The file's header line does not start with the prefix, so the pattern skips it.
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        String ipAddr = matcher.group(1);
                        String hwAddr = matcher.group(2);
                        if (ipAddr != null && ipAddr.length() > 0 && hwAddr != null && hwAddr.length() > 0 && !ipAddr.endsWith(".1") && !ipAddr.endsWith(".255") && !"00:00:00:00:00:00".equals(hwAddr)) {
                            arpTable.put(ipAddr, hwAddr);
                        }
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // May be empty if no line matched; discoverDevices still treats an empty map as
                // success.
                return arpTable;
            } catch (IOException e) {
                e.printStackTrace();
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                // A read failure returns null, which makes discoverDevices return null and the
                // listener receive onResult(null).
                return null;
            } catch (Throwable th) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                throw th;
            }
        } else {
            if (null != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null prefix gives null, the same as a read failure.
            return null;
        }
    }

    /**
     * onStop fires immediately. The result follows after the delay, only if neither stop() nor
     * start() has run in between. An empty list is delivered as null.
     */
    private void notifyResultDelayed(int delay, final List<OnlineDeviceInfo> devices) {
        // At this point the stored subscription is the finished discovery one, or an earlier delay
        // that is now replaced.
        cancelDelayed();
        // onStop fires before the delay, while running is still true, so the later onResult is
        // still allowed.
        notifyStop();

        // delay runs on RxJava's computation scheduler; observeOn then moves the callback to the
        // main thread.
        subscription = Observable.just("").delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            public void call(String tips) {
                if (running) {
                    running = false;
                    if (listener != null) {
                        if (devices != null && devices.size() > 0) {
                            listener.onResult(devices);
                        } else {
                            listener.onResult(null);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            public void call(Throwable error) {
                // Errors are only logged, so the listener gets no result on this path.
                Lg.w("WifiOnlineDeviceHelper ",error);
            }
        });
    }

    /**
     * Runs cat on the wlan0 sysfs address file and keeps the first line, trimmed. It is static and
     * uses no instance state. An empty or unread result falls back to the all-zero address;
     * otherwise the result is upper-cased.
     */
    public static String readWifiMac() {
        LineNumberReader lineReader = null;
        InputStreamReader processReader = null;
        String line = "";
        String macAddress = null;
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            processReader = new InputStreamReader(process.getInputStream());
            lineReader = new LineNumberReader(processReader);
            // Stops at the first non-null line, so only one line is read.
            while (line != null) {
                line = lineReader.readLine();
                if (line != null) {
                    macAddress = line.trim();
                    break;
                }
            }
            if (processReader != null) {
                try {
                    processReader.close();
                } catch (IOException ignored) {
                }
            }
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (IOException ignored) {
                }
            }
            // The process is destroyed only on the normal path, after both readers are closed.
            process.destroy();
        } catch (IOException e) {
            if (processReader != null) {
                try {
                    processReader.close();
                } catch (IOException ignored) {
                }
            }
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Throwable th) {
            if (processReader != null) {
                try {
                    processReader.close();
                } catch (IOException ignored) {
                }
            }
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
        if (TextUtils.isEmpty(macAddress)) {
            return "00:00:00:00:00:00";
        }
        return macAddress.toUpperCase();
    }

    /**
     * Returns null when there is no Wi‑Fi IP or the ARP table can't be read. Otherwise the list
     * always holds at least the local device, so a returned list is never empty.
     */
    private List<OnlineDeviceInfo> discoverDevices() {
        List<OnlineDeviceInfo> ret = null;

        Lg.d("WifiOnlineDeviceHelper network discovery begin.");
        List<OnlineDeviceInfo> devices = new ArrayList<>();
        String selfIp = getSelfIp();
        if (selfIp != null && selfIp.length() > 0) {
            String splitor = ".";
            String selfMac = readWifiMac();
            Lg.d("WifiOnlineDeviceHelper self ip:" + selfIp + ", MacAddress:" + selfMac);

            OnlineDeviceInfo selfDevice = new OnlineDeviceInfo();
            selfDevice.setIp(selfIp);
            selfDevice.setMacIp(selfMac);
            selfDevice.setLocal(true);
            // Index 0 keeps the local device first, ahead of the ARP entries.
            devices.add(0, selfDevice);

            Lg.d("WifiOnlineDeviceHelper datagram packet begin.");
            String subnetPrefix = selfIp.substring(0, selfIp.lastIndexOf(splitor));
            // Send an empty datagram to every host of the subnet so the ARP table gets filled
            DatagramSocket datagramSocket = null;
            try {
                datagramSocket = new DatagramSocket();
                // A single packet with no payload and port 0 is reused; only its address changes
                // in the loop.
                DatagramPacket datagramPacket = new DatagramPacket(new byte[0], 0, 0);
                // Covers hosts .2 to .254, leaving out .0, .1 and .255; the device's own address
                // is probed too.
                for (int i = 2; i < 255; i++) {
                    String hostAddr = subnetPrefix + "." + String.valueOf(i);
                    datagramPacket.setAddress(InetAddress.getByName(hostAddr));
                    datagramSocket.send(datagramPacket);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
            Lg.d("WifiOnlineDeviceHelper datagram packet end.");

            try {
                // Gives replies time to reach the ARP table before it is read; this blocks the io
                // thread for 1.5 s.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Lg.d("WifiOnlineDeviceHelper arp parse begin.");
            Map<String, String> arpDeviceMap = readArpTable(subnetPrefix + splitor);
            if (arpDeviceMap != null) {
                // Counts the local device as well as the ARP entries, and is only logged.
                int deviceCount = arpDeviceMap.size() + 1;
                for (Map.Entry<String, String> entry : arpDeviceMap.entrySet()) {
                    if (entry != null) {
                        OnlineDeviceInfo device = new OnlineDeviceInfo();
                        device.setIp(entry.getKey());
                        device.setMacIp(entry.getValue());
                        devices.add(device);
                    }
                }
                Lg.d("WifiOnlineDeviceHelper find device count:" + deviceCount);
                // ret is set only here, so a failed ARP read leaves it null even though the local
                // device was found.
                ret = devices;
            } else {
                Lg.d("WifiOnlineDeviceHelper arp parse end.");
            }
        }

        return ret;
    }

    /**
     * Returns null when Wi‑Fi is off or WifiUtils finds no valid connection; discoverDevices then
     * returns null.
     */
    private String getSelfIp() {
        if (WifiBridge.isWifiEnabled(context)) {
            WifiInfo wifiInfo = WifiUtils.getValidConnectionInfo(context);
            if (wifiInfo != null) {
                return intToIp(wifiInfo.getIpAddress());
            }
        }
        return null;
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
     * Calls cancelDelayed first, so a scan that is already running or waiting is dropped before
     * running is set and onStart fires.
     */
    public void start() {
        cancelDelayed();
        running = true;
        notifyStart();

        subscription = Observable.create(new Observable.OnSubscribe<List<OnlineDeviceInfo>>() {
            public void call(Subscriber<? super List<OnlineDeviceInfo>> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    List<OnlineDeviceInfo> devices = discoverDevices();
                    if (devices != null && devices.size() > 0) {
                        subscriber.onNext(devices);
                        subscriber.onCompleted();
                    } else {
                        // Both an empty list and a null list become onNext(null), so onNext always
                        // runs once.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<OnlineDeviceInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    // An exception thrown by discoverDevices ends up here and is ignored, so no
                    // listener callback follows.
                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(List<OnlineDeviceInfo> devices) {
                        if (devices != null && devices.size() > 0) {
                            // A found list is delivered after 300 ms; an empty result is delivered
                            // after 100 ms, as null.
                            notifyResultDelayed(300, devices);
                        } else {
                            notifyResultDelayed(100, null);
                        }
                    }
                });
    }

    /**
     * Cancels either the discovery or the pending delay, then clears running so a delayed callback
     * that still fires does nothing. onStop fires even if no scan was running.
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
     * onStart comes from start(); onStop comes from stop() or just before a delayed result;
     * onResult receives null when nothing was found.
     */
    public interface ScanListener {
        void onStart();

        void onResult(List<OnlineDeviceInfo> devices);

        void onStop();
    }
}
