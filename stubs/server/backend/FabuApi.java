// Stand-in for the app's backend: service requests users post ("fabu") and stores grabbing them
// (paid with ling coins first, then the wallet; refundable within 30 minutes).
// Request status: 1 published, 0 under review (with "note"), 2 closed.
// Grab order_status: 1 grabbed, 2 refund asked, 3 refund refused (with "note"), -1 refunded.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

final class FabuApi extends Api {
    static final String[] FIELDS = {"title", "phone", "details", "address", "address_detail"};
    static final String[] NUMBERS = {"menu_id", "daytime", "fabu_time", "latitude", "longitude"};

    static List<JsonObject> grabs(JsonObject f) { return all("qiang", "fabu_id", i(f, "id")); }

    /** UserFabu / UserFabuModel: with its menu, its grabs (each with the store) and isQiang. */
    static JsonObject fabuView(JsonObject f, boolean withGrabs) {
        JsonObject o = f.deepCopy();
        o.add("menu", menu(i(f, "menu_id")));
        boolean taken = grabs(f).stream().anyMatch(q -> i(q, "order_status") != -1);
        o.addProperty("isQiang", taken ? 1 : 0);
        if (withGrabs) {
            JsonArray a = new JsonArray();
            for (JsonObject q : grabs(f)) {
                JsonObject v = q.deepCopy();
                v.add("store", storeView(one("store", "id", i(q, "store_id"))));
                a.add(v);
            }
            o.add("qiang_list", a);
            if (a.size() > 0) o.add("qiang", a.get(0));
        }
        return o;
    }

    /** order/findFaBuListByUid {key}: "list_fabu", my open requests, newest first. */
    static Object myFabuList(Req r) {
        JsonObject u = r.userOrNull();
        JsonArray a = new JsonArray();
        if (u != null) {
            List<JsonObject> l = all("fabu", f -> i(f, "user_id") == i(u, "id") && i(f, "status") != 2);
            l.sort(Comparator.comparingInt(f -> -i(f, "fabu_time")));
            for (JsonObject f : l) a.add(fabuView(f, true));
        }
        return obj("code", u == null ? -1 : 1, "msg", u == null ? "请先登录" : "成功", "list_fabu", a);
    }

    static void copy(JsonObject from, JsonObject to) {
        for (String k : FIELDS) if (from.has(k)) to.addProperty(k, s(from, k));
        for (String k : NUMBERS) if (from.has(k)) to.add(k, from.get(k));
    }

    /** user/addFabu {key, json_model: UserFabu}. */
    static Object addFabu(Req r) {
        JsonObject u = r.user(), m = r.json("json_model"), f = new JsonObject();
        if (s(m, "title").isEmpty() || i(m, "menu_id") == 0) return fail("标题和类型不能为空");
        copy(m, f);
        f.addProperty("user_id", i(u, "id"));
        f.addProperty("status", 1);
        f.addProperty("note", "");
        if (i(f, "fabu_time") == 0) f.addProperty("fabu_time", now());
        return obj("code", 1, "msg", "发布成功", "data", insert("fabu", "id", f));
    }

    static JsonObject myFabu(JsonObject u, int id) {
        JsonObject f = one("fabu", "id", id);
        if (f == null || i(f, "user_id") != i(u, "id")) throw new Fail(-1, "该发布不存在");
        return f;
    }

    /** user/updateFabu {key, json_model: UserFabu with its id}. */
    static Object updateFabu(Req r) {
        JsonObject m = r.json("json_model"), f = myFabu(r.user(), i(m, "id"));
        if (i(m, "menu_id") == 0 && m.has("menu")) m.addProperty("menu_id", i(m.getAsJsonObject("menu"), "id"));
        copy(m, f);
        return obj("code", 1, "msg", "发布成功");
    }

    /** user/closeFabu {key, id}. */
    static Object closeFabu(Req r) {
        myFabu(r.user(), r.i("id")).addProperty("status", 2);
        return obj("code", 1, "msg", "已关闭");
    }

