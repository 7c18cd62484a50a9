/*
 * Stand-in for the app's backend (not the real server): the network disk, written from the app's calls
 * (sdk/disk/BaseDiskSdkClient and Downloader, disk/Disk2Util, file/storage BaseFileStorageClient, the old disk's
 * com.dropbox.client2 stand-in, ContactApi). Files are kept for real: every stored file is a Store blob, every folder
 * and file a row of the "diskFiles" table.
 *
 * New disk (base DISK_URL = /disk/, answers are plain JSON, errors {"error","message"} with an error status):
 *  GET  openapi/setting, openapi/file/info?file&hierarchy, openapi/file/list?path&filter&bounds,
 *       openapi/file/search?keyword&bounds, openapi/team/list, openapi/org/info?id,
 *       openapi/file/trash/list?type&bounds, openapi/file/share/list?to=u<id>&bounds, openapi/file/share/info/list?link
 *  FORM openapi/file/delete|trash/restore|trash/delete {files:'["D<id>","F<id>"]'} (trash/delete also takes a root,
 *       "Private", to empty its trash), openapi/file/share/create {file,shareTo?,permissions},
 *       openapi/file/sendFile {files,users?}, openapi/file/share/delete {id}
 *  POST openapi/stream/uploadfile?ondup&path (multipart "file") -> the new file's id as a JSON string
 *  GET  openapi/stream/download?fileId, openapi/stream/share/download?shareId&fileId, openapi/stream/preview?fileId
 *       [&shareId] (Range/If-Range -> 206, ETag). A share's link is http://host/disk/s/<shareId>; clients that only
 *       hold the link call the stream paths at the host's root (/openapi/stream/...), which are served too.
 *  Paths: "/Private" (the user's own), "/Org/<orgId>", "/Team/<groupId>" (a team is a chat group the user is in),
 *  "/Public", each followed by folder names; or a folder id (also a bare team id) followed by names.
 * File storage: POST /fs/store/shareToDropbox {fileId, folder} copies a stored file into the new disk (folder = path).
 * Old disk (client2 stand-in; roots "dropbox" = the user's own, "groupbox" = the box the "groupId" header names):
 *  openapi/1/account/info, metadata/<root>?path&list, files/<root>?path, files_put/<root>?path (multipart "file"),
 *  thumbnails/<root>?copy_ref|path&size&format, getfilebyref/<root>?copy_ref, fileops/create_folder|delete|copy,
 *  copy_ref/<root> {path,targetId,targetType,share}, search?searchType&skip&filterType&filter, diskindex, blog/getid.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Disk {
    private static final String TABLE = "diskFiles";
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf",
            "txt", "wps", "et", "dps", "rtf", "csv", "htm", "html");
    private static final String NO_PREVIEW = "该文件暂不支持预览，下载后可以用其它应用打开";

    private final Store store;

    Disk(StubServer server) {
        this.store = server.store;

        // ---- new disk: folders and files
        newDisk(server, "openapi/setting", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.obj("private_name", "我的文件", "team_name", "团队文件", "org_name", "部门文件", "public_name", "公共文件");
            }
        });
        newDisk(server, "openapi/file/info", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject row = resolve(c.need("file"), c.user, false);
                requireRead(c.user, row);
                return view(row, c.user, c.b("hierarchy") ? Integer.MAX_VALUE : 0);
            }
        });
        newDisk(server, "openapi/file/list", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject dir = resolve(c.need("path"), c.user, false);
                requireRead(c.user, dir);
                if (!"D".equals(J.s(dir, "type"))) throw new Fail(400, "不是文件夹");
                boolean shareableOnly = "shareAble".equals(c.p("filter"));
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject r : sorted(children(dir))) {
                    JsonObject v = view(r, c.user, 0);
                    if (shareableOnly && "F".equals(J.s(r, "type")) && !J.b(v.getAsJsonObject("permissions"), "shareable")) continue;
                    rows.add(v);
                }
                return page(c, rows);
            }
        });
        newDisk(server, "openapi/file/search", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String key = c.p("keyword", "").toLowerCase(Locale.ROOT);
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject r : store.table(TABLE)) {
                    if (J.b(r, "root") || inTrash(r) || !isNewDisk(J.s(r, "space"))) continue;
                    if (!J.s(r, "name", "").toLowerCase(Locale.ROOT).contains(key) || !canRead(c.user, r)) continue;
                    rows.add(view(r, c.user, 0));
                }
                JsonObject res = page(c, rows);
                res.addProperty("hasMore", bounds(c)[0] + res.getAsJsonArray("rows").size() < rows.size());
                return res;
            }
        });
        newDisk(server, "openapi/team/list", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray rows = new JsonArray();
                for (JsonObject m : store.live("groupUsers")) {
                    if (!StubServer.uid(c).equals(J.s(m, "userId"))) continue;
                    JsonObject g = store.find("groups", "groupId", J.s(m, "groupId"));
                    if (g == null) continue;
                    JsonObject root = root("team:" + J.s(g, "groupId"));
                    JsonObject perms = permissions(root, c.user);
                    perms.addProperty("uploadFileAble", J.b(perms, "uploadable"));
                    rows.add(J.obj("id", J.s(g, "groupId"), "name", J.s(g, "name"), "avatar", J.s(g, "avatar"),
                            "ownerId", J.s(g, "ownerId"), "permissions", perms));
                }
                return J.obj("rows", rows, "total", rows.size());
            }
        });
        newDisk(server, "openapi/org/info", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String orgId = c.need("id");
                if (store.find("orgs", "orgId", orgId) == null) throw new Fail(404, "部门不存在");
                JsonObject root = root("org:" + orgId);
                requireRead(c.user, root);
                return view(root, c.user, 0);
            }
        });
        newDisk(server, "openapi/file/delete", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                for (JsonObject r : targets(c.need("files"))) {
                    if (!J.b(permissions(r, c.user), "deleteable")) throw new Fail(403, "没有权限删除“" + J.s(r, "name") + "”");
                    r.addProperty("trashed", true);
                    r.addProperty("trashedTime", store.now());
                    r.addProperty("trashedBy", StubServer.uid(c));
                }
                return J.obj("success", true);
            }
        });

        // ---- new disk: trash
        newDisk(server, "openapi/file/trash/list", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String space = J.s(resolve(c.need("type"), c.user, false), "space");
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject r : store.table(TABLE))
                    if (space.equals(J.s(r, "space")) && J.b(r, "trashed") && !inTrash(parent(r)) && canRead(c.user, r))
                        rows.add(r);
                Collections.sort(rows, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(J.l(b, "trashedTime", 0), J.l(a, "trashedTime", 0));
                    }
                });
                List<JsonObject> views = new ArrayList<JsonObject>();
                for (JsonObject r : rows) views.add(view(r, c.user, 0));
                return page(c, views);
            }
        });
        newDisk(server, "openapi/file/trash/restore", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                for (JsonObject r : targets(c.need("files"))) {
                    if (!J.b(permissions(r, c.user), "restoreable")) throw new Fail(403, "没有权限恢复“" + J.s(r, "name") + "”");
                    JsonObject dir = parent(r);
                    if (dir == null || inTrash(dir)) dir = root(J.s(r, "space"));
                    r.addProperty("trashed", false);
                    r.remove("trashedTime");
                    r.addProperty("parentId", J.s(dir, "id"));
                    r.addProperty("name", freeName(dir, J.s(r, "name"), r));
                }
                return J.obj("success", true);
            }
        });
        newDisk(server, "openapi/file/trash/delete", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String files = c.need("files");
                List<JsonObject> rows = new ArrayList<JsonObject>();
                if (files.trim().startsWith("[")) {
                    rows = targets(files);
                } else {
                    String space = J.s(resolve(files, c.user, false), "space");
                    for (JsonObject r : store.table(TABLE))
                        if (space.equals(J.s(r, "space")) && J.b(r, "trashed") && !inTrash(parent(r))) rows.add(r);
                }
                for (JsonObject r : rows)
                    if (!J.b(r, "trashed") || !admin(c.user, J.s(r, "space")) && !StubServer.uid(c).equals(J.s(r, "createdBy")))
                        throw new Fail(403, "没有权限彻底删除“" + J.s(r, "name") + "”");
                for (JsonObject r : rows) purge(r);
                return J.obj("success", true);
            }
        });

        // ---- new disk: shares
        newDisk(server, "openapi/file/share/create", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject share = share(c, first(c.need("file")), c.json("shareTo"));
                return shareView(c, share);
            }
        });
        newDisk(server, "openapi/file/sendFile", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject share = share(c, first(c.need("files")), c.json("users"));
                return shareView(c, share);
            }
        });
        newDisk(server, "openapi/file/share/delete", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject share = shareOf(c.need("id"));
                if (!StubServer.uid(c).equals(J.s(share, "ownerId"))) throw new Fail(403, "只能取消自己创建的分享");
                store.remove("diskShares", share);
                return J.obj("success", true);
            }
        });
        newDisk(server, "openapi/file/share/list", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String to = c.p("to", "u" + StubServer.uid(c));
                String userId = to.startsWith("u") ? to.substring(1) : to;
                if (!userId.equals(StubServer.uid(c))) throw new Fail(403, "只能查看分享给自己的文件");
                List<JsonObject> rows = new ArrayList<JsonObject>();
                List<JsonObject> shares = new ArrayList<JsonObject>(store.table("diskShares"));
                Collections.reverse(shares);
                for (JsonObject s : shares) {
                    JsonObject file = store.find(TABLE, "id", J.s(s, "fileId"));
                    if (file != null && !inTrash(file) && find(s.getAsJsonArray("to"), userId) != null)
                        rows.add(shareView(c, s));
                }
                return page(c, rows);
            }
        });
        StubServer.Route shareFiles = new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject share = shareOf(c.need("link"));
                requireShareAccess(c, share);
                JsonObject file = store.find(TABLE, "id", J.s(share, "fileId"));
                if (file == null || inTrash(file)) throw new Fail(404, "分享的文件已被删除");
                JsonArray rows = new JsonArray();
                if ("D".equals(J.s(file, "type"))) {
                    for (JsonObject r : sorted(children(file))) rows.add(sharedView(r));
                } else {
                    rows.add(sharedView(file));
                }
                c.json(200, rows);
            }
        };
        server.route("disk", "openapi/file/share/info/list", false, shareFiles);

        // ---- new disk: streams
        server.route("disk", "openapi/stream/uploadfile", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Call.Part part = c.files.get("file");
                if (part == null) throw new Fail(400, "没有上传文件");
                String path = c.need("path");
                int slash = path.lastIndexOf('/');
                String name = slash < 0 ? path : path.substring(slash + 1);
                if (name.isEmpty()) name = part.fileName == null ? "file" : part.fileName;
                JsonObject dir = resolve(slash <= 0 ? (slash == 0 ? "/" : "") : path.substring(0, slash), c.user, true);
                if (!J.b(permissions(dir, c.user), "uploadable")) throw new Fail(403, "没有权限上传到“" + J.s(dir, "name") + "”");
                JsonObject f = store(dir, name, part.contentType, part.data, c.user, c.p("ondup", "rename"));
                c.json(200, new JsonPrimitive(J.s(f, "id")));
            }
        });
        server.route("disk", "openapi/stream/download", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject f = file(c.need("fileId"));
                if (!J.b(permissions(f, c.user), "downloadable")) throw new Fail(403, "没有权限下载");
                sendFile(c, f, false);
            }
        });
        StubServer.Route shareDownload = new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject share = shareOf(c.need("shareId"));
                requireShareAccess(c, share);
                String fileId = c.need("fileId");
                JsonObject f = file(fileId.trim().startsWith("[") ? J.s(first(fileId), "id") : fileId);
                if (!within(f, J.s(share, "fileId"))) throw new Fail(403, "该文件不在分享中");
                sendFile(c, f, false);
            }
        };
        StubServer.Route preview = new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject f = file(c.need("fileId"));
                String shareId = c.p("shareId");
                if (shareId != null && !shareId.isEmpty()) {
                    JsonObject share = shareOf(shareId);
                    requireShareAccess(c, share);
                    if (!within(f, J.s(share, "fileId"))) throw new Fail(403, "该文件不在分享中");
                } else if (c.user == null) {
                    throw new Fail(401, "未登录或登录已过期");
                } else if (!canRead(c.user, f)) {
                    throw new Fail(403, "没有权限预览");
                }
                if (previewType(J.s(f, "name")) == null) throw new Fail(415, NO_PREVIEW);
                sendFile(c, f, true);
            }
        };
        server.route("disk", "openapi/stream/share/download", false, shareDownload);
        server.route("disk", "openapi/stream/preview", false, preview);
        // a share link's host root, as the client derives it from http://host/disk/s/<shareId>
        server.route("uam", "openapi/stream/share/download", false, shareDownload);
        server.route("uam", "openapi/stream/preview", false, preview);

        // ---- file storage -> new disk
        server.route("fs", "store/shareToDropbox", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Store.Blob b = store.blobs.get(c.need("fileId"));
                if (b == null) {
                    c.json(200, J.fail("文件不存在"));
                    return;
                }
                String folder = c.need("folder");
                int slash = folder.lastIndexOf('/');
                JsonObject dir;
                try {
                    dir = resolve(slash <= 0 ? "/Private" : folder.substring(0, slash), c.user, true);
                } catch (Fail f) {
                    c.json(200, J.fail(f.getMessage()));
                    return;
                }
                if (!J.b(permissions(dir, c.user), "uploadable")) {
                    c.json(200, J.fail("没有权限上传到“" + J.s(dir, "name") + "”"));
                    return;
                }
                JsonObject f = store(dir, folder.substring(slash + 1), b.contentType, b.data, c.user, "rename");
                c.json(200, J.ok(J.obj("id", J.s(f, "id"), "name", J.s(f, "name"))));
            }
        });

        // ---- old disk (client2)
        oldDisk(server, "account/info", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, J.obj("uid", StubServer.uid(c), "display_name", J.s(c.user, "name"), "email", J.s(c.user, "email")));
            }
        });
        oldDiskRoots(server, "metadata", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = boxPath(c, c.p("path", "/"), false);
                JsonObject e = entry(row);
                if ("D".equals(J.s(row, "type")) && !"false".equals(c.p("list"))) {
                    JsonArray contents = new JsonArray();
                    int limit = c.i("file_limit", 10000);
                    for (JsonObject r : sorted(children(row))) if (contents.size() < limit) contents.add(entry(r));
                    e.add("contents", contents);
                }
                c.json(200, e);
            }
        });
        oldDiskRoots(server, "files", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = boxPath(c, c.need("path"), false);
                if (!"F".equals(J.s(row, "type"))) throw new Fail(400, "不是文件");
                sendFile(c, row, false);
            }
        });
        oldDiskRoots(server, "files_put", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Call.Part part = c.files.get("file");
                if (part == null) throw new Fail(400, "没有上传文件");
                String path = c.need("path");
                int slash = path.lastIndexOf('/');
                JsonObject dir = boxPath(c, slash <= 0 ? "/" : path.substring(0, slash), true);
                JsonObject f = store(dir, path.substring(slash + 1), part.contentType, part.data, c.user,
                        c.b("overwrite") ? "overwrite" : "rename");
                c.json(200, entry(f));
            }
        });
        oldDiskRoots(server, "thumbnails", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = c.p("copy_ref") != null ? byRef(c.p("copy_ref")) : boxPath(c, c.need("path"), false);
                Store.Blob b = store.blobs.get(J.s(row, "blobId"));
                byte[] thumb = b == null ? null : thumbnail(b.data, c.p("size", "0x400"), c.p("format", "jpeg"));
                if (thumb == null) throw new Fail(415, "无法生成缩略图");
                c.send(200, "png".equals(c.p("format")) ? "image/png" : "image/jpeg", thumb, "ETag", "\"" + J.s(row, "ref") + "\"");
            }
        });
        oldDiskRoots(server, "getfilebyref", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                sendFile(c, byRef(c.need("copy_ref")), false);
            }
        });
        oldDisk(server, "fileops/create_folder", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                String path = c.need("path");
                int slash = path.lastIndexOf('/');
                JsonObject dir = boxPath(c, slash <= 0 ? "/" : path.substring(0, slash), true);
                String name = path.substring(slash + 1);
                if (name.isEmpty()) throw new Fail(400, "文件夹名称为空");
                if (child(dir, name) != null) throw new Fail(403, "已存在同名的文件或文件夹");
                c.json(200, entry(folder(dir, name, c.user)));
            }
        });
        oldDisk(server, "fileops/delete", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = boxPath(c, c.need("path"), false);
                if (J.b(row, "root")) throw new Fail(403, "不能删除根目录");
                JsonObject e = entry(row);
                purge(row);
                c.json(200, e);
            }
        });
        oldDisk(server, "fileops/copy", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject src = byRef(c.need("from_copy_ref"));
                String to = c.need("to_path");
                JsonObject dir;
                String name;
                if (to.endsWith("/")) {
                    dir = boxPath(c, to, true);
                    name = J.s(src, "name");
                } else {
                    int slash = to.lastIndexOf('/');
                    dir = boxPath(c, slash <= 0 ? "/" : to.substring(0, slash), true);
                    name = to.substring(slash + 1);
                }
                c.json(200, entry(copy(src, dir, name, c.user)));
            }
        });
        oldDiskRoots(server, "copy_ref", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = boxPath(c, c.need("path"), false);
                if (c.b("share") && c.p("targetId") != null)
                    store.table("diskCopyRefShares").add(J.obj("ref", J.s(row, "ref"), "ownerId", StubServer.uid(c),
                            "targetId", c.p("targetId"), "targetType", c.p("targetType", "user"), "time", store.now()));
                c.json(200, J.obj("copy_ref", J.s(row, "ref"), "expires", ""));
            }
        });
        oldDisk(server, "search", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, J.obj("contentList", search(c)));
            }
        });
        oldDisk(server, "diskindex", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonArray pics = new JsonArray(), docs = new JsonArray(), others = new JsonArray();
                for (JsonObject r : newestFiles(box(c, "dropbox"))) {
                    int kind = kind(J.s(r, "name"));
                    JsonArray to = kind == 2 ? pics : kind == 3 ? docs : others;
                    if (to.size() < 10) to.add(entry(r));
                }
                c.json(200, J.obj("lastImageList", pics, "lastOfficeList", docs, "lastOtherList", others));
            }
        });
        oldDisk(server, "blog/getid", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                // the box the company's microblog pictures go to
                c.json(200, J.obj("hash", "blog." + J.s(c.user, "eCode", "")));
            }
        });
    }

    // ---- registration

    /** A new-disk JSON call: fn's value is the body; a Fail becomes {"error","message"} with an error status. */
    private static void newDisk(StubServer server, String path, final StubServer.Fn fn) {
        server.route("disk", path, true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                Object v = fn.apply(c);
                c.json(200, J.el(v));
            }
        });
    }

    private static void oldDisk(StubServer server, String call, boolean needsUser, StubServer.Route r) {
        server.route("disk", "openapi/1/" + call, needsUser, r);
    }

    private static void oldDiskRoots(StubServer server, String call, boolean needsUser, StubServer.Route r) {
        oldDisk(server, call + "/dropbox", needsUser, r);
        oldDisk(server, call + "/groupbox", needsUser, r);
    }

    // ---- rows

    private List<JsonObject> children(JsonObject dir) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        String id = J.s(dir, "id");
        for (JsonObject r : store.table(TABLE)) if (id.equals(J.s(r, "parentId")) && !J.b(r, "trashed")) out.add(r);
        return out;
    }

    private JsonObject child(JsonObject dir, String name) {
        for (JsonObject r : children(dir)) if (name.equalsIgnoreCase(J.s(r, "name"))) return r;
        return null;
    }

    private JsonObject parent(JsonObject row) {
        return row == null ? null : store.find(TABLE, "id", J.s(row, "parentId"));
    }

    /** Trashed itself or below a trashed folder. */
    private boolean inTrash(JsonObject row) {
        for (JsonObject r = row; r != null; r = parent(r)) if (J.b(r, "trashed")) return true;
        return false;
    }

    /** Whether row is the row with this id or lies below it. */
    private boolean within(JsonObject row, String id) {
        for (JsonObject r = row; r != null; r = parent(r)) if (J.s(r, "id").equals(id)) return true;
        return false;
    }

    /** Folders first, then by name. */
    private static List<JsonObject> sorted(List<JsonObject> rows) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int t = J.s(a, "type").compareTo(J.s(b, "type"));
                return t != 0 ? t : J.s(a, "name", "").compareToIgnoreCase(J.s(b, "name", ""));
            }
        });
        return rows;
    }

    /** The root folder of a space, made when first asked for. */
    private JsonObject root(String space) {
        for (JsonObject r : store.table(TABLE)) if (J.b(r, "root") && space.equals(J.s(r, "space"))) return r;
        String name;
        if (space.startsWith("private:")) name = "我的文件";
        else if (space.equals("public")) name = "公共文件";
        else if (space.startsWith("org:")) name = J.s(store.find("orgs", "orgId", space.substring(4)), "name", "部门文件");
        else if (space.startsWith("team:")) name = J.s(store.find("groups", "groupId", space.substring(5)), "name", "团队文件");
        else name = "/";
        long now = store.now();
        JsonObject r = J.obj("id", store.newId("d"), "name", name, "type", "D", "parentId", null, "space", space,
                "root", true, "size", 0, "createdTime", now, "modifiedTime", now, "createdBy", null, "ref", Store.uuid());
        store.table(TABLE).add(r);
        return r;
    }

    private JsonObject folder(JsonObject dir, String name, JsonObject user) {
        long now = store.now();
        JsonObject r = J.obj("id", store.newId("d"), "name", name, "type", "D", "parentId", J.s(dir, "id"),
                "space", J.s(dir, "space"), "size", 0, "createdTime", now, "modifiedTime", now,
                "createdBy", J.s(user, "userId"), "ref", Store.uuid());
        store.table(TABLE).add(r);
        return r;
    }

    /** A name free in dir: "a.txt" becomes "a(1).txt", "a(2).txt" ... (self, if given, does not count). */
    private String freeName(JsonObject dir, String name, JsonObject self) {
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String candidate = name;
        for (int n = 1; ; n++) {
            JsonObject other = child(dir, candidate);
            if (other == null || other == self) return candidate;
            candidate = base + "(" + n + ")" + ext;
        }
    }

    /** Stores bytes as a file of dir; a taken name is renamed (ondup "rename"), replaced ("overwrite") or refused. */
    private JsonObject store(JsonObject dir, String name, String contentType, byte[] data, JsonObject user, String ondup) {
        if (name == null || name.isEmpty()) throw new Fail(400, "文件名为空");
        JsonObject same = child(dir, name);
        if (same != null && !"rename".equals(ondup) && !"overwrite".equals(ondup)) throw new Fail(409, "已存在同名文件“" + name + "”");
        Store.Blob b = store.putBlob(name, contentType, data, J.s(user, "userId"));
        if (same != null && "overwrite".equals(ondup) && "F".equals(J.s(same, "type"))) {
            same.addProperty("blobId", b.id);
            same.addProperty("size", data.length);
            same.addProperty("modifiedTime", b.time);
            same.addProperty("ref", Store.uuid());
            return same;
        }
        JsonObject r = J.obj("id", store.newId("f"), "name", freeName(dir, name, null), "type", "F", "parentId", J.s(dir, "id"),
                "space", J.s(dir, "space"), "blobId", b.id, "size", data.length, "createdTime", b.time,
                "modifiedTime", b.time, "createdBy", J.s(user, "userId"), "ref", Store.uuid());
        store.table(TABLE).add(r);
        return r;
    }

    /** Copies a file or a whole folder into dir under name (renamed if taken); the bytes are shared, not duplicated. */
    private JsonObject copy(JsonObject src, JsonObject dir, String name, JsonObject user) {
        if ("D".equals(J.s(src, "type"))) {
            if (within(dir, J.s(src, "id"))) throw new Fail(403, "不能复制到自身或其子文件夹");
            JsonObject d = folder(dir, freeName(dir, name, null), user);
            for (JsonObject ch : children(src)) copy(ch, d, J.s(ch, "name"), user);
            return d;
        }
        JsonObject r = src.deepCopy();
        long now = store.now();
        r.addProperty("id", store.newId("f"));
        r.addProperty("name", freeName(dir, name, null));
        r.addProperty("parentId", J.s(dir, "id"));
        r.addProperty("space", J.s(dir, "space"));
        r.addProperty("createdBy", J.s(user, "userId"));
        r.addProperty("createdTime", now);
        r.addProperty("modifiedTime", now);
        r.addProperty("ref", Store.uuid());
        r.remove("trashed");
        store.table(TABLE).add(r);
        return r;
    }

    /** Removes a row and everything below it for good; bytes no other row uses are dropped too. */
    private void purge(JsonObject row) {
        for (JsonObject ch : new ArrayList<JsonObject>(allChildren(row))) purge(ch);
        store.remove(TABLE, row);
        String blobId = J.s(row, "blobId");
        if (blobId != null && store.find(TABLE, "blobId", blobId) == null) store.blobs.remove(blobId);
        for (Iterator<JsonObject> it = store.table("diskShares").iterator(); it.hasNext(); )
            if (J.s(row, "id").equals(J.s(it.next(), "fileId"))) it.remove();
    }

    private List<JsonObject> allChildren(JsonObject dir) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : store.table(TABLE)) if (J.s(dir, "id").equals(J.s(r, "parentId"))) out.add(r);
        return out;
    }

    private JsonObject file(String id) {
        JsonObject f = store.find(TABLE, "id", id);
        if (f == null || inTrash(f) || !"F".equals(J.s(f, "type"))) throw new Fail(404, "文件不存在或已被删除");
        return f;
    }

    /** The rows a files list names: ["D<id>","F<id>"]. */
    private List<JsonObject> targets(String files) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonElement e = J.parse(files);
        JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (e.isJsonPrimitive()) a.add(e);
        for (JsonElement x : a) {
            String s = x.getAsString();
            JsonObject r = store.find(TABLE, "id", s.length() > 1 ? s.substring(1) : s);
            if (r == null || J.b(r, "root")) throw new Fail(404, "文件不存在：" + s);
            out.add(r);
        }
        return out;
    }

    private JsonObject first(String files) {
        List<JsonObject> rows = targets(files);
        if (rows.isEmpty()) throw new Fail(400, "没有选择文件");
        return rows.get(0);
    }

    // ---- new disk paths and permissions

    private static boolean isNewDisk(String space) {
        return space.startsWith("private:") || space.startsWith("org:") || space.startsWith("team:") || space.equals("public");
    }

    /**
     * A folder or file by path: "/Private/a/b", "/Org/<orgId>/a", "/Team/<groupId>/a", "/Public/a", or an id (of a
     * row, a team or a department) followed by names. With create, missing folders on the way are made.
     */
    private JsonObject resolve(String path, JsonObject user, boolean create) {
        List<String> segs = new ArrayList<String>();
        for (String s : path.split("/")) if (!s.isEmpty()) segs.add(s);
        if (segs.isEmpty()) throw new Fail(404, "路径不存在：" + path);
        String head = segs.remove(0);
        JsonObject at;
        if ("Private".equals(head)) {
            at = root("private:" + J.s(user, "userId"));
        } else if ("Public".equals(head)) {
            at = root("public");
        } else if (("Org".equals(head) || "Team".equals(head)) && !segs.isEmpty()) {
            String id = segs.remove(0);
            if ("Org".equals(head) ? store.find("orgs", "orgId", id) == null : store.find("groups", "groupId", id) == null)
                throw new Fail(404, "路径不存在：" + path);
            at = root(("Org".equals(head) ? "org:" : "team:") + id);
        } else if (store.find(TABLE, "id", head) != null) {
            at = store.find(TABLE, "id", head);
        } else if (store.find("groups", "groupId", head) != null) {
            at = root("team:" + head);
        } else if (store.find("orgs", "orgId", head) != null) {
            at = root("org:" + head);
        } else {
            throw new Fail(404, "路径不存在：" + path);
        }
        return descend(at, segs, user, create, path);
    }

    private JsonObject descend(JsonObject at, List<String> names, JsonObject user, boolean create, String path) {
        for (String name : names) {
            JsonObject next = child(at, name);
            if (next == null && create && "D".equals(J.s(at, "type"))) next = folder(at, name, user);
            if (next == null || inTrash(next)) throw new Fail(404, "路径不存在：" + path);
            at = next;
        }
        return at;
    }

    private boolean member(JsonObject user, String space) {
        String uid = J.s(user, "userId");
        if (uid == null) return false;
        if (space.startsWith("private:")) return space.substring(8).equals(uid);
        if (space.startsWith("team:")) return store.membership(space.substring(5), uid) != null;
        if (space.startsWith("org:")) return store.orgUserIds(space.substring(4)).contains(uid);
        if (space.startsWith("dropbox:")) return space.substring(8).equals(uid);
        if (space.startsWith("groupbox:")) {
            String gid = space.substring(9);
            return store.find("groups", "groupId", gid) == null || store.membership(gid, uid) != null;
        }
        return true; // public
    }

    private boolean admin(JsonObject user, String space) {
        if (space.startsWith("private:") || space.startsWith("dropbox:")) return member(user, space);
        if (space.startsWith("team:")) {
            JsonObject g = store.find("groups", "groupId", space.substring(5));
            return J.s(user, "userId").equals(J.s(g, "ownerId")) || J.b(user, "isAdmin");
        }
        return J.b(user, "isAdmin");
    }

    /** Departments and the public disk are open to the whole company; teams to their members; own disks to the owner. */
    private boolean canReadSpace(JsonObject user, String space) {
        if (space.startsWith("org:") || space.equals("public")) return user != null;
        return member(user, space) || admin(user, space) && !space.startsWith("private:") && !space.startsWith("dropbox:");
    }

    private boolean canRead(JsonObject user, JsonObject row) {
        return user != null && (canReadSpace(user, J.s(row, "space")) || sharedWith(user, row));
    }

    private void requireRead(JsonObject user, JsonObject row) {
        if (!canRead(user, row)) throw new Fail(403, "没有权限查看“" + J.s(row, "name") + "”");
    }

    /** Whether a share of this row or a folder above it names the user (or names nobody: a link share). */
    private boolean sharedWith(JsonObject user, JsonObject row) {
        String uid = J.s(user, "userId");
        for (JsonObject s : store.table("diskShares")) {
            if (!within(row, J.s(s, "fileId"))) continue;
            JsonArray to = s.getAsJsonArray("to");
            if (to.size() == 0 || find(to, uid) != null) return true;
        }
        return false;
    }

    private static JsonElement find(JsonArray a, String value) {
        for (JsonElement e : a) if (e.isJsonPrimitive() && e.getAsString().equals(value)) return e;
        return null;
    }

    private JsonObject permissions(JsonObject row, JsonObject user) {
        String space = J.s(row, "space");
        boolean read = canRead(user, row);
        boolean write = member(user, space) && (!space.equals("public") || admin(user, space)) || admin(user, space)
                && !space.startsWith("private:");
        boolean isAdmin = admin(user, space);
        boolean own = J.s(user, "userId") != null && J.s(user, "userId").equals(J.s(row, "createdBy"));
        boolean delete = !J.b(row, "root") && write && (isAdmin || own);
        boolean isFile = "F".equals(J.s(row, "type"));
        return J.obj("downloadable", read, "uploadable", write && !isFile, "previewable", read && isFile && previewType(J.s(row, "name")) != null,
                "deleteable", delete, "shareable", read && !J.b(row, "root"), "renameable", delete, "restoreable", delete,
                "manageable", isAdmin, "isAdmin", isAdmin || own && J.b(row, "trashed"));
    }

    /** A row as the client's DiskModel reads it; depth levels of children are added for folders. */
    private JsonObject view(JsonObject row, JsonObject user, int depth) {
        boolean isFile = "F".equals(J.s(row, "type"));
        JsonObject v = J.obj("id", J.s(row, "id"), "name", J.s(row, "name"), "size", isFile ? J.l(row, "size", 0) : treeSize(row),
                "type", J.s(row, "type"), "modifiedTime", J.l(row, "modifiedTime", 0), "permissions", permissions(row, user));
        if (isFile && previewType(J.s(row, "name")) == null) v.add("preview", J.obj("status", NO_PREVIEW));
        if (!isFile && depth > 0) {
            JsonArray ch = new JsonArray();
            for (JsonObject r : sorted(children(row))) ch.add(view(r, user, depth - 1));
            v.add("children", ch);
        }
        return v;
    }

    /** A row as a share's receiver sees it: read and download, no changes. */
    private JsonObject sharedView(JsonObject row) {
        boolean isFile = "F".equals(J.s(row, "type"));
        boolean preview = isFile && previewType(J.s(row, "name")) != null;
        JsonObject v = J.obj("id", J.s(row, "id"), "name", J.s(row, "name"), "size", isFile ? J.l(row, "size", 0) : treeSize(row),
                "type", J.s(row, "type"), "modifiedTime", J.l(row, "modifiedTime", 0),
                "permissions", J.obj("downloadable", true, "previewable", preview, "uploadable", false, "deleteable", false,
                        "shareable", false, "renameable", false, "restoreable", false, "manageable", false, "isAdmin", false));
        if (isFile && !preview) v.add("preview", J.obj("status", NO_PREVIEW));
        return v;
    }

    private long treeSize(JsonObject dir) {
        long sum = 0;
        for (JsonObject r : children(dir)) sum += "F".equals(J.s(r, "type")) ? J.l(r, "size", 0) : treeSize(r);
        return sum;
    }

    private static int[] bounds(Call c) {
        int offset = 0, limit = Integer.MAX_VALUE;
        JsonElement b = c.json("bounds");
        if (b != null && b.isJsonObject()) {
            offset = Math.max(0, J.i(b.getAsJsonObject(), "offset", 0));
            limit = J.i(b.getAsJsonObject(), "limit", Integer.MAX_VALUE);
        }
        return new int[]{offset, limit};
    }

    /** {rows: the page bounds={"offset","limit"} asks for, total}. */
    private static JsonObject page(Call c, List<JsonObject> all) {
        int[] b = bounds(c);
        JsonArray rows = new JsonArray();
        for (int i = b[0]; i < all.size() && rows.size() < b[1]; i++) rows.add(all.get(i));
        return J.obj("rows", rows, "total", all.size());
    }

    // ---- shares

    private JsonObject share(Call c, JsonObject file, JsonElement to) {
        if (!J.b(permissions(file, c.user), "shareable")) throw new Fail(403, "没有权限分享“" + J.s(file, "name") + "”");
        JsonArray users = new JsonArray();
        if (to != null && to.isJsonArray()) for (JsonElement e : to.getAsJsonArray()) users.add(e.getAsString());
        JsonObject s = J.obj("shareId", store.newId("s"), "fileId", J.s(file, "id"), "ownerId", StubServer.uid(c),
                "to", users, "password", null, "createdTime", store.now());
        store.table("diskShares").add(s);
        return s;
    }

    /** A share by its id or by its link (http://host/disk/s/&lt;id&gt;). */
    private JsonObject shareOf(String idOrLink) {
        String id = idOrLink.substring(idOrLink.lastIndexOf('/') + 1);
        JsonObject s = store.find("diskShares", "shareId", id);
        if (s == null) throw new Fail(404, "分享不存在或已被取消");
        return s;
    }

    private void requireShareAccess(Call c, JsonObject share) {
        JsonArray to = share.getAsJsonArray("to");
        if (to.size() == 0) return;
        if (c.user == null) throw new Fail(401, "未登录或登录已过期");
        String uid = StubServer.uid(c);
        if (!uid.equals(J.s(share, "ownerId")) && find(to, uid) == null) throw new Fail(403, "该分享没有分享给你");
    }

    private JsonObject shareView(Call c, JsonObject share) {
        JsonObject file = store.find(TABLE, "id", J.s(share, "fileId"));
        JsonObject owner = store.user(J.s(share, "ownerId"));
        String host = "http://" + c.header("Host");
        String link = host + "/disk/s/" + J.s(share, "shareId");
        JsonObject v = sharedView(file);
        v.addProperty("id", J.s(share, "shareId"));
        v.addProperty("shareId", J.s(share, "shareId"));
        v.addProperty("fileId", J.s(file, "id"));
        v.addProperty("link", link);
        v.addProperty("shareHref", link);
        v.addProperty("baseUrl", host + "/disk/openapi");
        v.addProperty("shareName", J.s(file, "name"));
        v.add("password", J.el(J.s(share, "password")));
        v.addProperty("sharedBy", J.s(owner, "name", ""));
        v.addProperty("createdTime", J.l(share, "createdTime", 0));
        return v;
    }

    // ---- streams

    /**
     * Sends a stored file. "Range: bytes=N-[M]" gives 206 with that part unless If-Range names another version (then
     * the whole file); a range past the end gives 416. The body is written off the store's lock.
     */
    private void sendFile(Call c, JsonObject row, boolean preview) throws IOException {
        final Store.Blob b = store.blobs.get(J.s(row, "blobId"));
        if (b == null) throw new Fail(404, "文件内容不存在");
        String etag = "\"" + b.id + "\"";
        String name = J.s(row, "name");
        String type = preview ? previewType(name) : contentType(name, b.contentType);
        int from = 0, to = b.data.length - 1, status = 200;
        String range = c.header("Range"), ifRange = c.header("If-Range");
        if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
            String[] se = range.substring(6).split("-", -1);
            try {
                from = Integer.parseInt(se[0].trim());
                if (se.length > 1 && !se[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(se[1].trim()));
            } catch (NumberFormatException e) {
                throw new Fail(416, "无效的范围");
            }
            if (from >= b.data.length || from > to) {
                c.send(416, "application/json; charset=utf-8", "{\"message\":\"请求的范围无效\"}".getBytes("UTF-8"),
                        "Content-Range", "bytes */" + b.data.length, "ETag", etag);
                return;
            }
            status = 206;
        }
        final byte[] body = Arrays.copyOfRange(b.data, from, to + 1);
        Headers h = c.ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Content-Length", String.valueOf(body.length));
        h.set("ETag", etag);
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        if (status == 206) h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.data.length);
        final int finalStatus = status;
        final HttpExchange ex = c.ex;
        c.sent = true;
        new Thread("disk-send") {
            @Override
            public void run() {
                try {
                    ex.sendResponseHeaders(finalStatus, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
                    if (!"HEAD".equals(ex.getRequestMethod())) {
                        OutputStream out = ex.getResponseBody();
                        out.write(body);
                        out.close();
                    }
                } catch (IOException e) {
                    // the client went away
                } finally {
                    ex.close();
                }
            }
        }.start();
    }

    private static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentType(String name, String given) {
        String t = previewType(name);
        if (t != null) return t;
        if (given != null && !given.isEmpty() && !given.startsWith("application/octet")) return given;
        String guessed = URLConnection.guessContentTypeFromName(name);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /** The type a previewable file is sent with (pdf, pictures, html, text), or null. */
    private static String previewType(String name) {
        String ext = extension(name);
        if (ext.equals("pdf")) return "application/pdf";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (PICTURES.contains(ext)) return "image/" + ext;
        if (ext.equals("htm") || ext.equals("html")) return "text/html";
        if (ext.equals("txt") || ext.equals("log") || ext.equals("csv") || ext.equals("xml") || ext.equals("json")) return "text/plain";
        return null;
    }

    // ---- old disk

    /** The row of the current root's space: the user's own ("dropbox") or the box in the groupId header ("groupbox"). */
    private JsonObject box(Call c, String root) {
        String space;
        if ("groupbox".equals(root)) {
            String gid = c.header("groupId");
            if (gid == null || gid.isEmpty()) gid = c.p("groupId");
            if (gid == null || gid.isEmpty()) throw new Fail(400, "缺少参数: groupId");
            space = "groupbox:" + gid;
        } else {
            space = "dropbox:" + StubServer.uid(c);
        }
        if (!member(c.user, space)) throw new Fail(403, "没有权限访问该网盘");
        return root(space);
    }

    private JsonObject boxPath(Call c, String path, boolean create) {
        String root = c.path.endsWith("/groupbox") ? "groupbox" : "dropbox";
        if (c.p("root") != null) root = c.p("root");
        List<String> names = new ArrayList<String>();
        for (String s : path.split("/")) if (!s.isEmpty()) names.add(s);
        return descend(box(c, root), names, c.user, create, path);
    }

    private JsonObject byRef(String ref) {
        JsonObject r = ref == null ? null : store.find(TABLE, "ref", ref);
        if (r == null || inTrash(r)) throw new Fail(404, "文件不存在或已被删除");
        return r;
    }

    /** The path of a row inside its space, "/" for the root. */
    private String pathOf(JsonObject row) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject r = row; r != null && !J.b(r, "root"); r = parent(r)) sb.insert(0, "/" + J.s(r, "name"));
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final String[] MONTHS = {"一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"};

    /** "星期三, 17 十二月 2026 10:34:13 +0800": the Dropbox date form with the month names DateUtil.getNewDate reads. */
    private static String modified(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int offset = cal.getTimeZone().getOffset(ms) / 60000;
        return String.format(Locale.ROOT, "%s, %02d %s %d %02d:%02d:%02d %s%02d%02d", WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1],
                cal.get(Calendar.DAY_OF_MONTH), MONTHS[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    /**
     * A row as a Dropbox-style entry: the old disk's Entry reads path, is_dir, bytes, modified (this date form);
     * DiskFileModel reads name, path, hash (the file's copy ref), bytes, size, sizeString, is_dir, modifiedDateString.
     */
    private JsonObject entry(JsonObject row) {
        boolean dir = "D".equals(J.s(row, "type"));
        long bytes = dir ? 0 : J.l(row, "size", 0);
        long time = J.l(row, "modifiedTime", 0);
        return J.obj("name", J.b(row, "root") ? "" : J.s(row, "name"), "path", pathOf(row), "is_dir", dir, "bytes", bytes,
                "size", bytes, "sizeString", sizeText(bytes), "modified", modified(time),
                "modifiedDateString", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new java.util.Date(time)),
                "hash", J.s(row, "ref"));
    }

    private static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    /** 2 pictures, 3 documents, 4 other files (the search types of the client). */
    private static int kind(String name) {
        String ext = extension(name);
        return PICTURES.contains(ext) ? 2 : DOCUMENTS.contains(ext) ? 3 : 4;
    }

    /** The files of a space, newest first. */
    private List<JsonObject> newestFiles(JsonObject root) {
        List<JsonObject> files = new ArrayList<JsonObject>();
        String space = J.s(root, "space");
        for (JsonObject r : store.table(TABLE))
            if (space.equals(J.s(r, "space")) && "F".equals(J.s(r, "type")) && !inTrash(r)) files.add(r);
        Collections.sort(files, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(J.l(b, "modifiedTime", 0), J.l(a, "modifiedTime", 0));
            }
        });
        return files;
    }

    /**
     * searchType 1 all, 2 pictures, 3 documents, 4 other (the user's own files, newest first), 5 shared with me, 6 shared
     * by me (newest share first);
     * filterType 1 file name, 2 user name (the owner, or for 6 the receiver); 20 a page from skip.
     */
    private JsonArray search(Call c) {
        int type = c.i("searchType", 1);
        int filterType = c.i("filterType", -1);
        String filter = c.p("filter", "").toLowerCase(Locale.ROOT);
        String uid = StubServer.uid(c);
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (type == 5 || type == 6) {
            List<JsonObject> shares = new ArrayList<JsonObject>(store.table("diskCopyRefShares"));
            Collections.reverse(shares);
            for (JsonObject s : shares) {
                JsonObject row = store.find(TABLE, "ref", J.s(s, "ref"));
                if (row == null || inTrash(row)) continue;
                String target = J.s(s, "targetId");
                boolean toMe = "group".equals(J.s(s, "targetType")) ? store.membership(target, uid) != null : uid.equals(target);
                if (type == 5 ? !toMe || uid.equals(J.s(s, "ownerId")) : !uid.equals(J.s(s, "ownerId"))) continue;
                JsonObject other = type == 5 ? store.user(J.s(s, "ownerId"))
                        : "group".equals(J.s(s, "targetType")) ? store.find("groups", "groupId", target) : store.user(target);
                String who = J.s(other, "name", "");
                if (filterType == 2 && !who.toLowerCase(Locale.ROOT).contains(filter)) continue;
                if (filterType == 1 && !J.s(row, "name").toLowerCase(Locale.ROOT).contains(filter)) continue;
                JsonObject e = entry(row);
                if (!contains(found, e)) found.add(e);
            }
        } else {
            for (JsonObject r : newestFiles(box(c, "dropbox"))) {
                if (type != 1 && kind(J.s(r, "name")) != type) continue;
                if (filterType == 1 && !J.s(r, "name").toLowerCase(Locale.ROOT).contains(filter)) continue;
                found.add(entry(r));
            }
        }
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, c.i("skip", 0)); i < found.size() && out.size() < 20; i++) out.add(found.get(i));
        return out;
    }

    private static boolean contains(List<JsonObject> list, JsonObject e) {
        for (JsonObject o : list) if (J.s(o, "hash").equals(J.s(e, "hash"))) return true;
        return false;
    }

    /** A picture scaled to fit the size ("WxH", 0 = any), as jpeg or png; null if the bytes are no picture. */
    private static byte[] thumbnail(byte[] data, String size, String format) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) return null;
        int maxW = 0, maxH = 0;
        String[] wh = size.toLowerCase(Locale.ROOT).split("x");
        try {
            maxW = Integer.parseInt(wh[0]);
            maxH = wh.length > 1 ? Integer.parseInt(wh[1]) : 0;
        } catch (NumberFormatException e) {
            maxH = 400;
        }
        double scale = 1;
        if (maxW > 0) scale = Math.min(scale, maxW / (double) src.getWidth());
        if (maxH > 0) scale = Math.min(scale, maxH / (double) src.getHeight());
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        boolean png = "png".equalsIgnoreCase(format);
        BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (!png) {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, png ? "png" : "jpeg", bos);
        return bos.toByteArray();
    }
}
