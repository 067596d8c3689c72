// Stand-in for the app's backend: app releases (the "version" table, fields as model.Version reads them)
// and their apk files, which here are small placeholder files, not real packages.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class VersionApi extends Api {

    /** The newest release (highest now_version) with the url of its apk under /files/. */
    static Object findNewVersion(Req r) {
        JsonObject newest = null;
        for (JsonObject v : t("version")) if (newest == null || i(v, "now_version") > i(newest, "now_version")) newest = v;
        if (newest == null) return fail("没有版本信息");
        JsonObject o = newest.deepCopy();
        o.addProperty("url", "http://127.0.0.1:" + Backend.server.getAddress().getPort() + "/files/" + s(newest, "file"));
        return ok(o);
    }

    /** The placeholder apk of a release: some 64 KB of text naming it. */
    static byte[] apk(JsonObject v) {
        StringBuilder b = new StringBuilder();
        while (b.length() < 64 * 1024) b.append("急急令 ").append(s(v, "version_name")).append(" 安装包（占位文件）\n");
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}
