// Stand-in for the Baidu location SDK (com.baidu.location); the device position comes from system properties.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device. start() and requestLocation() report one position to every registered
 * listener on the main thread. The position is read from system properties at that moment:
 * location.type (result type, default 161 = network location), location.latitude,
 * location.longitude, location.province, location.city, location.district, location.street and
 * location.address; the defaults are central Hangzhou. A failure type carries no position.
 */
public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        report();
    }

    public void stop() {
        started = false;
    }

    /**
     * Returns 0 when a position is on its way, 1 when the client is not started, 2 when no
     * listener is registered.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        if (listeners.isEmpty()) {
            return 2;
        }
        report();
        return 0;
    }

    private void report() {
        final BDLocation location = readLocation();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation readLocation() {
        BDLocation location = new BDLocation();
        location.locType = Integer.parseInt(System.getProperty("location.type",
                String.valueOf(BDLocation.TypeNetWorkLocation)));
        boolean located = location.locType == BDLocation.TypeGpsLocation
                || location.locType == BDLocation.TypeNetWorkLocation
                || location.locType == BDLocation.TypeOffLineLocation;
        if (!located) {
            return location;
        }
        location.latitude = Double.parseDouble(System.getProperty("location.latitude", "30.2741"));
        location.longitude = Double.parseDouble(System.getProperty("location.longitude", "120.1551"));
        if (option.isNeedAddress) {
            location.province = System.getProperty("location.province", "浙江省");
            location.city = System.getProperty("location.city", "杭州市");
            location.district = System.getProperty("location.district", "上城区");
            location.street = System.getProperty("location.street", "解放路");
            location.addrStr = System.getProperty("location.address", "中国浙江省杭州市上城区解放路");
        }
        return location;
    }
}
