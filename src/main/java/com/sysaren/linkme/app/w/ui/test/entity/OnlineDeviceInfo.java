/*
 * Serializable record of one device seen online: its ip, macIp and supplier strings plus a local
 * flag, with plain getters, setters and a toString for logs.
 */
package com.sysaren.linkme.app.w.ui.test.entity;

import java.io.Serializable;

//在线设备信息类
public class OnlineDeviceInfo implements Serializable {
    private String ip;
    private String macIp;
    private String supplier;

    /**
     * Read through isLocal() and printed by toString under the key isLocal.
     */
    private boolean local;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getMacIp() {
        return macIp;
    }

    public void setMacIp(String macIp) {
        this.macIp = macIp;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public boolean isLocal() {
        return local;
    }

    @Override
    public String toString() {
        // Unset string fields print as null inside the quotes.
        return "OnlineDeviceInfo{" +
                "ip='" + ip + '\'' +
                ", macIp='" + macIp + '\'' +
                ", supplier='" + supplier + '\'' +
                ", isLocal=" + local +
                '}';
    }
}
