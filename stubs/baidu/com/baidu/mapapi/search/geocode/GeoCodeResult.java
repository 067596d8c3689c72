// Stand-in for Baidu search SDK (com.baidu.mapapi.search.geocode.GeoCodeResult): the app only receives
// it in a listener it leaves empty (no forward geocoding is asked for).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
