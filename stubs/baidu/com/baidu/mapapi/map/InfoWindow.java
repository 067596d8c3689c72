// Stand-in for Baidu map SDK (com.baidu.mapapi.map.InfoWindow): the app only declares a field of it.
package com.baidu.mapapi.map;

public class InfoWindow {
}
