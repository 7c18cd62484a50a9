/*
 * Stand-in for the app's backend (not the real server): the packages the client downloads, written from the app's
 * calls (AppUpgradeManager: GET packUrl(APP_UPGRADE, <url of update_android.xml>); AppFuncView/DownloadManager and
 * BTInstallTaskCore: GET getFileUrl(app.downloadPath) = /uam/ui/upload?action=download&filepath=<downloadPath>):
 *  - GET /update/<url> -> the client package the seed's "update" names. No real APK exists here, so it is a small
 *    stand-in archive that records the version it stands for.
 *  - each light app of the market (appType 2) without a downloadPath gets a package built from its row when the
 *    server starts: a zip whose start page (the app's appUrl, else index.html) shows the app's name, version and
 *    description; the row's downloadPath and size then name that file, which the download route serves.
 */
package com.quaviro.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Packages {
    private final Store store;

    Packages(StubServer server) {
        this.store = server.store;

        final JsonObject update = store.seed.has("update") ? store.seed.getAsJsonObject("update") : new JsonObject();
        final String url = J.s(update, "url", "");
        if (!url.isEmpty() && !url.contains("://")) {
            server.route("update", url.startsWith("/") ? url.substring(1) : url, false, new StubServer.Route() {
                @Override
                public void handle(Call c) throws Exception {
                    byte[] data = zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nVersion: " + J.l(update, "version", 0) + "\n");
                    c.send(200, "application/vnd.android.package-archive", data,
                            "Content-Disposition", "attachment; filename=\"" + url.substring(url.lastIndexOf('/') + 1) + "\"");
                }
            });
        }

        for (JsonObject app : store.live("apps")) {
            if (J.i(app, "appType", 0) != 2 || !J.s(app, "downloadPath", "").isEmpty()) continue;
            String start = J.s(app, "appUrl", "");
            if (start.isEmpty() || start.contains("://")) start = "index.html";
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(J.s(app, "appName", "")) + "</title></head>"
                    + "<body><h1>" + html(J.s(app, "appName", "")) + "</h1><p>版本 " + html(J.s(app, "versionName", "")) + "</p>"
                    + "<p>" + html(J.s(app, "appDescription", "")) + "</p></body></html>";
            Store.Blob b = store.putBlob(J.s(app, "appCode") + "_" + J.s(app, "versionCode", "") + ".zip", "application/zip",
                    zip(start, page), "");
            app.addProperty("downloadPath", b.id);
            app.addProperty("size", b.data.length);
        }
    }

    private static byte[] zip(String entry, String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
