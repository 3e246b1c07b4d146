// Replacement for the maker's Wi-Fi library: the device's position, sent with the hotspot registry request.
package com.sysaren.linkme.lib.biswifi.tool.map;

public class WLocation {

    private String province;
    private String city;
    private double longitude;
    private double latitude;
    private double altitude;
    private int type;

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The query parameters of the registry request. */
    public String toQuery() {
        return "lng=" + longitude + "&lat=" + latitude + "&alt=" + altitude + "&coord=" + type
                + (province == null ? "" : "&province=" + encode(province))
                + (city == null ? "" : "&city=" + encode(city));
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
