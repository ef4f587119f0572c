// Stand-in for Baidu's location SDK options com.baidu.location.LocationClientOption: whether the
// fix also looks up its address (Geocoder) and whether GPS may be used.
package com.baidu.location;

public class LocationClientOption {
    boolean needAddress;
    boolean openGps = true;

    public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
}
