// Stand-in for the app's backend: store and product pages as buyers see them, visits and traffic,
// follows, favourites, reviews.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

final class StoreApi extends Api {

    /** store/findStore {key}: the whole body is the user's Store. */
    static Object findStore(Req r) {
        JsonObject u = r.userOrNull();
        JsonObject st = u == null ? null : one("store", "id", i(u, "store_id"));
        return st == null ? obj("code", -1, "msg", u == null ? "请先登录" : "您还没有店铺", "id", 0) : storeView(st);
    }

    static JsonObject company(int userId) { return one("company", "user_id", userId); }

    /** store/findStoreHomeData {key, store_id}: {store, user, company, product_list, focus}. */
    static Object storeHomeData(Req r) {
        JsonObject st = one("store", "id", r.i("store_id"));
        if (st == null) return fail("店铺不存在");
        JsonObject u = r.userOrNull(), c = company(i(st, "user_id"));
        JsonArray ps = new JsonArray();
        for (JsonObject p : all("product", "store_id", i(st, "id"))) if (i(p, "status") == 1) ps.add(productView(p));
        boolean focus = u != null && !all("focus", f -> i(f, "user_id") == i(u, "id") && i(f, "store_id") == i(st, "id")).isEmpty();
        return obj("code", 1, "msg", "成功", "store", storeView(st), "user", userView(one("user", "id", i(st, "user_id"))),
                "company", c == null ? new JsonObject() : c, "product_list", ps, "focus", focus ? 1 : 0);
    }

    /** store/findStoreHomeJianJie {uid, certification}: code 2 with "company" for an enterprise, 1 with "user" otherwise. */
    static Object storeHomeJianJie(Req r) {
        JsonObject c = company(r.i("uid"));
        if (r.i("certification") == 2 && c != null) return obj("code", 2, "msg", "成功", "company", c);
        return obj("code", 1, "msg", "成功", "user", userView(one("user", "id", r.i("uid"))));
    }

    static int uid(Req r) { JsonObject u = r.userOrNull(); return u == null ? 0 : i(u, "id"); }

    /** store/addVisitor {key, store_id}. */
    static Object addVisitor(Req r) {
        insert("visitor", "id", obj("store_id", r.i("store_id"), "user_id", uid(r), "create_time", now()));
        return ok();
    }

    /** store/addProductTraffic {key, store_id, product_id}. */
    static Object addProductTraffic(Req r) {
        insert("traffic", "id", obj("store_id", r.i("store_id"), "product_id", r.i("product_id"), "user_id", uid(r), "create_time", now()));
        return ok();
    }

    /** store/addCallHistory {key, store_id, aPhone, xPhone, bPhone, call_type, note, user_id, call_phone}. */
    static Object addCallHistory(Req r) {
        JsonObject c = obj("caller_id", uid(r), "create_time", now());
        for (String k : new String[]{"store_id", "user_id", "call_type"}) c.addProperty(k, r.i(k));
        for (String k : new String[]{"aPhone", "xPhone", "bPhone", "call_phone", "note"}) c.addProperty(k, r.s(k));
        insert("call_history", "id", c);
        return ok();
    }

    static void countFocus(JsonObject u) { u.addProperty("focusCount", all("focus", "user_id", i(u, "id")).size()); }

    /** store/guanzhuStore {key, store_id}: follow. */
    static Object focus(Req r) {
        JsonObject u = r.user();
        if (one("store", "id", r.i("store_id")) == null) return fail("店铺不存在");
        if (all("focus", f -> i(f, "user_id") == i(u, "id") && i(f, "store_id") == r.i("store_id")).isEmpty())
            insert("focus", "id", obj("user_id", i(u, "id"), "store_id", r.i("store_id"), "create_time", now()));
        countFocus(u);
        return obj("code", 1, "msg", "已关注");
    }

    /** store/cancelFocus {key, store_id}. */
    static Object cancelFocus(Req r) {
        JsonObject u = r.user();
        t("focus").removeIf(f -> i(f, "user_id") == i(u, "id") && i(f, "store_id") == r.i("store_id"));
        countFocus(u);
        return obj("code", 1, "msg", "已取消关注");
    }

