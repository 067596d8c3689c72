// Part of the stand-in for Baidu's search service (not a Baidu class): the small place list the searches
// answer from, with matching by keyword and city and ordering by distance.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceBook {
    private static final String[][] PLACES = {
            {"武林广场", "浙江省杭州市拱墅区武林广场1号", "杭州市", "30.2766", "120.1636"},
            {"西湖文化广场", "浙江省杭州市拱墅区中山北路581号", "杭州市", "30.2823", "120.1702"},
            {"湖滨银泰", "浙江省杭州市上城区东坡路7号", "杭州市", "30.2589", "120.1667"},
            {"断桥残雪", "浙江省杭州市西湖区北山街", "杭州市", "30.2621", "120.1557"},
            {"黄龙体育中心", "浙江省杭州市西湖区黄龙路1号", "杭州市", "30.2733", "120.1366"},
            {"浙江大学玉泉校区", "浙江省杭州市西湖区浙大路38号", "杭州市", "30.2673", "120.1237"},
            {"杭州东站", "浙江省杭州市上城区天城路1号", "杭州市", "30.2966", "120.2192"},
            {"西溪湿地", "浙江省杭州市西湖区天目山路518号", "杭州市", "30.2719", "120.0715"},
            {"外滩", "上海市黄浦区中山东一路", "上海市", "31.2397", "121.4998"},
            {"天安门广场", "北京市东城区东长安街", "北京市", "39.9087", "116.4045"},
    };

    /** Places within this many metres count as "around" a point. */
    public static final double NEARBY_METERS = 20000;

    public static List<PoiInfo> all() {
        List<PoiInfo> list = new ArrayList<>();
        for (String[] p : PLACES) {
            PoiInfo info = new PoiInfo();
            info.name = p[0];
            info.address = p[1];
            info.city = p[2];
            info.location = new LatLng(Double.parseDouble(p[3]), Double.parseDouble(p[4]));
            list.add(info);
        }
        return list;
    }

    /** Places whose name or address holds the keyword, in the city (any city if it is empty). */
    public static List<PoiInfo> find(String keyword, String city) {
        List<PoiInfo> list = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim();
        if (key.isEmpty()) return list;
        for (PoiInfo p : all()) {
            if ((p.name.contains(key) || p.address.contains(key)) && sameCity(city, p.city)) list.add(p);
        }
        return list;
    }

    /** "杭州" and "杭州市" are the same city; an empty or null city matches any. */
    public static boolean sameCity(String asked, String city) {
        if (asked == null || asked.trim().isEmpty()) return true;
        return strip(asked).equals(strip(city));
    }

    private static String strip(String city) {
        city = city.trim();
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    /** Places within NEARBY_METERS of the point, nearest first. */
    public static List<PoiInfo> near(final LatLng point) {
        List<PoiInfo> list = new ArrayList<>();
        for (PoiInfo p : all()) {
            if (distance(point, p.location) <= NEARBY_METERS) list.add(p);
        }
        Collections.sort(list, (a, b) -> Double.compare(distance(point, a.location), distance(point, b.location)));
        return list;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
