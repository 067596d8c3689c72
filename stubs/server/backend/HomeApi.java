// Stand-in for the app's backend: home and map pages (categories, nearby products, stores and
// landmarks by category), search, the ads shown on the map and the company ads.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class HomeApi extends Api {
    /** Radius of "nearby", km. */
    static final double NEAR = 50;

    static boolean near(JsonObject o, Req r) {
        return r.d("latitude") <= 0 || km(r.d("longitude"), r.d("latitude"), d(o, "longitude"), d(o, "latitude")) <= NEAR;
    }

    /** Open stores near the request's point. */
    static List<JsonObject> stores(Req r, Predicate<JsonObject> p) {
        List<JsonObject> l = all("store", st -> i(st, "work_status") == 1 && near(st, r) && p.test(st));
        List<JsonObject> v = new ArrayList<>();
        for (JsonObject st : l) {
            JsonObject o = storeView(st);
            o.addProperty("km", r.d("latitude") > 0 ? km(r.d("longitude"), r.d("latitude"), d(st, "longitude"), d(st, "latitude")) : 0);
            v.add(o);
        }
        v.sort(Comparator.comparingDouble(o -> d(o, "km")));
        return v;
    }

    /** Products on sale of open stores near the request's point. */
    static List<JsonObject> products(Req r, Predicate<JsonObject> p) {
        List<JsonObject> v = new ArrayList<>();
        for (JsonObject st : stores(r, x -> true))
            for (JsonObject pr : all("product", "store_id", i(st, "id")))
                if (i(pr, "status") == 1 && p.test(pr)) {
                    JsonObject o = productView(pr);
                    o.addProperty("km", d(st, "km"));
                    v.add(o);
                }
        return v;
    }

    static JsonObject landMarkView(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.add("store", storeView(one("store", "id", i(m, "store_id"))));
        return o;
    }

    /** Products, landmarks, stores and top stores of a category, as MenuActivity reads them. */
    static Object mapLists(Req r, Predicate<JsonObject> product) {
        List<JsonObject> ps = products(r, product);
        JsonArray marks = new JsonArray(), list = new JsonArray(), top = new JsonArray();
        for (JsonObject st : stores(r, x -> true)) {
            if (ps.stream().noneMatch(p -> i(p, "store_id") == i(st, "id"))) continue;
            (i(st, "top_store") == 1 ? top : list).add(st);
            for (JsonObject m : all("landmark", "store_id", i(st, "id"))) marks.add(landMarkView(m));
        }
        return obj("code", 1, "msg", "成功", "count", ps.size(), "data", arr(ps), "landmark", marks, "store_list", list, "top_store_list", top);
    }

    /** user/categoryListByPid {pid}: sub-categories. */
    static Object categoryListByPid(Req r) {
        List<JsonObject> l = all("menu", "pid", r.i("pid"));
        l.sort(Comparator.comparingInt(m -> i(m, "sort")));
        return ok(arr(l));
    }

    /** product/findProductListByTypeParent {type_parent, longitude, latitude}. */
    static Object productsByTypeParent(Req r) { return mapLists(r, p -> i(p, "type_parent") == r.i("type_parent")); }

    /** product/findProductListByTypeChild {type, type_parent, longitude, latitude}. */
    static Object productsByTypeChild(Req r) {
        return mapLists(r, p -> i(p, "type_parent") == r.i("type_parent") && i(p, "type1") == r.i("type"));
    }

    static boolean storeHas(JsonObject st, String key) { return s(st, "store_name").contains(key) || s(st, "store_sale").contains(key); }

    static boolean productHas(JsonObject p, String key) {
        return s(p, "product_name").contains(key) || s(menu(i(p, "type1")), "name").contains(key) || s(menu(i(p, "type_parent")), "name").contains(key);
    }

    /** search/searchMoreKey {searchKey, longitude, latitude}: counts and the first store and product found. */
    static Object searchMoreKey(Req r) {
        String key = r.s("searchKey");
        List<JsonObject> st = key.isEmpty() ? new ArrayList<>() : stores(r, x -> storeHas(x, key));
        List<JsonObject> ps = key.isEmpty() ? new ArrayList<>() : products(r, p -> productHas(p, key));
        JsonObject o = obj("code", 1, "msg", "成功", "storeCount", st.size(), "productCount", ps.size());
        if (!st.isEmpty()) o.add("store", st.get(0));
        if (!ps.isEmpty()) o.add("product", ps.get(0));
        return o;
    }

    /** search/searchKeyStoreList {searchKey, longitude, latitude}. */
    static Object searchKeyStoreList(Req r) { return ok(arr(stores(r, x -> storeHas(x, r.s("searchKey"))))); }

    /** search/searchKeyProductList {searchKey, longitude, latitude, sort}. */
    static Object searchKeyProductList(Req r) {
        List<JsonObject> ps = products(r, p -> productHas(p, r.s("searchKey")));
        JsonObject o = ok(arr(ps));
        o.addProperty("productCount", ps.size());
        return o;
    }

    static boolean sameCity(String a, String b) { return !a.isEmpty() && a.replace("市", "").equals(b.replace("市", "")); }

    static JsonObject adView(JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject city = one("city", "cid", i(a, "cid"));
        o.add("city", city == null ? obj("city", s(a, "city_name"), "provincial", "") : city);
        o.addProperty("menu_name", s(menu(i(a, "menu_id")), "name"));
        o.add("adPrice", obj("ad_type", i(a, "ad_type"), "ad_name", i(a, "ad_type") == 1 ? "首页广告" : "地图中心广告"));
        return o;
    }

    /** ad/findAdListByCity {city, ad_type, menu_id}: the running ads there; each listing counts as a view. */
    static Object adListByCity(Req r) {
        int t = now();
        List<JsonObject> l = all("ad", a -> i(a, "ad_type") == r.i("ad_type") && i(a, "menu_id") == r.i("menu_id")
                && sameCity(s(a, "city_name"), r.s("city")) && i(a, "start_time") <= t && t < i(a, "end_time"));
        JsonArray a = new JsonArray();
        for (JsonObject ad : l) {
            ad.addProperty("watch_num", i(ad, "watch_num") + 1);
            a.add(adView(ad));
        }
        return obj("code", 1, "msg", "成功", "count", l.size(), "data", a);
    }

    /** ad/addAdClickNum {a_id}. */
    static Object addAdClickNum(Req r) {
        JsonObject a = one("ad", "id", r.i("a_id"));
        if (a == null) return fail("广告不存在");
        a.addProperty("click_num", i(a, "click_num") + 1);
        return ok();
    }

    /** ad_company/findMapPageListAd {menu_id, city}: code 1 with "model", 2 when none. */
    static Object mapPageAd(Req r) {
        for (JsonObject c : all("ad_company", "menu_id", r.i("menu_id")))
            if (sameCity(s(c, "city"), r.s("city"))) return obj("code", 1, "msg", "成功", "model", c);
        return obj("code", 2, "msg", "暂无广告");
    }

    /** ad_company/findMapPageListView?id=: the company's page shown in a WebView. */
    static Object mapPageView(Req r) {
        JsonObject c = one("ad_company", "id", r.i("id"));
        if (c == null) return "<html><head><title>免费设计</title></head><body>没有这个页面</body></html>";
        return "<html><head><meta charset=\"utf-8\"><title>" + s(c, "name") + "</title></head><body><h2>" + s(c, "name")
                + "</h2><p>" + s(c, "intro") + "</p><p>电话：" + s(c, "phone") + "</p></body></html>";
    }

    /** ad_company/findStoreBackAdList {city, key}: banners of the merchant back office. */
    static Object storeBackAdList(Req r) { return ok(arr(all("ad_company", c -> sameCity(s(c, "city"), r.s("city"))))); }

    /** landmark/findNearLandMarkList {longitude, latitude}. */
    static Object nearLandMarks(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject m : all("landmark", m -> near(m, r))) a.add(landMarkView(m));
        return ok(a);
    }
}
