// Stand-in for the app's backend: shared state (tables of JSON records seeded from seed.json, key
// sessions, SMS codes, uploaded files) and the helpers every area class (AccountApi, OrderApi, ...) uses.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

abstract class Api {
    static final Gson GSON = new Gson();
    static final Random RND = new Random();
    /** Table name -> records; a record is the JSON object the app reads. */
    static Map<String, List<JsonObject>> db = new HashMap<>();
    /** Session key -> user id. */
    static Map<String, Integer> sessions = new HashMap<>();
    /** Phone -> last SMS code sent to it. */
    static Map<String, Integer> sms = new HashMap<>();
    /** Uploaded files by name, served under /files/. */
    static Map<String, byte[]> files = new HashMap<>();

    /** A failed call: answered as {"code":code,"msg":msg}. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: query and form params merged, and the uploaded file parts. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k) { try { return (int) Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
        double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
        JsonObject json(String k) { return s(k).isEmpty() ? new JsonObject() : JsonParser.parseString(s(k)).getAsJsonObject(); }

        /** The logged-in user of the "key" param, or null. */
        JsonObject userOrNull() {
            Integer id = sessions.get(s("key"));
            return id == null ? null : one("user", "id", id);
        }

        /** The logged-in user; an unknown key fails with code -1 "请先登录". */
        JsonObject user() {
            JsonObject u = userOrNull();
            if (u == null) throw new Fail(-1, "请先登录");
            return u;
        }

