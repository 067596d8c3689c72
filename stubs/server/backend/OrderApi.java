// Stand-in for the app's backend: cart, orders and their states, payment (wallet or Alipay order
// info), refunds, reviews, service addresses and red packets.
// Order states: 0 待付款, 2 服务中, 3 待评价, 1 交易完成, 5 退款中, 6 退款成功.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class OrderApi extends Api {

    // ---- cart ----

    /** order/addCart {key, store_id, product_id}: one more of the product in the cart. */
    static Object addCart(Req r) {
        JsonObject u = r.user(), p = one("product", "product_id", r.i("product_id"));
        if (p == null) return fail("产品不存在");
        if (i(p, "store_id") == i(u, "store_id")) return fail("不能加入自己店铺的产品");
        JsonObject c = cartRow(u, r.i("product_id"));
        if (c == null) insert("cart", "id", obj("user_id", i(u, "id"), "store_id", i(p, "store_id"), "product_id", i(p, "product_id"), "cart_num", 1, "create_time", now()));
        else c.addProperty("cart_num", i(c, "cart_num") + 1);
        return obj("code", 1, "msg", "已加入购物车");
    }

    static JsonObject cartRow(JsonObject u, int productId) {
        for (JsonObject c : all("cart", "user_id", i(u, "id"))) if (i(c, "product_id") == productId) return c;
        return null;
    }

    /** order/deleteCart {key, product_id}. */
    static Object deleteCart(Req r) {
        JsonObject u = r.user();
        t("cart").removeIf(c -> i(c, "user_id") == i(u, "id") && i(c, "product_id") == r.i("product_id"));
        return ok();
    }

    /** order/updateCartNum {key, id, num}. */
    static Object updateCartNum(Req r) {
        JsonObject u = r.user(), c = one("cart", "id", r.i("id"));
        if (c == null || i(c, "user_id") != i(u, "id")) return fail("购物车没有该产品");
        if (r.i("num") < 1) return fail("数量不对");
        c.addProperty("cart_num", r.i("num"));
        return ok();
    }

    /** order/findCartListByUid {key}: "list_cart" of CartResult {store, product_list:[Cart{id, product_id, cart_num, product}]}. */
    static Object cartList(Req r) {
        JsonObject u = r.userOrNull();
        Map<Integer, JsonObject> byStore = new LinkedHashMap<>();
        if (u != null) for (JsonObject c : all("cart", "user_id", i(u, "id"))) {
            JsonObject p = one("product", "product_id", i(c, "product_id"));
            if (p == null) continue;
            JsonObject g = byStore.computeIfAbsent(i(c, "store_id"), k -> obj("store", storeView(one("store", "id", k)), "product_list", new JsonArray()));
            JsonObject row = c.deepCopy();
            row.add("product", productView(p));
            g.getAsJsonArray("product_list").add(row);
        }
        return obj("code", u == null ? -1 : 1, "msg", u == null ? "请先登录" : "成功", "list_cart", arr(new ArrayList<>(byStore.values())));
    }

    // ---- orders ----

    /** OrderResult {order, store, user, product_list:[OrderProduct{product_id, product_num, product}]}. */
    static JsonObject orderView(JsonObject o) {
        JsonArray ps = new JsonArray();
        for (JsonObject op : all("order_product", "order_number", s(o, "order_number"))) {
            JsonObject v = op.deepCopy();
            JsonObject p = one("product", "product_id", i(op, "product_id"));
            v.add("product", p == null ? new JsonObject() : productView(p));
            ps.add(v);
        }
        return obj("order", o, "store", storeView(one("store", "id", i(o, "store_id"))), "user", userView(one("user", "id", i(o, "user_id"))), "product_list", ps);
    }

    static JsonArray orderViews(List<JsonObject> l) {
        l.sort(Comparator.comparingInt(o -> -i(o, "create_time")));
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(orderView(o));
        return a;
    }

    /** The user's orders (not closed by the user) matching p. */
    static List<JsonObject> myOrders(JsonObject u, Predicate<JsonObject> p) {
        return u == null ? new ArrayList<>() : all("order", o -> i(o, "user_id") == i(u, "id") && i(o, "user_del") == 0 && p.test(o));
    }

    static JsonObject myOrder(Req r) {
        JsonObject u = r.user();
        JsonObject o = one("order", "order_number", r.s("order_number"));
        if (o == null || i(o, "user_id") != i(u, "id")) throw new Fail(-1, "订单不存在");
        return o;
    }

    /**
     * The json_model of addOrder/addOrderProduct: {address_name, address_phone, address_address, service_time,
     * from_cart, product_list:[{store_id, product_id, product_num}]}, or bare items (one object or an array of
     * {product_id, product_num or cart_num, buyer_note}).
     */
    static JsonObject orderModel(Req r) {
        JsonElement e = JsonParser.parseString(r.s("json_model").isEmpty() ? "[]" : r.s("json_model"));
        if (e.isJsonObject() && e.getAsJsonObject().has("product_list")) return e.getAsJsonObject();
        JsonArray a = new JsonArray();
        if (e.isJsonObject()) a.add(e); else a = e.getAsJsonArray();
        return obj("product_list", a);
    }

    static List<JsonObject> items(JsonObject m) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement x : m.getAsJsonArray("product_list")) l.add(x.getAsJsonObject());
        return l;
    }

    /** Unpaid orders, one per store, with the model's address; answers their order numbers joined by commas. */
    static JsonObject createOrders(JsonObject u, JsonObject m) {
        List<JsonObject> items = items(m);
        for (JsonObject it : items) {
            JsonObject p = one("product", "product_id", i(it, "product_id"));
            if (p == null || i(p, "status") != 1) throw new Fail(-1, "产品已下架");
        }
        Map<Integer, JsonObject> byStore = new LinkedHashMap<>();
        for (JsonObject it : items) {
            JsonObject p = one("product", "product_id", i(it, "product_id"));
            int num = Math.max(1, i(it, "product_num") > 0 ? i(it, "product_num") : i(it, "cart_num"));
            JsonObject o = byStore.computeIfAbsent(i(p, "store_id"), k -> insert("order", "order_id", obj("order_number", number(), "user_id", i(u, "id"),
                    "store_id", k, "total_price", 0.0, "freight", 0.0, "redpacket_money", 0.0, "pay_money", 0.0, "create_time", now(), "pay_time", 0,
                    "order_status", 0, "pay_way", 2, "buyer_note", s(it, "buyer_note"), "address_name", s(m, "address_name"), "address_phone", s(m, "address_phone"),
                    "address_address", s(m, "address_address"), "service_time", i(m, "service_time"), "user_del", 0)));
            insert("order_product", "id", obj("order_number", s(o, "order_number"), "product_id", i(p, "product_id"), "product_num", num, "commented", 0));
            o.addProperty("total_price", money(d(o, "total_price") + num * d(p, "service_price") + d(p, "door_price")));
            o.addProperty("pay_money", d(o, "total_price"));
        }
        if (byStore.isEmpty()) throw new Fail(-1, "没有产品");
        StringBuilder n = new StringBuilder();
        for (JsonObject o : byStore.values()) n.append(n.length() == 0 ? "" : ",").append(s(o, "order_number"));
        return obj("code", 1, "msg", "下单成功", "order_number", n.toString());
    }

    /** order/addOrder {key, json_model}: from_cart 1 takes the ordered products out of the cart. */
    static Object addOrder(Req r) {
        JsonObject m = orderModel(r);
        return i(m, "from_cart") == 1 ? fromCart(r.user(), m) : createOrders(r.user(), m);
    }

    /** order/addOrderProduct {key, json_model}: orders the cart's products and takes them out of the cart. */
    static Object addOrderProduct(Req r) { return fromCart(r.user(), orderModel(r)); }

    static JsonObject fromCart(JsonObject u, JsonObject m) {
        JsonObject a = createOrders(u, m);
        for (JsonObject it : items(m)) t("cart").removeIf(c -> i(c, "user_id") == i(u, "id") && i(c, "product_id") == i(it, "product_id"));
        return a;
    }

    /** order/findOrderByOrderNumber {key, order_number (one or several, comma separated)}: "list_daifu". */
    static Object orderByNumber(Req r) {
        List<String> numbers = Arrays.asList(r.s("order_number").split(","));
        return obj("code", 1, "msg", "成功", "list_daifu", orderViews(myOrders(r.user(), o -> numbers.contains(s(o, "order_number")))));
    }

    static Object orderList(Req r, String name, Predicate<JsonObject> p) {
        JsonObject u = r.userOrNull();
        return obj("code", u == null ? -1 : 1, "msg", u == null ? "请先登录" : "成功", name, orderViews(myOrders(u, p)));
    }

    /** order/findAllOrderListByUid {key}: "list_all". */
    static Object allOrders(Req r) { return orderList(r, "list_all", o -> true); }

    /** order/findDaiFuKuanListByUid {key}: "list_daifu", unpaid. */
    static Object unpaidOrders(Req r) { return orderList(r, "list_daifu", o -> i(o, "order_status") == 0); }

    /** order/findFuWuListByUid {key}: "list_fuwu", in service. */
    static Object inServiceOrders(Req r) { return orderList(r, "list_fuwu", o -> i(o, "order_status") == 2); }

    /** order/findUserOrderCount {key}: {daifu_count, fuwu_count}. */
    static Object orderCount(Req r) {
        JsonObject u = r.user();
        return obj("code", 1, "msg", "成功", "daifu_count", myOrders(u, o -> i(o, "order_status") == 0).size(),
                "fuwu_count", myOrders(u, o -> i(o, "order_status") == 2).size());
    }

    /** A red packet the user may use on the order: unused, not expired, enough spent, whole-store (467) or the right category. */
    static boolean packetFits(JsonObject rp, JsonObject u, JsonObject o) {
        if (rp == null || i(rp, "user_id") != i(u, "id") || i(rp, "status") != 0 || i(rp, "end_time") < now() || d(rp, "man") > d(o, "total_price")) return false;
        if (i(rp, "menu_id") == 467) return true;
        for (JsonObject op : all("order_product", "order_number", s(o, "order_number")))
            if (i(one("product", "product_id", i(op, "product_id")), "type_parent") == i(rp, "menu_id")) return true;
        return false;
    }

    /**
     * order/payOrder {key, pay_type (1 door fee online, 2 all online), userAddress, order_number, pay_way
     * ("wallet"|"alipay"), redPacketMap {store_id: packet_id}}: a wallet payment moves the orders to 服务中 at
     * once; Alipay gets "orderInfo" to pay with and the orders wait for it.
     */
    static Object payOrder(Req r) {
        JsonObject u = r.user(), addr = r.json("userAddress"), packets = r.json("redPacketMap");
        String way = r.s("pay_way");
        List<String> numbers = Arrays.asList(r.s("order_number").split(","));
        List<JsonObject> orders = myOrders(u, o -> numbers.contains(s(o, "order_number")) && i(o, "order_status") == 0);
        if (orders.isEmpty()) return obj("code", -1, "msg", "订单不存在或已支付", "pay_way", way);
        if (s(addr, "address_name").isEmpty()) return obj("code", -1, "msg", "请先选择服务地址", "pay_way", way);
        double sum = 0;
        for (JsonObject o : orders) {
            double door = 0;
            for (JsonObject op : all("order_product", "order_number", s(o, "order_number"))) door += d(one("product", "product_id", i(op, "product_id")), "door_price");
            JsonObject rp = packets.has("" + i(o, "store_id")) ? one("redpacket", "id", packets.get("" + i(o, "store_id")).getAsInt()) : null;
            boolean usePacket = r.i("pay_type") == 2 && i(one("store", "id", i(o, "store_id")), "support_redpacket") == 1 && packetFits(rp, u, o);
            o.addProperty("pay_way", r.i("pay_type") == 1 ? 1 : 2);
            o.addProperty("redpacket_id", usePacket ? i(rp, "id") : 0);
            o.addProperty("redpacket_money", usePacket ? d(rp, "money") : 0);
            o.addProperty("pay_money", money(r.i("pay_type") == 1 ? door : Math.max(0, d(o, "total_price") - d(o, "redpacket_money"))));
            for (String k : new String[]{"address_name", "address_phone", "address_address"}) o.addProperty(k, s(addr, k));
            sum += d(o, "pay_money");
        }
        sum = money(sum);
        if (!"wallet".equals(way)) {
            // Unlike a real Alipay app-pay order string, this one carries no sign, charset,
            // timestamp or version, and it puts out_trade_no, total_amount and subject as
            // top-level parameters instead of inside biz_content. The Alipay SDK expects the
            // signed form.
            String info = "app_id=ling&method=alipay.trade.app.pay&out_trade_no=" + r.s("order_number") + "&total_amount=" + sum + "&subject=订单支付";
            return obj("code", 1, "msg", "成功", "pay_way", way, "orderInfo", info);
        }
        if (d(wallet(i(u, "id")), "wallet_money") < sum) return obj("code", -1, "msg", "钱包余额不足，请先充值", "pay_way", way);
        walletBook(i(u, "id"), -sum, 4, "产品付款", r.s("order_number"));
        for (JsonObject o : orders) paid(o, "钱包支付", s(u, "phone"));
        return obj("code", 1, "msg", "支付成功", "pay_way", way);
    }

    /** An order just paid: 服务中, red packet used, sales counted, payment logged. */
    static void paid(JsonObject o, String tradeType, String buyer) {
        o.addProperty("order_status", 2);
        o.addProperty("pay_time", now());
        JsonObject rp = one("redpacket", "id", i(o, "redpacket_id"));
        if (rp != null) rp.addProperty("status", 1);
        JsonObject st = one("store", "id", i(o, "store_id"));
        for (JsonObject op : all("order_product", "order_number", s(o, "order_number"))) {
            JsonObject p = one("product", "product_id", i(op, "product_id"));
            if (p != null) p.addProperty("sales", i(p, "sales") + i(op, "product_num"));
            if (st != null) st.addProperty("sales", i(st, "sales") + i(op, "product_num"));
        }
        insert("paylog", "id", obj("arder_number", s(o, "order_number"), "pay_time", now(), "money", d(o, "pay_money"), "trade_type", tradeType,
                "buyer_log_id", buyer, "trade_no", number()));
    }

    /** order/deleteOrder {key, order_number}: an unpaid order is dropped. */
    static Object deleteOrder(Req r) {
        JsonObject o = myOrder(r);
        if (i(o, "order_status") != 0) return fail("只能删除未付款的订单");
        t("order").remove(o);
        t("order_product").removeIf(op -> s(op, "order_number").equals(s(o, "order_number")));
        return obj("code", 1, "msg", "删除成功");
    }

    /** order/closeOrder {key, order_number}: a finished, refunded or unpaid order leaves the user's lists. */
    static Object closeOrder(Req r) {
        JsonObject o = myOrder(r);
        int st = i(o, "order_status");
        if (st != 0 && st != 1 && st != 6) return fail("该订单不能关闭");
        o.addProperty("user_del", 1);
        return obj("code", 1, "msg", "关闭成功");
    }

    /** order/finishFuWu {key, order_number}: the buyer confirms the service; the store is paid; next 待评价. */
    static Object finishFuWu(Req r) {
        JsonObject o = myOrder(r);
        if (i(o, "order_status") != 2) return fail("该订单不在服务中");
        o.addProperty("order_status", 3);
        walletBook(i(one("store", "id", i(o, "store_id")), "user_id"), d(o, "pay_money"), 4, "产品收款", s(o, "order_number"));
        return obj("code", 1, "msg", "服务已完成");
    }

    /** order/addOrderTuiKuan {key, order_number, tui_why}: the buyer asks for the refund of an order in service (退款中). */
    static Object addOrderTuiKuan(Req r) {
        JsonObject o = myOrder(r);
        if (i(o, "order_status") != 2) return fail("该订单不能退款");
        if (r.s("tui_why").isEmpty()) return fail("请填写退款原因");
        t("tuikuan").removeIf(tk -> s(tk, "order_number").equals(s(o, "order_number")));
        insert("tuikuan", "tui_id", obj("order_number", s(o, "order_number"), "store_id", i(o, "store_id"), "tui_money", d(o, "pay_money"),
                "is_shangmen", 0, "is_shouhuo", 0, "status", 0, "tui_why", r.s("tui_why"), "create_time", now()));
        o.addProperty("order_status", 5);
        return obj("code", 1, "msg", "退款申请已提交");
    }

    /**
     * order/updateOrderTuiKuan {key, order_number, status}: cancel_tuikuan (buyer) → 服务中;
     * agree_tuikuan (store) → 退款成功, money back to the buyer's wallet; refuse_tuikuan (store) → 服务中,
     * the refund goes to the platform (tuikuan status 2).
     */
    static Object updateOrderTuiKuan(Req r) {
        JsonObject u = r.user(), o = one("order", "order_number", r.s("order_number"));
        if (o == null || i(o, "order_status") != 5) return fail("该订单没有退款申请");
        JsonObject tk = one("tuikuan", "order_number", s(o, "order_number"));
        String status = r.s("status");
        if ("cancel_tuikuan".equals(status)) {
            if (i(o, "user_id") != i(u, "id")) return fail("订单不存在");
            t("tuikuan").remove(tk);
            o.addProperty("order_status", 2);
            return obj("code", 1, "msg", "已取消退款");
        }
        if (i(o, "store_id") != i(u, "store_id")) return fail("不是您店铺的订单");
        if ("agree_tuikuan".equals(status)) {
            double m = tk == null ? d(o, "pay_money") : Math.min(d(tk, "tui_money"), d(o, "pay_money"));
            walletBook(i(o, "user_id"), m, 7, "订单退款", s(o, "order_number"));
            if (tk != null) tk.addProperty("status", 1);
            o.addProperty("order_status", 6);
            return obj("code", 1, "msg", "已同意退款");
        }
        if ("refuse_tuikuan".equals(status)) {
            if (tk != null) tk.addProperty("status", 2);
            o.addProperty("order_status", 2);
            return obj("code", 1, "msg", "已拒绝退款");
        }
        return fail("操作错误");
    }

    /** order/addProductComment {key, json_model: ProductComments}: once every product is reviewed the order is 交易完成. */
    static Object addProductComment(Req r) {
        JsonObject u = r.user(), c = r.json("json_model");
        JsonObject o = one("order", "order_number", s(c, "order_number"));
        if (o == null || i(o, "user_id") != i(u, "id") || i(o, "order_status") != 3) return fail("该订单不能评价");
        JsonObject op = null;
        for (JsonObject x : all("order_product", "order_number", s(o, "order_number"))) if (i(x, "product_id") == i(c, "product_id")) op = x;
        if (op == null || i(op, "commented") == 1) return fail("该产品不能评价");
        op.addProperty("commented", 1);
        c.addProperty("user_id", i(u, "id"));
        c.addProperty("store_id", i(o, "store_id"));
        if (i(c, "date") == 0) c.addProperty("date", now());
        insert("comment", "id", c);
        if (all("order_product", x -> s(x, "order_number").equals(s(o, "order_number")) && i(x, "commented") == 0).isEmpty()) o.addProperty("order_status", 1);
        return obj("code", 1, "msg", "评价成功");
    }

    // ---- addresses ----

    /** order/findUserAddressMoren {key}: the whole body is the default UserAddress; empty when there is none. */
    static Object defaultAddress(Req r) {
        List<JsonObject> l = all("address", "user_id", i(r.user(), "id"));
        for (JsonObject a : l) if (i(a, "moren") == 1) return a;
        return l.isEmpty() ? "" : l.get(0);
    }

    /** order/findUserAddressList {key}: bare array of UserAddress. */
    static Object addressList(Req r) {
        JsonObject u = r.userOrNull();
        return u == null ? new JsonArray() : arr(all("address", "user_id", i(u, "id")));
    }

    /** user/addAddress {key, json_model: UserAddress}. */
    static Object addAddress(Req r) {
        JsonObject u = r.user(), a = r.json("json_model");
        if (s(a, "address_name").isEmpty() || s(a, "address_address").isEmpty()) return fail("地址不完整");
        if (i(a, "moren") == 1) for (JsonObject x : all("address", "user_id", i(u, "id"))) x.addProperty("moren", 0);
        a.addProperty("user_id", i(u, "id"));
        return obj("code", 1, "msg", "保存成功", "data", insert("address", "id", a));
    }

    // ---- red packets ----

    static List<JsonObject> usablePackets(JsonObject u) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject rp : all("redpacket", x -> i(x, "user_id") == i(u, "id") && i(x, "status") == 0 && i(x, "end_time") >= now())) {
            JsonObject v = rp.deepCopy();
            v.add("menu", menu(i(rp, "menu_id")));
            l.add(v);
        }
        return l;
    }

    /** redpacket/findRedPacketListByUserId {key}. */
    static Object redPackets(Req r) { return ok(arr(usablePackets(r.user()))); }

    /** redpacket/findRedPacketListByStore {key, store_id}: code 1 when the store takes red packets; data = the user's packets. */
    static Object redPacketsForStore(Req r) {
        boolean takes = i(one("store", "id", r.i("store_id")), "support_redpacket") == 1;
        return obj("code", takes ? 1 : 0, "msg", takes ? "成功" : "该店铺不支持红包", "data", arr(usablePackets(r.user())));
    }

    /** redpacket/findRedPacketAllMoneyByUserId {key}: {money}. */
    static Object redPacketMoney(Req r) {
        double m = 0;
        for (JsonObject rp : usablePackets(r.user())) m += d(rp, "money");
        return obj("code", 1, "msg", "成功", "money", money(m));
    }
}