    /** store/findNearFaBuList {key, store_id}: open requests near the store (bare array of UserFabuModel). */
    static Object nearFabuList(Req r) {
        JsonObject u = r.userOrNull(), st = u == null ? null : one("store", "id", i(u, "store_id"));
        JsonArray a = new JsonArray();
        if (st != null) for (JsonObject f : all("fabu", f -> i(f, "status") == 1 && i(f, "user_id") != i(u, "id")
                && km(d(st, "longitude"), d(st, "latitude"), d(f, "longitude"), d(f, "latitude")) <= HomeApi.NEAR)) a.add(fabuView(f, false));
        return a;
    }

    /** order/addQiangOrder {key, fabu_id, store_id}: code 1 grabbed, 2 someone was faster. */
    static Object addQiangOrder(Req r) {
        JsonObject u = r.user(), st = r.store(), f = one("fabu", "id", r.i("fabu_id"));
        if (f == null || i(f, "status") != 1) return fail("该需求已关闭");
        if (i(f, "user_id") == i(u, "id")) return fail("不能抢自己发布的需求");
        if (grabs(f).stream().anyMatch(q -> i(q, "order_status") != -1)) return obj("code", 2, "msg", "下手慢了，已被别人抢去了");
        double price = d(menu(i(f, "menu_id")), "qiang_price");
        JsonObject lm = lingMoney(i(u, "id"));
        double ling = Math.min(d(lm, "ling_money"), price), cash = money(price - ling);
        if (d(wallet(i(u, "id")), "wallet_money") < cash) return fail("钱包余额不足，请先充值");
        String n = number();
        lm.addProperty("ling_money", money(d(lm, "ling_money") - ling));
        if (cash > 0) walletBook(i(u, "id"), -cash, 3, "商家抢单", n);
        insert("qiang", "id", obj("order_number", n, "fabu_id", i(f, "id"), "store_id", i(st, "id"), "user_id", i(u, "id"),
                "create_time", now(), "order_status", 1, "status", 1, "order_money", price, "ling_money", ling, "wallet_money", cash, "note", ""));
        return obj("code", 1, "msg", "抢单成功");
    }

    /** store/findMyQiangDanList {key, store_id}: bare array of QiangOrder with its "fabu". */
    static Object myQiangList(Req r) {
        JsonObject u = r.userOrNull();
        JsonArray a = new JsonArray();
        if (u == null) return a;
        List<JsonObject> l = all("qiang", q -> i(q, "store_id") == i(u, "store_id") && i(q, "store_del") == 0);
        l.sort(Comparator.comparingInt(q -> -i(q, "create_time")));
        for (JsonObject q : l) {
            JsonObject v = q.deepCopy();
            v.add("fabu", fabuView(one("fabu", "id", i(q, "fabu_id")), false));
            a.add(v);
        }
        return a;
    }

    static JsonObject myGrab(Req r) {
        JsonObject u = r.user(), q = one("qiang", "order_number", r.s("order_number"));
        if (q == null || i(q, "store_id") != i(u, "store_id")) throw new Fail(-1, "抢单不存在");
        return q;
    }

    /** order/tuikuanQiangOrder {key, order_number}: within 30 minutes the price goes back (ling coins and wallet). */
    static Object tuikuanQiangOrder(Req r) {
        JsonObject q = myGrab(r);
        if (i(q, "order_status") != 1 && i(q, "order_status") != 3) return fail("该抢单不能退款");
        if (now() - i(q, "create_time") >= 1800) return fail("已超时，30分钟后不能申请退款");
        JsonObject lm = lingMoney(i(q, "user_id"));
        lm.addProperty("ling_money", money(d(lm, "ling_money") + d(q, "ling_money")));
        if (d(q, "wallet_money") > 0) walletBook(i(q, "user_id"), d(q, "wallet_money"), 7, "抢单退款", s(q, "order_number"));
        q.addProperty("order_status", -1);
        return obj("code", 1, "msg", "退款成功");
    }

    /** order/deleteQiangOrder {key, order_number}: a refunded grab leaves the list. */
    static Object deleteQiangOrder(Req r) {
        JsonObject q = myGrab(r);
        if (i(q, "order_status") != -1) return fail("只能删除已退款的抢单");
        q.addProperty("store_del", 1);
        return obj("code", 1, "msg", "删除成功");
    }
}
