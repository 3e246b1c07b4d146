// Replacement for the maker's location library: one position fix with the place it lies in.
package com.sysaren.linkme.lib.location.entity;

public class Location {

    private final double longitude;
    private final double latitude;
    private final double altitude;
    private final String type;
    private final String province;
    private final String city;
    private final String address;

    /** type is the provider that gave the fix; province, city and address are null when unknown. */
    public Location(double longitude, double latitude, double altitude, String type,
                    String province, String city, String address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.type = type;
        this.province = province;
        this.city = city;
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getType() {
        return type;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
