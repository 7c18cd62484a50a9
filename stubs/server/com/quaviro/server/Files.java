/*
 * Stand-in for the app's backend (not the real server): uploads and downloads, written from the app's calls
 * (HttpRequestClient.uploadFile/getFileUrl, file.storage PutFileRequestBuilder/BaseFileStorageClient,
 * ContactAvatarManager, analytic EventFileClient, AppUpgradeManager):
 *  - POST /uam/ui/upload (multipart "file") -> {success:true, filePath}; GET /uam/ui/upload?action=download&filepath=
 *  - POST /fs/store/putFile (multipart fileName,size,file[,accessId,accessType]) -> DataResult r={fileId,fullFileId}, ids
 *    that keep fileName's extension (the app reads a stored file's type from its id);
 *    GET /fs/store/getFile?fileId=[&maxHeight&maxWidth] gives the bytes back
 *  - GET /uam/api/uam/getAvatarById?type&id[&size] -> the picture a user, group or account was given (404 if none)
 *  - POST /uam/analysisLoging/commitAnalysisLogs (multipart) keeps the event log file
 *  - GET /update/update_android.xml -> {version, minVersion, url} of the seed's "update"; GET /update/&lt;url&gt; the package
 */
package com.quaviro.server;

import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

final class Files {
    private final Store store;

    Files(StubServer server) {
        this.store = server.store;
        server.route("uam", "ui/upload", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                if ("download".equals(c.p("action"))) {
                    String path = c.p("filepath", c.p("fileId", ""));
                    if (path.contains("||")) path = path.substring(0, path.indexOf("||"));
                    sendBlob(c, blob(path));
                    return;
                }
                if (c.user == null) {
                    c.json(401, J.obj("success", false, "message", "未登录"));
                    return;
                }
                Call.Part part = c.files.get("file");
                if (part == null) {
                    c.json(200, J.obj("success", false, "message", "没有上传文件"));
                    return;
                }
                Store.Blob b = store.putBlob(part.fileName, part.contentType, part.data, StubServer.uid(c));
                c.json(200, J.obj("success", true, "filePath", b.id, "fileName", b.name, "size", b.data.length));
            }
        });
        server.route("fs", "store/putFile", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Call.Part part = c.files.get("file");
                if (part == null) {
                    c.json(200, J.fail("没有上传文件"));
                    return;
                }
                String name = c.p("fileName", part.fileName);
                String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
                Store.Blob b = store.putBlob(store.newId("f") + ext, name, part.contentType, part.data, StubServer.uid(c));
                c.json(200, J.ok(J.obj("fileId", b.id, "fullFileId", b.id, "fileName", b.name, "size", b.data.length)));
            }
        });
        server.route("fs", "store/getFile", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                sendBlob(c, blob(c.p("fileId")));
            }
        });
        server.route("uam", "api/uam/getAvatarById", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                String avatar = avatarOf(c.i("type", 1), c.p("id"));
                if (avatar != null && avatar.isEmpty()) {
                    // one that has no picture: the header tells the app to keep drawing its initials and stop asking
                    c.json(404, J.obj("error", "no avatar"), "avatar", "");
                    return;
                }
                sendBlob(c, blob(avatar));
            }
        });
        server.route("uam", "analysisLoging/commitAnalysisLogs", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Call.Part part = c.files.get("file");
                if (part == null) {
                    c.json(200, J.fail("没有上传文件"));
                    return;
                }
                Store.Blob b = store.putBlob(c.p("fileName", part.fileName), part.contentType, part.data, StubServer.uid(c));
                store.table("analysisLogs").add(J.obj("fileId", b.id, "userId", StubServer.uid(c), "time", b.time));
                c.json(200, J.ok(J.obj("fileId", b.id)));
            }
        });
        server.route("update", "update_android.xml", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject u = store.seed.has("update") ? store.seed.getAsJsonObject("update") : new JsonObject();
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                        + "  <version>" + J.l(u, "version", 0) + "</version>\n"
                        + "  <minVersion>" + J.l(u, "minVersion", 0) + "</minVersion>\n"
                        + "  <url>" + J.s(u, "url", "") + "</url>\n</update>\n";
                c.send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    Store.Blob blob(String id) {
        return id == null ? null : store.blobs.get(id);
    }

    /** The picture field of a user (1), group (2), department (4) or service account (5). */
    private String avatarOf(int type, String id) {
        JsonObject row = type == 2 ? store.find("groups", "groupId", id)
                : type == 4 ? store.find("orgs", "orgId", id)
                : type == 5 ? store.find("accounts", "accountId", id)
                : store.user(id);
        if (row == null) return null;
        return J.s(row, type == 5 ? "icon" : "avatar");
    }

    static void sendBlob(Call c, Store.Blob b) throws Exception {
        if (b == null) {
            c.json(404, J.obj("error", "file not found"));
            return;
        }
        String type = b.contentType;
        if (type == null || type.isEmpty() || type.startsWith("application/octet")) {
            String guessed = URLConnection.guessContentTypeFromName(b.name);
            type = guessed != null ? guessed : "application/octet-stream";
        }
        c.send(200, type, b.data, "Content-Disposition", "attachment; filename=\"" + b.name.replace("\"", "") + "\"",
                "ETag", "\"" + b.id + "\"");
    }
}
