/*
 * Wraps an output stream so that writing must end within a fixed time from construction. The
 * constructor records the deadline and the calling thread, then starts a watchdog thread that
 * sleeps until the deadline and then interrupts that thread. Each write delegates first and then
 * throws SocketTimeoutException once the deadline has passed. close marks the stream closed and
 * interrupts the watchdog.
 */
package com.sysaren.linkme.app.network.test;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * 带输出超时的OutputStream
 */
public class TimeoutOutputStream extends FilterOutputStream implements Runnable {
    // 写入截止时间(当前时间+超时时间)
    private final long deadline;

    // 超时看门狗的子线程,运行run方法,关闭流时这个线程会被中断掉
    private final Thread watchdog;

    // 创建该流的线程,到达截止时间时会被中断
    private final Thread writer;

    /**
     * 流是否已关闭
     */
    private boolean closed;

    /**
     * 构造函数
     *
     * @param outputStream
     * @param timeoutMillis 设置超时时间
     */
    public TimeoutOutputStream(OutputStream outputStream, long timeoutMillis) {
        super(outputStream);

        //当前时间+超时时间的毫秒数 设定为 deadline截止时间
        deadline = System.currentTimeMillis() + timeoutMillis;

        //获取当前线程
        writer = Thread.currentThread();

        //创建线程
        watchdog = new Thread(this);
        // Started in the constructor, so the limit covers all writes together: with timeoutMillis
        // 20000, every write must finish within 20 s of construction.
        watchdog.start();

    }

    /**
     * 判断是否到达设置的超时时间
     *
     * @throws SocketTimeoutException
     */
    private void checkDeadline() throws SocketTimeoutException {
        //到达规定时间抛出异常
        if (deadline <= System.currentTimeMillis()) {
            throw new SocketTimeoutException("write timeout");
        }
    }

    @Override
    public void close() throws IOException {
        // Set before interrupting the watchdog so that its next pass can see it.
        closed = true;
        try {
            super.close();
        } finally {
            //中断监护线程
            watchdog.interrupt();
        }
    }

    @Override
    public void run() {
        while (true) {
            //得到离截止时间还剩多少毫秒,如果超时直接break出去
            long ms = deadline - System.currentTimeMillis();
            if (ms <= 0) {
                break;
            }
            //流直接关闭也退出子线程
            if(closed){
                return;
            }

            try {
                //睡眠看门狗子线程
                Thread.sleep(ms);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

        }
        //中断写操作所在的线程
        writer.interrupt();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        // Checked only after the delegate returns, so a blocked write is ended by the watchdog's
        // interrupt rather than here.
        checkDeadline();
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        checkDeadline();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        checkDeadline();
    }
}