    /** product/findProductData {key, product_id}: {product (with detail_list), jiguang_username, pingjia_count, favor}. */
    static Object productData(Req r) {
        JsonObject p = one("product", "product_id", r.i("product_id"));
        if (p == null) return fail("产品不存在");
        JsonObject st = one("store", "id", i(p, "store_id")), u = r.userOrNull();
        boolean favor = u != null && isFavor(u, i(p, "product_id"));
        return obj("code", 1, "msg", "成功", "product", productView(p), "jiguang_username", s(one("user", "id", i(st, "user_id")), "jiguang_username"),
                "pingjia_count", all("comment", "product_id", i(p, "product_id")).size(), "favor", favor ? 1 : 0);
    }

    static JsonArray comments(List<JsonObject> l) {
        l.sort(Comparator.comparingInt(c -> -i(c, "date")));
        JsonArray a = new JsonArray();
        for (JsonObject c : l) {
            JsonObject o = c.deepCopy();
            o.add("user", userView(one("user", "id", i(c, "user_id"))));
            a.add(o);
        }
        return a;
    }

    /** product/findProductCommentsList {product_id}: {count, data:[ProductComments]}. */
    static Object productComments(Req r) {
        JsonArray a = comments(all("comment", "product_id", r.i("product_id")));
        return obj("code", 1, "msg", "成功", "count", a.size(), "data", a);
    }

    /** product/findStoreCommentsList {store_id}. */
    static Object storeComments(Req r) { return ok(comments(all("comment", "store_id", r.i("store_id")))); }

    static boolean isFavor(JsonObject u, int productId) {
        return !all("favor", f -> i(f, "user_id") == i(u, "id") && i(f, "product_id") == productId).isEmpty();
    }

    static void countFavor(JsonObject u) { u.addProperty("favorCount", all("favor", "user_id", i(u, "id")).size()); }

    /** product/favorProduct {key, product_id}. */
    static Object favor(Req r) {
        JsonObject u = r.user();
        if (one("product", "product_id", r.i("product_id")) == null) return fail("产品不存在");
        if (!isFavor(u, r.i("product_id"))) insert("favor", "id", obj("user_id", i(u, "id"), "product_id", r.i("product_id"), "create_time", now()));
        countFavor(u);
        return obj("code", 1, "msg", "已收藏");
    }

    /** product/cancelFavorProduct {key, product_id}. */
    static Object cancelFavor(Req r) {
        JsonObject u = r.user();
        t("favor").removeIf(f -> i(f, "user_id") == i(u, "id") && i(f, "product_id") == r.i("product_id"));
        countFavor(u);
        return obj("code", 1, "msg", "已取消收藏");
    }

    /** product/findFavorProductList {key}: the products I saved, newest first. */
    static Object favorList(Req r) { return ok(productsOf(all("favor", "user_id", i(r.user(), "id")))); }

    /** product/findZujiProductList {key}: the products I viewed (addProductTraffic), each once, latest view first. */
    static Object zujiList(Req r) { return ok(productsOf(all("traffic", "user_id", i(r.user(), "id")))); }

    /** Products of records with a product_id, latest record first, each product once. */
    static JsonArray productsOf(List<JsonObject> recs) {
        recs.sort(Comparator.comparingInt(o -> -i(o, "id")));
        JsonArray a = new JsonArray();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (JsonObject o : recs) {
            JsonObject p = one("product", "product_id", i(o, "product_id"));
            if (p != null && seen.add(i(p, "product_id"))) a.add(productView(p));
        }
        return a;
    }

    /** store/findGuanzhuStoreList {key}: the stores I follow, newest first. */
    static Object guanzhuList(Req r) {
        List<JsonObject> fs = all("focus", "user_id", i(r.user(), "id"));
        fs.sort(Comparator.comparingInt(o -> -i(o, "id")));
        JsonArray a = new JsonArray();
        for (JsonObject f : fs) {
            JsonObject st = one("store", "id", i(f, "store_id"));
            if (st != null) a.add(storeView(st));
        }
        return ok(a);
    }

    /** product/checkFavorProduct {key, product_id}: code 1 when favoured. */
    static Object checkFavor(Req r) {
        return isFavor(r.user(), r.i("product_id")) ? obj("code", 1, "msg", "已收藏") : obj("code", 0, "msg", "未收藏");
    }
}
