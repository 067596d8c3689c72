// Stand-in for Baidu search SDK (com.baidu.mapapi.search.geocode.GeoCoder): reverse geocoding from the
// stand-in's place list; the answer reaches the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceBook;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option.location == null) return false;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        List<PoiInfo> near = PlaceBook.near(option.location);
        if (near.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.poiList = near;
            // The address is the nearest listed place's, not one Baidu would work out for the
            // point itself.
            result.address = near.get(0).address;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    // answers still on their way reach no listener
    public void destroy() {
        listener = null;
    }
}
