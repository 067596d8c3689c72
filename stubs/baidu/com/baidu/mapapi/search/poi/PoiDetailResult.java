// Stand-in for Baidu search SDK (com.baidu.mapapi.search.poi.PoiDetailResult): never asked for by the app.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
