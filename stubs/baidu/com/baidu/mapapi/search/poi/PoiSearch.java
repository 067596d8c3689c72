// Stand-in for Baidu search SDK (com.baidu.mapapi.search.poi.PoiSearch): keyword search in a city over
// the stand-in's place list, 10 per page; the answer reaches the listener on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PlaceBook;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
    /**
     * Always ten per page; in the SDK the page size comes from the option's pageCapacity, which
     * defaults to ten.
     */
    private static final int PAGE_SIZE = 10;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * Searches the local place list instead of Baidu's servers and always returns true, whereas
     * the SDK returns false when the search could not be started.
     */
    public boolean searchInCity(PoiCitySearchOption option) {
        final PoiResult result = new PoiResult();
        List<PoiInfo> found = PlaceBook.find(option.keyword, option.city);
        int from = option.pageNum * PAGE_SIZE;
        if (from < found.size()) {
            result.pois = new ArrayList<>(found.subList(from, Math.min(found.size(), from + PAGE_SIZE)));
        } else if (found.isEmpty()) {
            // no hit here: name the cities that have some
            Map<String, CityInfo> cities = new LinkedHashMap<>();
            for (PoiInfo p : PlaceBook.find(option.keyword, null)) {
                CityInfo c = cities.get(p.city);
                if (c == null) {
                    c = new CityInfo();
                    c.city = p.city;
                    cities.put(p.city, c);
                }
                c.num++;
            }
            result.error = cities.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                    : SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
            result.suggestCities = new ArrayList<>(cities.values());
        } else {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    // answers still on their way reach no listener
    public void destroy() {
        listener = null;
    }
}
