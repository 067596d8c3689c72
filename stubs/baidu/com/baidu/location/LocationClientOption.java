// Stand-in for Baidu location SDK (com.baidu.location.LocationClientOption): how a LocationClient runs.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "gcj02";
    /** Milliseconds between fixes; below 1000 a single fix per start()/requestLocation(). */
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
