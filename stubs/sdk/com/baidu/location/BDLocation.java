// Stand-in for the Baidu location SDK (com.baidu.location); the device position comes from system properties.
package com.baidu.location;

/**
 * One located position: its result type, coordinates and (when asked for) address.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    int locType;
    double latitude;
    double longitude;
    String addrStr;
    String province;
    String city;
    String district;
    String street;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
