// Stand-in for the app's backend: one JDK HTTP server answering the app's "/mobile/<area>/<name>.html"
// calls from in-memory state seeded from stubs/server/seed.json, plus file upload and /files/ serving.
// Run alone: java -cp <classes>:<gson.jar> backend.Backend [port]
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend extends Api {

    interface Call { Object answer(Req r) throws Exception; }

    /** Path below /mobile/ (without ".html") -> endpoint. New endpoints are added here. */
    static final Map<String, Call> ROUTES = new LinkedHashMap<>();

    static void route(String path, Call c) { ROUTES.put(path, c); }

    static {
        route("upload", Backend::upload);
        // account, user, SMS
        route("user/login", AccountApi::login);
        route("user/loginBySms", AccountApi::loginBySms);
        route("user/findUserByKey", AccountApi::findUserByKey);
        route("user/setPwdSendSms", AccountApi::setPwdSendSms);
        route("user/registerSendSms", AccountApi::registerSendSms);
        route("user/register_new", AccountApi::registerNew);
        route("user/registerSetPwd", AccountApi::registerSetPwd);
        route("user/registerSetInfo", AccountApi::registerSetInfo);
        route("user/resetPwd", AccountApi::resetPwd);
        route("user/updateUserPhone", AccountApi::updateUserPhone);
        route("user/updateUser", AccountApi::updateUser);
        route("user/updateHeadimg", AccountApi::updateHeadimg);
        route("user/bindAxb", AccountApi::bindAxb);
        route("MongoDB/recode", AccountApi::chatRecord);
        // home, map, search, categories
        route("user/categoryListByPid", HomeApi::categoryListByPid);
        route("product/findProductListByTypeParent", HomeApi::productsByTypeParent);
        route("product/findProductListByTypeChild", HomeApi::productsByTypeChild);
        route("search/searchMoreKey", HomeApi::searchMoreKey);
        route("search/searchKeyStoreList", HomeApi::searchKeyStoreList);
        route("search/searchKeyProductList", HomeApi::searchKeyProductList);
        route("ad/findAdListByCity", HomeApi::adListByCity);
        route("ad/addAdClickNum", HomeApi::addAdClickNum);
        route("ad_company/findMapPageListAd", HomeApi::mapPageAd);
        route("ad_company/findMapPageListView", HomeApi::mapPageView);
        route("ad_company/findStoreBackAdList", HomeApi::storeBackAdList);
        route("landmark/findNearLandMarkList", HomeApi::nearLandMarks);
        // store pages, follows, favourites
        route("store/findStore", StoreApi::findStore);
        route("store/findStoreHomeData", StoreApi::storeHomeData);
        route("store/findStoreHomeJianJie", StoreApi::storeHomeJianJie);
        route("store/addVisitor", StoreApi::addVisitor);
        route("store/addProductTraffic", StoreApi::addProductTraffic);
        route("store/addCallHistory", StoreApi::addCallHistory);
        route("store/guanzhuStore", StoreApi::focus);
        route("store/cancelFocus", StoreApi::cancelFocus);
        route("product/findProductData", StoreApi::productData);
        route("product/findProductCommentsList", StoreApi::productComments);
        route("product/findStoreCommentsList", StoreApi::storeComments);
        route("product/favorProduct", StoreApi::favor);
        route("product/cancelFavorProduct", StoreApi::cancelFavor);
        route("product/checkFavorProduct", StoreApi::checkFavor);
        route("product/findFavorProductList", StoreApi::favorList);
        route("product/findZujiProductList", StoreApi::zujiList);
        route("store/findGuanzhuStoreList", StoreApi::guanzhuList);
        // cart, orders, addresses, red packets, comments
        route("order/addCart", OrderApi::addCart);
        route("order/deleteCart", OrderApi::deleteCart);
        route("order/updateCartNum", OrderApi::updateCartNum);
        route("order/findCartListByUid", OrderApi::cartList);
        route("order/addOrder", OrderApi::addOrder);
        route("order/addOrderProduct", OrderApi::addOrderProduct);
        route("order/findOrderByOrderNumber", OrderApi::orderByNumber);
        route("order/findAllOrderListByUid", OrderApi::allOrders);
        route("order/findDaiFuKuanListByUid", OrderApi::unpaidOrders);
        route("order/findFuWuListByUid", OrderApi::inServiceOrders);
        route("order/findUserOrderCount", OrderApi::orderCount);
        route("order/payOrder", OrderApi::payOrder);
        route("order/deleteOrder", OrderApi::deleteOrder);
        route("order/closeOrder", OrderApi::closeOrder);
        route("order/finishFuWu", OrderApi::finishFuWu);
        route("order/addOrderTuiKuan", OrderApi::addOrderTuiKuan);
        route("order/updateOrderTuiKuan", OrderApi::updateOrderTuiKuan);
        route("order/addProductComment", OrderApi::addProductComment);
        route("order/findUserAddressMoren", OrderApi::defaultAddress);
        route("order/findUserAddressList", OrderApi::addressList);
        route("user/addAddress", OrderApi::addAddress);
        route("redpacket/findRedPacketListByUserId", OrderApi::redPackets);
        route("redpacket/findRedPacketListByStore", OrderApi::redPacketsForStore);
        route("redpacket/findRedPacketAllMoneyByUserId", OrderApi::redPacketMoney);
        // wallet, ling money, invitations
        route("user/findUserWallet", WalletApi::findUserWallet);
        route("user/findWalletOrderList", WalletApi::walletOrders);
        route("user/addWalletPwd", WalletApi::addWalletPwd);
        route("user/updateWalletPwd", WalletApi::updateWalletPwd);
        route("user/updateWalletPwdByPhone", WalletApi::updateWalletPwdByPhone);
        route("wallet/walletTixian", WalletApi::tixian);
        route("wallet/findWalletTiXianHistoryList", WalletApi::tixianHistory);
        route("wallet/deleteItem", WalletApi::deleteItem);
        route("wallet/findUserLingMoney", WalletApi::lingMoney);
        route("bandcard/findBandCardListByUidAndTixian", WalletApi::bandCards);
        route("bandcard/addBandCard", WalletApi::addBandCard);
        route("wallet/chongzhi", WalletApi::chongzhi);
        route("wallet/chongzhiSuccess", WalletApi::chongzhiSuccess);
        route("paylog/findPayLogByNumber", WalletApi::payLog);
        route("invite/findUserInviteList", WalletApi::inviteList);
        route("invite/findUserInviteCode", WalletApi::inviteCode);
        route("invite/addUserInviteMa", WalletApi::addInviteCode);
        // posted requests (fabu) and grabbing them
        route("order/findFaBuListByUid", FabuApi::myFabuList);
        route("user/addFabu", FabuApi::addFabu);
        route("user/updateFabu", FabuApi::updateFabu);
        route("user/closeFabu", FabuApi::closeFabu);
        route("store/findNearFaBuList", FabuApi::nearFabuList);
        route("order/addQiangOrder", FabuApi::addQiangOrder);
        route("store/findMyQiangDanList", FabuApi::myQiangList);
        route("order/tuikuanQiangOrder", FabuApi::tuikuanQiangOrder);
        route("order/deleteQiangOrder", FabuApi::deleteQiangOrder);
        // merchant back office
        route("store/addStore", MerchantApi::addStore);
        route("store/findStoreBackData", MerchantApi::backData);
        route("store/updateWorkStatus", MerchantApi::updateWorkStatus);
        route("store/findStoreTypeByUserId", MerchantApi::storeType);
        route("store/storeUpdateType", MerchantApi::updateStoreType);
        route("store/findStoreLocationOpen", MerchantApi::locationOpen);
        route("store/updateStoreLocationOpen", MerchantApi::updateLocationOpen);
        route("store/updateLocation", MerchantApi::updateLocation);
        route("store/updateStore", MerchantApi::updateStore);
        route("store/updateStoreIntro", MerchantApi::updateStoreIntro);
        route("store/findTrafficList", MerchantApi::trafficList);
        route("store/findServerStoreOrderList", MerchantApi::storeOrders);
        route("store/findStoreOrderWaitPayList", MerchantApi::storeUnpaidOrders);
        route("store/findStoreOrderTuiKuanList", MerchantApi::storeRefunds);
        route("product/findMerchantProductList", MerchantApi::products);
        route("product/updateProduct", MerchantApi::updateProduct);
        route("product/deleteProduct", MerchantApi::deleteProduct);
        route("product/addProduct", MerchantApi::addProduct);
        route("product/addProductDetail", MerchantApi::addProductDetail);
        route("product/updateProductDetail", MerchantApi::updateProductDetail);
        route("product/findProductDetailModelList", MerchantApi::detailModels);
        route("ad/findStoreAdList", MerchantApi::storeAds);
        route("ad/deleteAd", MerchantApi::deleteAd);
        route("ad/findCityPriceByCity", MerchantApi::cityPrice);
        route("ad/findAdMapCenterByCity2", MerchantApi::bookedAds);
        route("ad/addAd", MerchantApi::addAd);
        route("ad/updateAd", MerchantApi::updateAd);
        route("landmark/findStoreLandMarkList", MerchantApi::storeLandMarks);
        route("landmark/updateLandMarkLocation", MerchantApi::updateLandMarkLocation);
        route("landmark/storeUpdateLandMarkName", MerchantApi::updateLandMarkName);
        route("user/findCompanyData", MerchantApi::companyData);
        route("user/updateCompanyStatus", MerchantApi::updateCompanyStatus);
        route("user/updateStoreCompany", MerchantApi::updateStoreCompany);
        route("user/certificationGeti", MerchantApi::certificationGeti);
        route("user/certificationGetiImg", MerchantApi::certificationGetiImg);
        route("user/updateCompanyBoss", MerchantApi::updateCompanyBoss);
        route("user/updateCompanyInfo", MerchantApi::updateCompanyInfo);
        route("user/updateCompanyBasic", MerchantApi::updateCompanyBasic);
        route("user/payCompanyYear", MerchantApi::payCompanyYear);
        // app releases
        route("version/findNewVersion", VersionApi::findNewVersion);
    }

    static HttpServer server;

    /** FileUtils.uploadFile/uploadMoreFile: every file part is kept under its file name and served under /files/. */
    static Object upload(Req r) {
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) files.put(f.getKey().substring(f.getKey().lastIndexOf('/') + 1), f.getValue());
        if (r.files.isEmpty()) return fail("没有文件");
        if (r.files.size() == 1 && !r.s("fileName").isEmpty()) files.put(r.s("fileName"), r.files.values().iterator().next());
        return obj("code", 1, "msg", "上传成功", "fileName", r.files.keySet().iterator().next());
    }

    /** Starts the server on the port (once; later calls do nothing). */
    public static synchronized void start(int port) {
        if (server != null) return;
        load();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("backend cannot listen on " + port, e);
        }
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.start();
        System.out.println("[backend] listening on 127.0.0.1:" + port);
    }

    /** Starts the server on the port of the app's setting "ling.server" (default http://127.0.0.1:8686). */
    public static void ensureStarted() {
        start(URI.create(System.getProperty("ling.server", "http://127.0.0.1:8686")).getPort());
    }

    /** Forgets all changes: reloads the seed, drops sessions, SMS codes and uploads. */
    public static synchronized void reset() { load(); }

    /** The last SMS code sent to a phone (what its owner reads on the phone), 0 if none. */
    public static int smsCode(String phone) {
        synchronized (Api.class) { Integer r = sms.get(phone); return r == null ? 0 : r; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) start(Integer.parseInt(args[0])); else ensureStarted();
        facecloud.FaceCloud.ensureStarted();
        Thread.currentThread().join();
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] f = files.get(path.substring(path.lastIndexOf('/') + 1));
                // A byte range ("Range: bytes=a-b", as download managers ask) is answered 206 with its Content-Range.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (f != null && m.matches() && Long.parseLong(m.group(1)) < f.length) {
                    int a = Integer.parseInt(m.group(1)), b = m.group(2).isEmpty() ? f.length - 1 : (int) Math.min(f.length - 1, Long.parseLong(m.group(2)));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + f.length);
                    send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(f, a, b + 1));
                    return;
                }
                send(ex, f == null ? 404 : 200, String.valueOf(java.net.URLConnection.guessContentTypeFromName(path)), f == null ? new byte[0] : f);
                return;
            }
            Call c = path.startsWith("/mobile/") && path.endsWith(".html") ? ROUTES.get(path.substring(8, path.length() - 5)) : null;
            if (c == null) {
                send(ex, 404, "text/plain", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = parse(ex);
            Object answer;
            synchronized (Api.class) {
                try {
                    answer = c.answer(r);
                } catch (Fail f) {
                    answer = obj("code", f.code, "msg", f.getMessage());
                } catch (com.google.gson.JsonParseException | IllegalStateException | IllegalArgumentException | ClassCastException e) {
                    answer = fail("数据格式错误");
                }
            }
            if (answer instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", (answer instanceof JsonElement ? answer.toString() : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** Query params, then the body: url-encoded form or multipart/form-data (text fields and file parts). */
    static Req parse(HttpExchange ex) throws java.io.IOException {
        Req r = new Req();
        form(r, ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            // ISO-8859-1 keeps every byte as one char, so file parts are copied unchanged.
            String body = new String(bo.toByteArray(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = new String(part.substring(0, h).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) r.files.put(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content.getBytes(StandardCharsets.ISO_8859_1));
                else r.p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            form(r, new String(bo.toByteArray(), StandardCharsets.UTF_8));
        }
        return r;
    }

    static void form(Req r, String s) throws java.io.UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) r.p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }
}
