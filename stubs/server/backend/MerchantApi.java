// Stand-in for the app's backend: the merchant back office (store activation, settings and profile,
// today's figures and visitors, the store's orders and refunds, products and their description blocks,
// home-page and map-centre ads, landmarks, personal and enterprise certification).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class MerchantApi extends Api {

    /** store/addStore {key, name, phone, menu_id}: activates the store of a certified user; answers store_id. */
    static Object addStore(Req r) {
        JsonObject u = r.user(), c = StoreApi.company(i(u, "id"));
        if (i(u, "store_id") > 0) return obj("code", -1, "msg", "您已经有店铺了", "store_id", i(u, "store_id"));
        int cert = c != null && i(c, "status") == 1 ? 2 : i(u, "certification");
        if (cert != 1 && cert != 2) return obj("code", -1, "msg", "请先认证", "store_id", 0);
        if (r.s("name").isEmpty() || r.s("phone").isEmpty()) return obj("code", -1, "msg", "店铺名和电话不能为空", "store_id", 0);
        JsonObject st = insert("store", "id", obj("user_id", i(u, "id"), "store_name", r.s("name"), "store_phone", r.s("phone"), "type", r.i("menu_id"),
                "certification", cert, "store_logo", "", "store_sale", s(menu(r.i("menu_id")), "name"), "longitude", 0.0, "latitude", 0.0,
                "work_status", 1, "support_redpacket", 0, "sales", 0, "location_open", 0, "top_store", 0, "create_time", now()));
        u.addProperty("store_id", i(st, "id"));
        u.addProperty("certification", cert);
        if (c != null && cert == 2) c.addProperty("status", 2);
        return obj("code", 1, "msg", "激活成功", "store_id", i(st, "id"));
    }

    static List<JsonObject> storeOrders(JsonObject st, Predicate<JsonObject> p) { return all("order", o -> i(o, "store_id") == i(st, "id") && p.test(o)); }

    /** store/findStoreBackData {key, store_id}: today's figures. */
    static Object backData(Req r) {
        JsonObject st = r.store();
        int day = today();
        double deal = 0;
        for (JsonObject o : storeOrders(st, o -> i(o, "pay_time") >= day)) deal += d(o, "pay_money");
        return obj("code", 1, "msg", "成功", "todayOrderNum", "" + storeOrders(st, o -> i(o, "create_time") >= day).size(),
                "waitRefund", "" + storeOrders(st, o -> i(o, "order_status") == 5).size(),
                "waitPay", "" + storeOrders(st, o -> i(o, "order_status") == 0).size(), "todayDealMoney", "" + money(deal),
                "todayVisitors", "" + all("visitor", v -> i(v, "store_id") == i(st, "id") && i(v, "create_time") >= day).size(),
                "todayTraffic", "" + all("traffic", v -> i(v, "store_id") == i(st, "id") && i(v, "create_time") >= day).size());
    }

    /** store/updateWorkStatus {key, work_status, store_id}: 1 open, 0 closed (not shown on the map). */
    static Object updateWorkStatus(Req r) {
        r.store().addProperty("work_status", r.i("work_status") == 1 ? 1 : 0);
        return obj("code", 1, "msg", "修改成功");
    }

    /** store/findStoreTypeByUserId {key}: {type, name} of the store's main category. */
    static Object storeType(Req r) {
        JsonObject st = r.store();
        return obj("code", 1, "msg", "成功", "type", i(st, "type"), "name", s(menu(i(st, "type")), "name"));
    }

    /** store/storeUpdateType {key, menu_id}. */
    static Object updateStoreType(Req r) {
        if (one("menu", "id", r.i("menu_id")) == null) return fail("类型不存在");
        r.store().addProperty("type", r.i("menu_id"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** store/findStoreLocationOpen {key}: "code" is the switch: 1 the store follows its owner's position, 0 not. */
    static Object locationOpen(Req r) {
        int open = i(r.store(), "location_open");
        return obj("code", open, "msg", open == 1 ? "已开启" : "已关闭");
    }

    /** store/updateStoreLocationOpen {key, open}. */
    static Object updateLocationOpen(Req r) {
        r.store().addProperty("location_open", r.i("open") == 1 ? 1 : 0);
        return obj("code", 1, "msg", "修改成功");
    }

    /** store/updateLocation {key, store_id, longitude, latitude}: only while the switch is on. */
    static Object updateLocation(Req r) {
        JsonObject st = r.store();
        if (i(st, "location_open") != 1) return fail("店铺位置跟随未开启");
        st.addProperty("longitude", r.d("longitude"));
        st.addProperty("latitude", r.d("latitude"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** store/updateStore {key, store_id, store_name, store_sale, fileName (new logo, "" keeps it)}. */
    static Object updateStore(Req r) {
        JsonObject st = r.store();
        if (r.s("store_name").isEmpty()) return fail("店铺名不能为空");
        st.addProperty("store_name", r.s("store_name"));
        st.addProperty("store_sale", r.s("store_sale"));
        if (!r.s("fileName").isEmpty()) st.addProperty("store_logo", r.s("fileName"));
        return obj("code", 1, "msg", "保存成功");
    }

    /** store/updateStoreIntro {key, now_address, xueli, work_year, techang, jobs}: the personal owner's intro. */
    static Object updateStoreIntro(Req r) {
        JsonObject u = r.user();
        for (String k : new String[]{"now_address", "xueli", "techang", "jobs"}) u.addProperty(k, r.s(k));
        u.addProperty("work_year", Math.max(0, r.i("work_year")));
        return obj("code", 1, "msg", "保存成功");
    }

    /** store/findTrafficList {key}: product views of the user's store, newest first: {nick, product_name, create_time}. */
    static Object trafficList(Req r) {
        JsonObject st = r.store();
        List<JsonObject> l = all("traffic", "store_id", i(st, "id"));
        l.sort(Comparator.comparingInt(v -> -i(v, "id")));
        JsonArray a = new JsonArray();
        for (JsonObject v : l) {
            JsonObject u = one("user", "id", i(v, "user_id"));
            a.add(obj("nick", u == null ? "游客" : s(u, "nick"), "product_name", s(one("product", "product_id", i(v, "product_id")), "product_name"),
                    "create_time", i(v, "create_time")));
        }
        return ok(a);
    }

    static JsonArray storeOrderList(Req r, Predicate<JsonObject> p) {
        JsonObject u = r.userOrNull();
        JsonObject st = u == null ? null : one("store", "id", i(u, "store_id"));
        return st == null ? new JsonArray() : OrderApi.orderViews(storeOrders(st, p));
    }

    /** store/findServerStoreOrderList {key, store_id}: bare array of the store's paid orders. */
    static Object storeOrders(Req r) { return storeOrderList(r, o -> i(o, "order_status") != 0); }

    /** store/findStoreOrderWaitPayList {key, store_id}: bare array of unpaid orders. */
    static Object storeUnpaidOrders(Req r) { return storeOrderList(r, o -> i(o, "order_status") == 0); }

    /** store/findStoreOrderTuiKuanList {key, store_id}: bare array of OrderResultTuiKuan (also carrying "order"). */
    static Object storeRefunds(Req r) {
        JsonArray a = storeOrderList(r, o -> i(o, "order_status") == 5);
        for (JsonElement e : a) {
            JsonObject v = e.getAsJsonObject(), o = v.getAsJsonObject("order");
            JsonObject tk = one("tuikuan", "order_number", s(o, "order_number"));
            tk = tk == null ? obj("order_number", s(o, "order_number"), "tui_money", d(o, "pay_money"), "status", 0, "tui_why", "") : tk.deepCopy();
            tk.add("order", o);
            v.add("tuikuan", tk);
        }
        return a;
    }

    // ---- products ----

    /** product/findMerchantProductList {key, store_id, status}: {count, data:[Product]}; no status: on sale (1) and under review (2), status 0: the warehouse. */
    static Object products(Req r) { return products(r.store(), !r.s("status").isEmpty() && r.i("status") == 0); }

    static JsonObject products(JsonObject st, boolean warehouse) {
        List<JsonObject> l = all("product", p -> i(p, "store_id") == i(st, "id") && (i(p, "status") == 0) == warehouse);
        JsonArray a = new JsonArray();
        for (JsonObject p : l) {
            details(p);
            a.add(productView(p));
        }
        return obj("code", 1, "msg", "成功", "count", l.size(), "data", a);
    }

    /** product/addProduct {key, store_id, json_product (name, prices, unit, create_time, menu), fileName1..4}: a new product on sale. */
    static Object addProduct(Req r) {
        JsonObject st = r.store(), j = r.json("json_product"), m = one("menu", "id", i(j.getAsJsonObject("menu"), "id"));
        if (s(j, "product_name").isEmpty()) return fail("产品名称不能为空");
        if (m == null) return fail("请选择产品类型");
        if (r.s("fileName1").isEmpty()) return fail("请上传产品主图");
        JsonObject p = insert("product", "product_id", obj("store_id", i(st, "id"), "type_parent", i(m, "pid") > 0 ? i(m, "pid") : i(m, "id"),
                "type1", i(m, "pid") > 0 ? i(m, "id") : 0, "product_name", s(j, "product_name"), "service_price", d(j, "service_price"),
                "door_price", d(j, "door_price"), "unit", s(j, "unit"), "sales", 0, "status", 1, "note", "",
                "create_time", i(j, "create_time") > 0 ? i(j, "create_time") : now(), "detail_list", new JsonArray()));
        for (int k = 1; k <= 4; k++) p.addProperty("pic" + k, r.s("fileName" + k));
        return obj("code", 1, "msg", "添加成功", "product_id", i(p, "product_id"));
    }

    static JsonObject myProduct(Req r, int id) {
        JsonObject p = one("product", "product_id", id);
        if (p == null || i(p, "store_id") != i(r.store(), "id")) throw new Fail(-1, "产品不存在");
        return p;
    }

    static String base(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    static void dropDetails(JsonObject p, String ids) {
        List<String> l = Arrays.asList(ids.split(","));
        if (p.has("detail_list")) p.getAsJsonArray("detail_list").asList().removeIf(d -> l.contains(s(d.getAsJsonObject(), "detail_id")));
    }

    /** product/updateProduct {key, store_id, json_product, del_str, fileName1..4}: fileNameN is a newly uploaded picture N. */
    static Object updateProduct(Req r) {
        JsonObject j = r.json("json_product"), p = myProduct(r, i(j, "product_id"));
        if (s(j, "product_name").isEmpty()) return fail("产品名称不能为空");
        p.addProperty("product_name", s(j, "product_name"));
        p.addProperty("service_price", d(j, "service_price"));
        p.addProperty("door_price", d(j, "door_price"));
        p.addProperty("unit", s(j, "unit"));
        for (int k = 1; k <= 4; k++)
            p.addProperty("pic" + k, r.s("fileName" + k).isEmpty() ? base(s(j, "pic" + k)) : r.s("fileName" + k));
        dropDetails(p, r.s("del_str"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** The store's products of the id list "id1,id2,". */
    static List<JsonObject> picked(JsonObject st, String ids) {
        List<String> l = Arrays.asList(ids.split(","));
        return all("product", p -> i(p, "store_id") == i(st, "id") && l.contains(s(p, "product_id")));
    }

    /** product/deleteProduct {key, del_str "id1,id2,"}: answers the products left in the list (on sale or warehouse) they were in. */
    static Object deleteProduct(Req r) {
        JsonObject st = r.store();
        List<JsonObject> gone = picked(st, r.s("del_str"));
        boolean warehouse = !gone.isEmpty() && i(gone.get(0), "status") == 0;
        t("product").removeAll(gone);
        List<String> ids = Arrays.asList(r.s("del_str").split(","));
        t("cart").removeIf(c -> ids.contains(s(c, "product_id")));
        return products(st, warehouse);
    }

    static JsonArray details(JsonObject p) {
        if (!p.has("detail_list")) p.add("detail_list", new JsonArray());
        return p.getAsJsonArray("detail_list");
    }

    static void setDetail(JsonObject to, JsonObject from) {
        to.addProperty("sort", i(from, "sort"));
        to.addProperty("type", i(from, "type"));
        to.addProperty("content", i(from, "type") == 1 ? base(s(from, "content")) : s(from, "content"));
    }

    /** product/addProductDetail {key, store_id, create_time, json_model: ProductDetail}: a block for the product made at create_time. */
    static Object addProductDetail(Req r) {
        JsonObject st = r.store(), m = r.json("json_model");
        JsonObject p = null;
        for (JsonObject x : all("product", "store_id", i(st, "id"))) if (i(x, "create_time") == r.i("create_time")) p = x;
        if (p == null) return fail("产品不存在");
        int max = 0;
        for (JsonObject x : t("product")) for (JsonElement e : details(x)) max = Math.max(max, i(e.getAsJsonObject(), "detail_id"));
        JsonObject d = obj("detail_id", max + 1, "product_id", i(p, "product_id"));
        setDetail(d, m);
        details(p).add(d);
        details(p).asList().sort(Comparator.comparingInt(e -> i(e.getAsJsonObject(), "sort")));
        return ok(d);
    }

    /** product/updateProductDetail {key, json_model: ProductDetail with detail_id}. */
    static Object updateProductDetail(Req r) {
        JsonObject st = r.store(), m = r.json("json_model");
        for (JsonObject p : all("product", "store_id", i(st, "id")))
            for (JsonElement e : details(p))
                if (i(e.getAsJsonObject(), "detail_id") == i(m, "detail_id")) {
                    setDetail(e.getAsJsonObject(), m);
                    details(p).asList().sort(Comparator.comparingInt(x -> i(x.getAsJsonObject(), "sort")));
                    return ok(e);
                }
        return fail("模块不存在");
    }

    /** product/findProductDetailModelList {menu_id: 0 all, else that category}: description templates. */
    static Object detailModels(Req r) {
        return ok(arr(all("detail_model", m -> r.i("menu_id") == 0 || i(m, "menu_id") == r.i("menu_id"))));
    }

    // ---- ads ----

    /** ad/findStoreAdList {key, store_id}: bare array of the store's ads. */
    static Object storeAds(Req r) {
        JsonObject u = r.userOrNull();
        JsonArray a = new JsonArray();
        if (u != null) for (JsonObject ad : all("ad", "store_id", i(u, "store_id"))) a.add(HomeApi.adView(ad));
        return a;
    }

    /** ad/deleteAd {key, id}. */
    static Object deleteAd(Req r) {
        JsonObject st = r.store(), ad = one("ad", "id", r.i("id"));
        if (ad == null || i(ad, "store_id") != i(st, "id")) return fail("广告不存在");
        t("ad").remove(ad);
        return obj("code", 1, "msg", "删除成功");
    }

    static JsonObject city(String name) {
        for (JsonObject c : t("city")) if (HomeApi.sameCity(s(c, "city"), name)) return c;
        return null;
    }

    /** ad/findCityPriceByCity {key, city}: {city: CityModel}; code 0 when ads cannot be bought there. */
    static Object cityPrice(Req r) {
        r.user();
        JsonObject c = city(r.s("city"));
        return c == null ? obj("code", 0, "msg", "该城市暂无法购买") : obj("code", 1, "msg", "成功", "city", c);
    }

    static List<JsonObject> booked(String city, int menuId, int type) {
        int t = now();
        return all("ad", a -> i(a, "ad_type") == type && i(a, "menu_id") == menuId && HomeApi.sameCity(s(a, "city_name"), city) && i(a, "end_time") > t);
    }

    /** ad/findAdMapCenterByCity2 {key, city, menu_id, ad_type}: ads already booked there. */
    static Object bookedAds(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject ad : booked(r.s("city"), r.i("menu_id"), r.i("ad_type") == 0 ? 2 : r.i("ad_type"))) a.add(HomeApi.adView(ad));
        return ok(a);
    }

    /**
     * ad/addAd {key, city_name, menu_id, start_time, end_time, pay_way, fileName, ad_type (1 home
     * page, city-wide with menu_id 0; absent: 2 map centre)}: an ad at days × the city's day price;
     * "wallet" pays at once (answer pay_way ""), "alipay" gets "orderInfo".
     */
    static Object addAd(Req r) {
        JsonObject u = r.user(), st = r.store(), c = city(r.s("city_name"));
        int start = r.i("start_time"), end = r.i("end_time"), days = (end - start) / 86400, type = r.i("ad_type") == 1 ? 1 : 2;
        if (c == null) return obj("code", 0, "msg", "该城市暂无法购买", "pay_way", "");
        if (days <= 0) return obj("code", 0, "msg", "结束时间要晚于开始时间", "pay_way", "");
        for (JsonObject b : booked(r.s("city_name"), r.i("menu_id"), type))
            if (start < i(b, "end_time") && i(b, "start_time") < end) return obj("code", 0, "msg", "该时间段广告已抢光，请重新选择时间", "pay_way", "");
        double price = money(days * d(c, "city_price"));
        String n = number();
        if (!"wallet".equals(r.s("pay_way")))
            return obj("code", 1, "msg", "成功", "pay_way", r.s("pay_way"), "orderInfo", "app_id=ling&method=alipay.trade.app.pay&out_trade_no=" + n + "&total_amount=" + price + "&subject=广告支付");
        if (d(wallet(i(u, "id")), "wallet_money") < price) return obj("code", 0, "msg", "钱包余额不足，请先充值", "pay_way", "");
        walletBook(i(u, "id"), -price, 6, "广告支付", n);
        insert("ad", "id", obj("store_id", i(st, "id"), "menu_id", r.i("menu_id"), "city_name", s(c, "city"), "cid", i(c, "cid"), "ad_type", type,
                "start_time", start, "end_time", end, "sort", 1, "pay_number", n, "money", price, "img_path", r.s("fileName"), "watch_num", 0, "click_num", 0));
        insert("paylog", "id", obj("arder_number", n, "pay_time", now(), "money", price, "trade_type", "钱包支付", "buyer_log_id", s(u, "phone"), "trade_no", number()));
        return obj("code", 1, "msg", "支付成功", "pay_way", "");
    }

    /** ad/updateAd {key, id, fileName}: a new picture for the store's ad. */
    static Object updateAd(Req r) {
        JsonObject st = r.store(), ad = one("ad", "id", r.i("id"));
        if (ad == null || i(ad, "store_id") != i(st, "id")) return fail("广告不存在");
        if (r.s("fileName").isEmpty()) return fail("请上传广告图片");
        ad.addProperty("img_path", r.s("fileName"));
        return obj("code", 1, "msg", "修改成功");
    }

    // ---- landmarks ----

    static JsonObject myLandMark(Req r) {
        JsonObject m = one("landmark", "id", r.i("id"));
        if (m == null || i(m, "store_id") != i(r.store(), "id")) throw new Fail(-1, "地标不存在");
        return m;
    }

    /** landmark/findStoreLandMarkList {key, store_id}: the landmarks of the user's store. */
    static Object storeLandMarks(Req r) { return ok(arr(all("landmark", "store_id", i(r.store(), "id")))); }

    /** landmark/updateLandMarkLocation {key, id, longitude, latitude, address}. */
    static Object updateLandMarkLocation(Req r) {
        JsonObject m = myLandMark(r);
        m.addProperty("longitude", r.d("longitude"));
        m.addProperty("latitude", r.d("latitude"));
        m.addProperty("address", r.s("address"));
        return obj("code", 1, "msg", "保存成功");
    }

    /** landmark/storeUpdateLandMarkName {key, id, name}. */
    static Object updateLandMarkName(Req r) {
        if (r.s("name").isEmpty()) return fail("名称不能为空");
        myLandMark(r).addProperty("name", r.s("name"));
        return obj("code", 1, "msg", "保存成功");
    }

    // ---- certification ----

    /**
     * user/findCompanyData {key}: the enterprise application (CertiEnterprise, status 0 draft, 3 under
     * review, 1 approved, 2 store active) and year_money (1 = the year's fee is paid); code 0 when none.
     */
    static Object companyData(Req r) {
        JsonObject c = StoreApi.company(i(r.user(), "id"));
        return c == null ? obj("code", 0, "msg", "没有企业认证信息", "year_money", 0) : obj("code", 1, "msg", "成功", "data", c, "year_money", i(c, "year_money"));
    }

    /** user/updateCompanyStatus {key, status}: the applicant may only submit (3). */
    static Object updateCompanyStatus(Req r) {
        JsonObject c = StoreApi.company(i(r.user(), "id"));
        if (c == null) return fail("请先完善企业信息");
        if (r.i("status") != 3 || s(c, "company_name").isEmpty() || s(c, "boss_name").isEmpty() || i(c, "year_money") != 1) return fail("提交失败");
        c.addProperty("status", 3);
        return obj("code", 1, "msg", "提交成功");
    }

    /** user/updateStoreCompany {key, intro, zhengshu1-3, fengcai1-3}. */
    static Object updateStoreCompany(Req r) {
        JsonObject c = StoreApi.company(i(r.user(), "id"));
        if (c == null) return fail("没有企业认证信息");
        for (String k : new String[]{"intro", "zhengshu1", "zhengshu2", "zhengshu3", "fengcai1", "fengcai2", "fengcai3"}) c.addProperty(k, r.s(k));
        return obj("code", 1, "msg", "保存成功");
    }

    /** The logged-in user's enterprise application, made (status 0, fee unpaid) when there is none. */
    static JsonObject myCompany(Req r) {
        int uid = i(r.user(), "id");
        JsonObject c = StoreApi.company(uid);
        if (c == null) {
            c = insert("company", "id", obj("user_id", uid, "status", 0, "note", "", "year_money", 0, "company_license", ""));
            for (String k : new String[]{"company_name", "company_address", "boss_name", "boss_card", "intro", "fengcai1", "fengcai2", "fengcai3", "zhengshu1", "zhengshu2", "zhengshu3"}) c.addProperty(k, "");
        }
        return c;
    }

    /** user/updateCompanyBoss {key, boss_name, boss_card}: the legal person. */
    static Object updateCompanyBoss(Req r) {
        if (r.s("boss_name").isEmpty() || r.s("boss_card").length() < 15) return fail("法人信息不完整");
        JsonObject c = myCompany(r);
        c.addProperty("boss_name", r.s("boss_name"));
        c.addProperty("boss_card", r.s("boss_card"));
        return obj("code", 1, "msg", "保存成功");
    }

    /** user/updateCompanyInfo {key, company_name, company_address, fileName}: fileName is the licence picture ("" keeps it). */
    static Object updateCompanyInfo(Req r) {
        if (r.s("company_name").isEmpty() || r.s("company_address").isEmpty()) return fail("企业信息不完整");
        JsonObject c = myCompany(r);
        if (r.s("fileName").isEmpty() && s(c, "company_license").isEmpty()) return fail("请上传营业执照");
        c.addProperty("company_name", r.s("company_name"));
        c.addProperty("company_address", r.s("company_address"));
        if (!r.s("fileName").isEmpty()) c.addProperty("company_license", r.s("fileName"));
        return obj("code", 1, "msg", "保存成功");
    }

    /** user/updateCompanyBasic {key, company_name, company_address, website, ..., intro, logo, fengcai1-3}: pictures "" are kept. */
    static Object updateCompanyBasic(Req r) {
        if (r.s("company_name").isEmpty() || r.s("company_address").isEmpty() || r.s("intro").isEmpty()) return fail("请完善信息后再提交");
        JsonObject c = myCompany(r);
        for (String k : new String[]{"company_name", "company_address", "website", "industry", "staff", "xingzhi", "level", "group_intro", "intro"}) c.addProperty(k, r.s(k));
        c.addProperty("shangshi", r.i("shangshi"));
        c.addProperty("financing", r.i("financing"));
        for (String k : new String[]{"logo", "fengcai1", "fengcai2", "fengcai3"}) if (!r.s(k).isEmpty()) c.addProperty(k, r.s(k));
        return obj("code", 1, "msg", "保存成功");
    }

    static final double YEAR_PRICE = 300;

    /** user/payCompanyYear {key}: pays the year's fee (YEAR_PRICE) from the wallet, which submits the application (status 3). */
    static Object payCompanyYear(Req r) {
        JsonObject u = r.user(), c = StoreApi.company(i(u, "id"));
        if (c == null || s(c, "company_name").isEmpty() || s(c, "boss_name").isEmpty()) return fail("请完善信息后再提交");
        if (i(c, "year_money") == 1) return fail("年费已缴纳");
        if (d(wallet(i(u, "id")), "wallet_money") < YEAR_PRICE) return fail("钱包余额不足，请先充值");
        walletBook(i(u, "id"), -YEAR_PRICE, 8, "企业店铺年费", number());
        c.addProperty("year_money", 1);
        c.addProperty("status", 3);
        return obj("code", 1, "msg", "提交成功");
    }

    /** user/certificationGeti {key, card_name, card_number, card_address}: personal certification. */
    static Object certificationGeti(Req r) {
        JsonObject u = r.user();
        if (r.s("card_name").isEmpty() || r.s("card_number").length() < 15 || r.s("card_address").isEmpty()) return fail("认证信息不完整");
        t("certification").removeIf(x -> i(x, "user_id") == i(u, "id"));
        insert("certification", "id", obj("user_id", i(u, "id"), "card_name", r.s("card_name"), "card_number", r.s("card_number"),
                "card_address", r.s("card_address"), "create_time", now()));
        if (i(u, "certification") == 0) u.addProperty("certification", 1);
        return obj("code", 1, "msg", "提交成功");
    }

    /** user/certificationGetiImg {key, card_front, card_back, card_hand}: the ID photos (uploaded names) of the personal certification. */
    static Object certificationGetiImg(Req r) {
        JsonObject cert = one("certification", "user_id", i(r.user(), "id"));
        if (cert == null) return fail("请先填写身份信息");
        if (r.s("card_front").isEmpty() || r.s("card_back").isEmpty() || r.s("card_hand").isEmpty()) return fail("请上传身份证照片");
        for (String k : new String[]{"card_front", "card_back", "card_hand"}) cert.addProperty(k, r.s(k));
        return obj("code", 1, "msg", "提交成功");
    }
}
