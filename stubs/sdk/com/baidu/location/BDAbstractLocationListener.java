// Stand-in for Baidu's location SDK listener com.baidu.location.BDAbstractLocationListener:
// LocationClient hands each fix to it on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
