// Stand-in for Baidu location SDK (com.baidu.location.LocationClient): the device position comes from
// system properties ling.lat / ling.lon / ling.city / ling.address (default: central Hangzhou) and is
// handed to the registered listeners on the main thread after start() or requestLocation(), then
// every scanSpan ms (if >= 1000) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = new BDLocation(
                    Double.parseDouble(System.getProperty("ling.lat", "30.2741")),
                    Double.parseDouble(System.getProperty("ling.lon", "120.1551")),
                    System.getProperty("ling.city", "杭州市"),
                    System.getProperty("ling.address", "浙江省杭州市上城区湖滨街道"));
            for (BDLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                main.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public int requestLocation() {
        main.removeCallbacks(report);
        main.post(report);
        return 0;
    }

    public void stop() {
        started = false;
        main.removeCallbacks(report);
    }
}
