// Stand-in for Baidu search SDK (com.baidu.mapapi.search.poi.PoiResult): places found for a keyword, or
// (AMBIGUOUS_KEYWORD) the other cities that have some.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    List<PoiInfo> pois;
    List<CityInfo> suggestCities;

    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public List<CityInfo> getSuggestCityList() {
        return suggestCities;
    }

    /** The places' addresses (same entries as getAllPoi). */
    public List<PoiInfo> getAllAddr() {
        return pois;
    }
}
