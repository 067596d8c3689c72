// Stand-in for Baidu search SDK (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult): the address of a
// point and the places around it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    List<PoiInfo> poiList;
    String address = "";

    /** Nearest first; null when nothing is near. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public String getAddress() {
        return address;
    }
}
