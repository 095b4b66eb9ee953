// Stand-in for the Baidu location SDK (com.baidu.location); the device position comes from system properties.
package com.baidu.location;

/**
 * How a LocationClient locates. The stand-in acts on isNeedAddress (address fields are filled only
 * when it is set); the other settings are kept for the caller's sake.
 */
public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    LocationMode locationMode;
    String coorType;
    int scanSpan;
    boolean isNeedAddress;
    boolean openGps;
    boolean locationNotify;
    boolean ignoreKillProcess;
    boolean enableSimulateGps;
    boolean isNeedLocationDescribe;
    boolean isNeedLocationPoiList;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }
}
