/*
 * Stand-in for the face cloud the face SDK (com.fendetia.facesdk) signs in with: a JDK HTTP server
 * answering the SDK's /v1/... calls in its convention ({status: 200, data: {...}} or
 * {status, error_code, message}). It keeps in memory the app tokens it issued, the users with
 * their enrolled faces and their access tokens, and compares faces for real: a face picture is
 * reduced to a 16x16 gray thumbnail (zero mean, unit variance) and two faces match when the
 * thumbnails correlate >= 0.9 at one of the four quarter turns. The port comes from system property
 * "ling.facecloud" (the SDK's setting, default http://127.0.0.1:8687).
 */
package facecloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class FaceCloud {
    static final int SIDE = 16;
    static final double MATCH = 0.9;
    static final long APP_TOKEN_SECONDS = 7200, ACCESS_TOKEN_SECONDS = 30 * 24 * 3600;

    static class User {
        String uid, phone, name = "", email = "", info = "", openId, requestToken;
        double[] face;
        boolean frozen, emailVerified;
    }

    static class Session {
        String uid;
        long expires;
    }

    private static HttpServer server;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, User> users = new HashMap<>();          // by uid
    private static final Map<String, Long> appTokens = new HashMap<>();      // token -> expiry (s)
    private static final Map<String, Session> sessions = new HashMap<>();    // access token
    private static final Map<String, String> authCodes = new HashMap<>();    // auth_code -> uid
    private static final Map<String, Integer> smsCount = new HashMap<>();    // phone -> codes sent

    /** Starts the server on the port of "ling.facecloud" unless it runs already. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            int port = URI.create(System.getProperty("ling.facecloud", "http://127.0.0.1:8687")).getPort();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("face cloud cannot start", e);
        }
        server.createContext("/v1/", FaceCloud::handle);
        server.start();
    }

    /** Forgets every token, user and face (a fresh cloud, for tests). */
    public static synchronized void reset() {
        users.clear();
        appTokens.clear();
        sessions.clear();
        authCodes.clear();
        smsCount.clear();
    }

    /**
     * Enrols (or replaces) the face of the app's user appUid: the picture is the gray (Y) plane at
     * the start of a width x height camera frame, e.g. an NV21 preview frame.
     */
    public static synchronized void enrolFace(String appUid, String phone, byte[] frame, int width, int height) {
        double[] sum = new double[SIDE * SIDE];
        int[] count = new int[SIDE * SIDE];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = y * SIDE / height * SIDE + x * SIDE / width;
                sum[cell] += frame[y * width + x] & 0xff;
                count[cell]++;
            }
        }
        User user = users.get(appUid);
        if (user == null) {
            user = newUser(appUid, phone);
        }
        user.phone = phone;
        user.face = normalise(sum, count);
    }

    private static User newUser(String uid, String phone) {
        User user = new User();
        user.uid = uid;
        user.phone = phone;
        user.openId = UUID.randomUUID().toString();
        user.requestToken = token();
        users.put(uid, user);
        return user;
    }

    // ---- the calls ----

    private static void handle(HttpExchange ex) throws IOException {
        JsonObject answer;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parse(ex, p, files);
            synchronized (FaceCloud.class) {
                answer = answer(ex.getRequestURI().getPath(), p, files);
            }
        } catch (RuntimeException e) {
            answer = error(1000, String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        long now = System.currentTimeMillis() / 1000;
        if (path.equals("/v1/app/app_token")) {
            if (p.getOrDefault("app_id", "").isEmpty()) return error(1001, "missing \"app_id\"");
            String token = token();
            appTokens.put(token, now + APP_TOKEN_SECONDS);
            JsonObject data = new JsonObject();
            data.addProperty("app_token", token);
            data.addProperty("expired", now + APP_TOKEN_SECONDS);
            data.addProperty("rights", "needHackDetect");
            return ok(data);
        }
        Long appExpiry = appTokens.get(p.get("app_token"));
        if (appExpiry == null) return error(1002, "invalid \"app_token\"");
        if (appExpiry < now) return error(1006, "app_token expired");
        String phone = p.getOrDefault("phone", "");
        User byPhone = null;
        for (User u : users.values()) {
            if (!phone.isEmpty() && phone.equals(u.phone)) byPhone = u;
        }
        double[] face = files.containsKey("face") ? feature(files.get("face")) : null;
        JsonObject data = new JsonObject();
        switch (path) {
            case "/v1/app/uid_authorized":
            case "/v1/app/openid_authorized": {
                User user = path.endsWith("uid_authorized") ? users.get(p.get("app_uid")) : byOpenId(p.get("open_id"));
                data.addProperty("authorized", user != null && user.face != null);
                if (user == null || user.face == null) return ok(data);
                data.addProperty("access_token", session(user));
                JsonObject body = ok(data);
                body.addProperty("access_token_expired", now + ACCESS_TOKEN_SECONDS);
                return body;
            }
            case "/v1/user/sdk_login": {
                if (byPhone == null || byPhone.face == null) return error(1020, "missing face");
                if (byPhone.frozen) return error(1017, "account frozen");
                if (face == null) return error(1012, "no face");
                if (similarity(face, byPhone.face) < MATCH) return error(1013, "face not match");
                return ok(signedIn(byPhone, data));
            }
            case "/v1/user/sdk_onekey_signup": {
                if (byPhone != null && byPhone.face != null) return error(1014, "phone already signed up");
                if (face == null) return error(1012, "no face");
                String uid = p.getOrDefault("app_uid", "");
                User user = byPhone != null ? byPhone : newUser(uid.isEmpty() ? "u" + (users.size() + 1) : uid, phone);
                user.face = face;
                user.name = p.getOrDefault("name", "");
                user.email = p.getOrDefault("email", "");
                user.info = p.getOrDefault("info", "");
                return ok(signedIn(user, data));
            }
            case "/v1/app/request_token": { // 代填信息: the face marks the phone; auth_code later finds the user
                if (face == null) return error(1012, "no face");
                User user = byPhone != null ? byPhone : newUser("u" + (users.size() + 1), phone);
                if (user.face != null && similarity(face, user.face) < MATCH) return error(1013, "face not match");
                if (user.frozen) return error(1017, "account frozen");
                user.face = face;
                authCodes.put(p.getOrDefault("auth_code", ""), user.uid);
                data.addProperty("app_uid", user.uid);
                return ok(data);
            }
            case "/v1/app/request_rebundle_account":
            case "/v1/app/request_thaw_account": {
                if (byPhone == null) return error(1020, "missing face");
                if (face == null) return error(1012, "no face");
                if (path.endsWith("thaw_account")) {
                    if (byPhone.face == null || similarity(face, byPhone.face) < MATCH) return error(1013, "face not match");
                    byPhone.frozen = false;
                } else {
                    byPhone.face = face;
                }
                data.addProperty("app_uid", byPhone.uid);
                return ok(data);
            }
            case "/v1/user/get_auth_code": {
                if (byPhone != null && byPhone.frozen) return error(1017, "account frozen");
                int sent = smsCount.getOrDefault(phone, 0);
                if (sent >= 5) return error(1010, "too many codes today");
                smsCount.put(phone, sent + 1);
                // The code is only printed to standard output and is not stored, so no later call
                // checks it. A real face cloud sends it to the phone by SMS.
                System.out.println("face cloud: SMS code " + (100000 + RANDOM.nextInt(900000)) + " to " + phone);
                return ok(data);
            }
            case "/v1/user/secure_email/send_verify": {
                User user = null;
                for (User u : users.values()) {
                    if (u.requestToken.equals(p.get("request_token"))) user = u;
                }
                if (user == null || !p.getOrDefault("email", "").contains("@")) return error(1011, "secure email error");
                user.email = p.get("email");
                user.emailVerified = false;
                // The mail is only logged. emailVerified is never set to true in this stub, so
                // secure_email/check keeps answering isVerified false. A real face cloud sends the
                // verification mail.
                System.out.println("face cloud: verification mail to " + user.email);
                data.addProperty("email", user.email);
                return ok(data);
            }
            case "/v1/user/secure_email/check": {
                User user = null;
                for (User u : users.values()) {
                    if (!u.email.isEmpty() && u.email.equals(p.get("email"))) user = u;
                }
                data.addProperty("isSet", user != null);
                data.addProperty("isVerified", user != null && user.emailVerified);
                data.addProperty("email", user == null ? "" : user.email);
                return ok(data);
            }
            case "/v1/app/get_attributes":
                return attributes(files.get("face"), data);
            case "/v1/sdk/update_files":
                data.add("files", new JsonArray()); // no newer engine than the app's
                return ok(data);
            case "/v1/sdk/analytics":
                System.out.println("face cloud: analytics " + p.getOrDefault("events", "") + " liveness " + p.getOrDefault("liveness_scores", ""));
                return ok(data);
            default:
                break;
        }
        // the calls of a signed-in user
        Session session = sessions.get(p.get("access_token"));
        if (session == null) return error(1002, "invalid \"access_token\"");
        if (session.expires < now) return error(1007, "access_token expired");
        User user = users.get(session.uid);
        switch (path) {
            case "/v1/user/verify":
                if (user.frozen) return error(1017, "account frozen");
                if (user.face == null) return error(1020, "missing face");
                if (face == null) return error(1012, "no face");
                double score = similarity(face, user.face);
                data.addProperty("verify", score >= MATCH);
                data.addProperty("score", Math.round(score * 100) / 100.0);
                return ok(data);
            case "/v1/user/sdk_logout":
                sessions.remove(p.get("access_token"));
                return ok(data);
            case "/v1/app/user_info": {
                user.info = p.getOrDefault("info", "");
                JsonObject body = ok(data);
                body.addProperty("access_token_expired", session.expires);
                return body;
            }
            case "/v1/user/get_attributes":
                return attributes(files.get("face"), data);
            default:
                return error(1001, "unknown call " + path);
        }
    }

    private static JsonObject signedIn(User user, JsonObject data) {
        data.addProperty("access_token", session(user));
        data.addProperty("app_uid", user.uid);
        data.addProperty("open_id", user.openId);
        data.addProperty("server_request_token", user.requestToken);
        data.addProperty("resource_id", user.uid);
        data.addProperty("info", user.info);
        data.addProperty("face", "");
        data.addProperty("expired", sessions.get(data.get("access_token").getAsString()).expires);
        return data;
    }

    /** What can be read from the face picture: its size and brightness. */
    private static JsonObject attributes(byte[] picture, JsonObject data) {
        BufferedImage image = picture == null ? null : read(picture);
        if (image == null) return error(1012, "no face");
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                sum += gray(image.getRGB(x, y));
            }
        }
        data.addProperty("width", image.getWidth());
        data.addProperty("height", image.getHeight());
        data.addProperty("brightness", sum / (image.getWidth() * image.getHeight()));
        return ok(data);
    }

    private static User byOpenId(String openId) {
        for (User u : users.values()) {
            if (u.openId.equals(openId)) return u;
        }
        return null;
    }

    private static String session(User user) {
        Session s = new Session();
        s.uid = user.uid;
        s.expires = System.currentTimeMillis() / 1000 + ACCESS_TOKEN_SECONDS;
        String token = token();
        sessions.put(token, s);
        return token;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.add("data", data);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 400);
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return o;
    }

    // ---- faces ----

    /** The thumbnail of an uploaded picture, null if it is no picture or shows nothing. */
    static double[] feature(byte[] picture) {
        BufferedImage image = read(picture);
        if (image == null) return null;
        double[] sum = new double[SIDE * SIDE];
        int[] count = new int[SIDE * SIDE];
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = y * SIDE / h * SIDE + x * SIDE / w;
                sum[cell] += gray(image.getRGB(x, y));
                count[cell]++;
            }
        }
        return normalise(sum, count);
    }

    private static BufferedImage read(byte[] picture) {
        try {
            return ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            return null;
        }
    }

    private static int gray(int rgb) {
        return (int) (0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff));
    }

    /** Cell means to zero mean and unit variance; null for a flat picture. */
    private static double[] normalise(double[] sum, int[] count) {
        double[] f = new double[sum.length];
        double mean = 0, var = 0;
        for (int i = 0; i < f.length; i++) {
            f[i] = count[i] == 0 ? 0 : sum[i] / count[i];
            mean += f[i] / f.length;
        }
        for (double v : f) var += (v - mean) * (v - mean) / f.length;
        if (var < 1) return null;
        for (int i = 0; i < f.length; i++) f[i] = (f[i] - mean) / Math.sqrt(var);
        return f;
    }

    /** Best correlation of a with b turned by 0, 90, 180 or 270 degrees. */
    static double similarity(double[] a, double[] b) {
        double best = -1;
        double[] turned = b;
        for (int t = 0; t < 4; t++) {
            double c = 0;
            for (int i = 0; i < a.length; i++) c += a[i] * turned[i] / a.length;
            best = Math.max(best, c);
            double[] next = new double[SIDE * SIDE];
            for (int y = 0; y < SIDE; y++) {
                for (int x = 0; x < SIDE; x++) next[x * SIDE + (SIDE - 1 - y)] = turned[y * SIDE + x];
            }
            turned = next;
        }
        return best;
    }

    // ---- requests ----

    private static void parse(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            body = buf.toByteArray();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1), p, files);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, byte[] boundary, Map<String, String> p, Map<String, byte[]> files) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // part ends with CRLF
            int n = head.indexOf("name=\"");
            String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=")) {
                files.put(name, value);
            } else {
                p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