        /** The logged-in user's store. */
        JsonObject store() {
            JsonObject st = one("store", "id", Api.i(user(), "store_id"));
            if (st == null) throw new Fail(-1, "您还没有店铺");
            return st;
        }
    }

    // ---- state ----

    static synchronized void load() {
        File f = new File("stubs/server/seed.json");
        try {
            // Run from elsewhere: the classes are in <project>/target/classes.
            if (!f.exists()) f = new File(new File(Api.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "../../stubs/server/seed.json");
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            db = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement r : e.getValue().getAsJsonArray()) rows.add(r.getAsJsonObject());
                db.put(e.getKey(), rows);
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend seed not readable: " + f, e);
        }
        sessions = new HashMap<>();
        sms = new HashMap<>();
        files = new HashMap<>();
        for (JsonObject p : t("files")) files.put(s(p, "name"), PICTURES.computeIfAbsent(s(p, "name") + s(p, "color"), k -> picture(s(p, "name"), Integer.parseInt(s(p, "color"), 16))));
        for (JsonObject v : t("version")) files.put(s(v, "file"), VersionApi.apk(v));
    }

    static final Map<String, byte[]> PICTURES = new HashMap<>();

    /** A plain one-colour placeholder picture, encoded as its name's extension says (png, jpg, gif). */
    static byte[] picture(String name, int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, name.endsWith(".jpg") ? "jpg" : name.substring(name.lastIndexOf('.') + 1), o);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    static List<JsonObject> t(String table) { return db.computeIfAbsent(table, k -> new ArrayList<>()); }

    static List<JsonObject> all(String table, Predicate<JsonObject> p) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : t(table)) if (p.test(o)) r.add(o);
        return r;
    }

    static List<JsonObject> all(String table, String field, Object value) { return all(table, o -> eq(o, field, value)); }

    static JsonObject one(String table, String field, Object value) {
        for (JsonObject o : t(table)) if (eq(o, field, value)) return o;
        return null;
    }

    static boolean eq(JsonObject o, String field, Object value) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return value == null;
        if (value instanceof Number) return e.isJsonPrimitive() && e.getAsDouble() == ((Number) value).doubleValue();
        return value != null && e.getAsString().equals(value.toString());
    }

    /** Inserts a record, giving it the next free value of its id field. */
    static JsonObject insert(String table, String idField, JsonObject o) {
        int max = 0;
        for (JsonObject r : t(table)) max = Math.max(max, i(r, idField));
        o.addProperty(idField, max + 1);
        t(table).add(o);
        return o;
    }

    static int i(JsonObject o, String f) { JsonElement e = o == null ? null : o.get(f); return e == null || e.isJsonNull() ? 0 : (int) e.getAsDouble(); }
    static double d(JsonObject o, String f) { JsonElement e = o == null ? null : o.get(f); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
    static String s(JsonObject o, String f) { JsonElement e = o == null ? null : o.get(f); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    // ---- answers ----

    /** Builds a JSON object from name/value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    static JsonObject ok(Object data) { return data == null ? obj("code", 1, "msg", "成功") : obj("code", 1, "msg", "成功", "data", data); }
    static JsonObject ok() { return ok(null); }
    static JsonObject fail(String msg) { return obj("code", -1, "msg", msg); }

    static JsonArray arr(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    static int now() { return (int) (System.currentTimeMillis() / 1000); }

    /** Start of today, epoch seconds. */
    static int today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0); c.set(java.util.Calendar.SECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    static double money(double v) { return Math.round(v * 100) / 100.0; }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Distance in km between two lon/lat points. */
    static double km(double lon1, double lat1, double lon2, double lat2) {
        double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lon2 - lon1) * r / 2);
        return money(2 * 6371 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b)));
    }

    /** Makes a random 4-digit code for a phone, logs it (there is no SMS gateway) and remembers it. */
    static int sendSms(String phone) {
        int rand = 1000 + RND.nextInt(9000);
        sms.put(phone, rand);
        System.out.println("[backend] SMS to " + phone + ": " + rand);
        return rand;
    }

    static boolean smsOk(String phone, int rand) { Integer r = sms.get(phone); return r != null && r == rand; }

    // ---- views: records as the app's model classes read them ----

    static JsonObject menu(int id) {
        JsonObject m = one("menu", "id", id);
        return m == null ? obj("id", id, "pid", 0, "name", "") : m.deepCopy();
    }

    static final String[] USER_TEXTS = {"nick", "touxiang", "email", "signature", "xueli", "techang", "jobs", "now_address", "now_phone",
            "fengcai1", "fengcai2", "fengcai3", "my_code", "invite_code"};

    /** User without the password; missing texts as "". */
    static JsonObject userView(JsonObject u) {
        if (u == null) return new JsonObject();
        JsonObject o = u.deepCopy();
        o.remove("password");
        for (String k : USER_TEXTS) if (!o.has(k)) o.addProperty(k, "");
        return o;
    }

    /** Store (Store, ModelNearStore, ModelTypeStore) with its comment counts. */
    static JsonObject storeView(JsonObject st) {
        if (st == null) return new JsonObject();
        JsonObject o = st.deepCopy();
        List<JsonObject> cs = all("comment", "store_id", i(st, "id"));
        o.addProperty("allCommentsCount", cs.size());
        o.addProperty("goodCommentsCount", (int) cs.stream().filter(c -> i(c, "product_stars") >= 4).count());
        return o;
    }

    /** Product (Product, ModelNearProduct, ModelStoreHomeProduct) with its menu, store and comment counts. */
    static JsonObject productView(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.add("menu", menu(i(p, "type1") > 0 ? i(p, "type1") : i(p, "type_parent")));
        o.add("store", storeView(one("store", "id", i(p, "store_id"))));
        List<JsonObject> cs = all("comment", "product_id", i(p, "product_id"));
        o.addProperty("allCommentsCount", cs.size());
        o.addProperty("goodCommentsCount", (int) cs.stream().filter(c -> i(c, "product_stars") >= 4).count());
        return o;
    }

    static JsonObject wallet(int userId) {
        JsonObject w = one("wallet", "user_id", userId);
        if (w == null) w = insert("wallet", "wallet_id", obj("user_id", userId, "alipay_user", "", "wallet_money", 0.0, "pay_pwd", ""));
        return w;
    }

    static JsonObject lingMoney(int userId) {
        JsonObject w = one("ling_money", "user_id", userId);
        if (w == null) w = insert("ling_money", "id", obj("user_id", userId, "ling_money", 0.0, "status", 1));
        return w;
    }

    /**
     * Books money on a user's wallet (positive in, negative out) and writes the wallet record
     * (WalletOrder): order_type 1 充值 2 提现 3 商家抢单 4 产品付款 5 购买地盘 6 广告支付 7 订单退款.
     */
    static JsonObject walletBook(int userId, double amount, int type, String name, String number) {
        JsonObject w = wallet(userId);
        w.addProperty("wallet_money", money(d(w, "wallet_money") + amount));
        return insert("wallet_order", "id", obj("wallet_id", i(w, "wallet_id"), "user_id", userId, "order_money", money(Math.abs(amount)),
                "enter_out", amount >= 0 ? 1 : 2, "order_type", type, "order_name", name, "order_time", now(), "date_time", now(),
                "pay_number", number, "order_status", 4, "note", ""));
    }

    static int seq;

    /** A new order/payment number. */
    static String number() { return System.currentTimeMillis() / 1000 + String.format("%04d", ++seq % 10000); }
}
