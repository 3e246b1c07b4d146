/*
 * Measures round-trip latency to a fixed host on a background thread and reports it through a
 * NetTestCallback on the main thread. start first runs the system ping command and takes the
 * min/avg/max/mdev figures from its summary line. If that path throws, it times
 * InetAddress.isReachable probes and computes the same statistics itself. The shared running flag
 * blocks a second start, ends the read and probe loops, and gates every posted callback.
 * notifyFinish and notifyError clear it on the main thread so a later start can proceed.
 */
package com.sysaren.linkme.app.network.test;

import android.os.Handler;
import android.os.Looper;

import com.sysaren.linkme.immutable.log.Lg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetDelayTest {

    /**
     * Kept as a field so stop can destroy the child from another thread while runPing blocks
     * reading its output.
     */
    private Process process;
    private boolean running = false;
    private NetDelayData result;
    private Handler handler = new Handler(Looper.getMainLooper());

    private String pingHost = "www.baidu.com";
    /**
     * Used as ping -c and -w, the echo count and overall deadline in seconds; runJavaReachable
     * also splits the deadline across its probes.
     */
    private int pingCount = 5;
    private int pingTimeout = 20;

    /**
     * Population deviation, dividing by n rather than n-1; yields 0 when every value equals the
     * average.
     */
    private double standardDeviation(ArrayList<Double> values, double average) {
        double total = 0.0D;
        for (Double d : values) {
            total += (d - average) * (d - average);
        }

        double variance;
        double std = 0;
        if (total > 0.0D) {
            variance = total / values.size();
            std = Math.sqrt(variance);
        }

        return std;
    }

    /**
     * Returns null for an empty list. Example: 10, 20, 30 ms give min 10, max 30, avg 20 and dev
     * sqrt(200/3) ≈ 8.16.
     */
    private NetDelayData computeStats(ArrayList<Double> values) {
        NetDelayData data = null;

        if (values.size() == 0) {
            return data;
        }

        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        double total = 0;
        double avg;
        double dev;

        for (double value : values) {
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
            total += value;
        }

        avg = total / values.size();
        dev = standardDeviation(values, avg);
        data = new NetDelayData(min, avg, max, dev);

        return data;
    }

    /**
     * Runs on the main looper only while running is true, so callbacks posted after stop, finish
     * or error are dropped.
     */
    private void notifyResult(final NetTestCallback callback, final NetDelayData data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running && callback != null) {
                    callback.onResult(data);
                }
            }
        });
    }

    /**
     * Clearing running after delivery ends the test and lets start run again.
     */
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

    private void destroyProcess(Process process) {
        try {
            if (process != null) {
                process.destroy();
            }
        } catch (Exception e) {
            Lg.i("wf_NetDelayTest unable to kill ping process" + e.getMessage());
        }
    }

    /**
     * A line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" yields the four number
     * strings; any other line yields null.
     */
    private String[] parsePingOutput(String str) {
        Pattern pattern = Pattern.compile("min/avg/max/mdev = ([0-9]+(\\.[0-9]+)?+/+[0-9]+(\\.[0-9]+)?+/+[0-9]+(\\.[0-9]+)?+/+[0-9]+(\\.[0-9]+)?)");
        Matcher matcher = pattern.matcher(str);
        String infos;

        try {
            if (matcher.find()) {
                infos = matcher.group(1);
                if (infos != null) {
                    return infos.split("/");
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Keeps the figures from the last summary line seen and returns null if none appeared.
     * Exceptions from exec or reading propagate so start can fall back.
     */
    private NetDelayData runPing() throws Exception {
        NetDelayData data = null;
        BufferedReader reader = null;

        try {
            String cmd = "ping -c " + pingCount + " -w " + pingTimeout + " " + pingHost;
            Lg.i("wf_NetDelayTest execute cmd ping: " + cmd);
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while (running) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else {
                    String[] infos = parsePingOutput(line);
                    if (infos != null) {
                        double min = Double.parseDouble(infos[0]);
                        double avg = Double.parseDouble(infos[1]);
                        double max = Double.parseDouble(infos[2]);
                        double dev = Double.parseDouble(infos[3]);
                        data = new NetDelayData(min, avg, max, dev);
                    }
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }

            destroyProcess(process);
        }

        return data;
    }

    /**
     * Each probe times the name lookup together with isReachable, and failed probes are left out.
     * With count 5 and deadline 20 each probe gets 1000*20/5 = 4000 ms.
     */
    private NetDelayData runJavaReachable() throws UnknownHostException, IOException {
        int probeTimeout;
        ArrayList<Double> values = new ArrayList<Double>();

        Lg.i("wf_NetDelayTest execute java reachable");
        probeTimeout = (int) (1000.0D * pingTimeout / pingCount);

        for (int i = 0; i < pingCount; i++) {
            if (!running) {
                break;
            }

            long begin = System.currentTimeMillis();
            InetAddress ip = InetAddress.getByName(pingHost);
            boolean reachable = ip.isReachable(probeTimeout);
            long end = System.currentTimeMillis();
            long ping = end - begin;

            if (reachable) {
                values.add((double) ping);
            }
        }

        return computeStats(values);
    }

    /**
     * Runnables posted after this still run but find running false and skip the callback.
     */
    public void stop() {
        running = false;
        destroyProcess(process);
        handler.removeCallbacksAndMessages(null);
    }

    public void start(final NetTestCallback callback) {
        if (running) {
            return;
        }

        running = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyStart(callback);

                try {
                    try {
                        Lg.i("wf_NetDelayTest running ping command");
                        // A null result (no summary line) is reported as an error without the
                        // fallback; only an exception reaches the reachable path.
                        NetDelayData data = runPing();
                        if (data != null) {
                            Lg.i("wf_NetDelayTest cmd ping success " + data.toString());
                            result = data;
                            // Posted before finish, so onResult is delivered ahead of onFinish.
                            notifyResult(callback, data);
                            notifyFinish(callback);
                        } else {
                            notifyError(callback, "no error message by command");
                        }
                    } catch (Exception e1) {
                        Lg.i("wf_NetDelayTest running java reachable");
                        NetDelayData data = runJavaReachable();
                        if (data != null) {
                            Lg.i("wf_NetDelayTest java reachable success " + data.toString());
                            result = data;
                            notifyResult(callback, data);
                            notifyFinish(callback);
                        } else {
                            notifyError(callback, "no error message by reachable");
                        }
                    }
                } catch (Exception e) {
                    Lg.i("wf_NetDelayTest running java reachable failed");
                    notifyError(callback, e.getMessage());
                }
            }
        }).start();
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
}
