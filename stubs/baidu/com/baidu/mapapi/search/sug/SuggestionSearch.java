// Stand-in for Baidu search SDK (com.baidu.mapapi.search.sug.SuggestionSearch): names from the stand-in's
// place list holding the keyword, the asked city's first; answered on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceBook;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /**
     * Looks in the local place list instead of asking Baidu's servers, and always returns true,
     * whereas the SDK returns false when the request could not be started.
     */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        final SuggestionResult result = new SuggestionResult();
        List<SuggestionResult.SuggestionInfo> inCity = new ArrayList<>(), elsewhere = new ArrayList<>();
        for (PoiInfo p : PlaceBook.find(option.keyword, null)) {
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = p.name;
            info.city = p.city;
            info.pt = p.location;
            (PlaceBook.sameCity(option.city, p.city) ? inCity : elsewhere).add(info);
        }
        inCity.addAll(elsewhere);
        if (inCity.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.suggestions = inCity;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    // answers still on their way reach no listener
    public void destroy() {
        listener = null;
    }
}
