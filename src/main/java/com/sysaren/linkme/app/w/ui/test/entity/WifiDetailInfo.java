/*
 * Plain holder for the details of one Wi-Fi connection: SSID, signal, password type, speed,
 * address, mask and macIp, all kept as strings with no parsing or checks.
 */
package com.sysaren.linkme.app.w.ui.test.entity;

public class WifiDetailInfo {
    private String ssid;
    /**
     * Signal strength and speed are stored as text, so callers must format them before calling the
     * setters.
     */
    private String rssi;
    private String pwdType;
    private String speed;
    private String ip;
    private String maskIp;
    private String macIp;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getPwdType() {
        return pwdType;
    }

    public void setPwdType(String pwdType) {
        this.pwdType = pwdType;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * The ip field is read and written through getIpAddress and setIpAddress, not getIp.
     */
    public String getIpAddress() {
        return ip;
    }

    public void setIpAddress(String ip) {
        this.ip = ip;
    }

    public String getMaskIp() {
        return maskIp;
    }

    public void setMaskIp(String maskIp) {
        this.maskIp = maskIp;
    }

    /**
     * Likewise macIp is exposed as getMacIpAddress and setMacIpAddress, while toString still
     * prints the field names.
     */
    public String getMacIpAddress() {
        return macIp;
    }

    public void setMacIpAddress(String macIp) {
        this.macIp = macIp;
    }

    @Override
    public String toString() {
        return "WifiDetailInfo{" +
                "ssid='" + ssid + '\'' +
                ", rssi='" + rssi + '\'' +
                ", pwdType='" + pwdType + '\'' +
                ", speed='" + speed + '\'' +
                ", ip='" + ip + '\'' +
                ", maskIp='" + maskIp + '\'' +
                ", macIp='" + macIp + '\'' +
                '}';
    }
}
