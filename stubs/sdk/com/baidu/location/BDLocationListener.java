// Stand-in for the Baidu location SDK (com.baidu.location); the device position comes from system properties.
package com.baidu.location;

/**
 * Receives the located positions of a LocationClient.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
