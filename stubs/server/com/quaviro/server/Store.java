/*
 * Stand-in for the app's backend (not the real server): the state every call reads and changes.
 * Seeded from stubs/server/seed.json (one company, its departments, users with passwords, a group, service
 * accounts, apps and services); kept in memory while the stand-in runs. Written from the app's calls.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {
    /** A token the stand-in issued: whose it is and until when (ms) it holds. */
    static final class Tok {
        final String userId;
        final long expires;
        final String clientId;

        Tok(String userId, long expires, String clientId) {
            this.userId = userId;
            this.expires = expires;
            this.clientId = clientId;
        }
    }

    /** An uploaded file. */
    static final class Blob {
        final String id;
        final String name;
        final String contentType;
        final byte[] data;
        final String ownerId;
        final long time;

        Blob(String id, String name, String contentType, byte[] data, String ownerId, long time) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
            this.ownerId = ownerId;
            this.time = time;
        }
    }

    final JsonObject seed;
    final JsonObject company;
    final JsonObject settings;
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
    final Map<String, Tok> accessTokens = new HashMap<String, Tok>();
    final Map<String, Tok> refreshTokens = new HashMap<String, Tok>();
    final Map<String, Tok> tgts = new HashMap<String, Tok>();
    final Map<String, Tok> loginTickets = new HashMap<String, Tok>();
    /** The SSO's web sessions (JSESSIONID cookie) of a login. */
    final Map<String, Tok> sessions = new HashMap<String, Tok>();
    final Map<String, Blob> blobs = new LinkedHashMap<String, Blob>();
    private long lastTime;
    private long idSeq;

    Store(JsonObject seed) {
        this.seed = seed;
        this.company = seed.getAsJsonObject("company");
        this.settings = seed.has("settings") ? seed.getAsJsonObject("settings") : new JsonObject();
        long now = now();
        table("companies").add(company);
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = table(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                JsonObject r = row.getAsJsonObject().deepCopy();
                if (!r.has("lastUpdatedDate")) r.addProperty("lastUpdatedDate", now);
                rows.add(r);
            }
        }
        for (JsonObject o : table("orgs")) if (!o.has("eCode")) o.addProperty("eCode", J.s(company, "eCode"));
        // relations the seed implies: each user in its department, each listed group member in its group
        for (JsonObject u : table("users")) {
            if (!u.has("eCode")) u.addProperty("eCode", J.s(company, "eCode"));
            if (!u.has("isEnable")) u.addProperty("isEnable", true);
            if (J.s(u, "orgId") != null) relate(u, J.s(u, "orgId"));
        }
        for (JsonObject g : table("groups")) {
            JsonArray members = g.has("members") ? g.remove("members").getAsJsonArray() : new JsonArray();
            if (!g.has("eCode")) g.addProperty("eCode", J.s(company, "eCode"));
            for (JsonElement m : members) {
                String uid = m.getAsString();
                addGroupUser(g, uid, uid.equals(J.s(g, "ownerId")) ? 2 : 0);
            }
        }
    }

    static Store load(File seedFile) throws IOException {
        InputStream in = seedFile != null && seedFile.isFile() ? new FileInputStream(seedFile)
                : Store.class.getResourceAsStream("/seed.json");
        if (in == null) throw new IOException("seed file not found: " + (seedFile == null ? "seed.json" : seedFile.getAbsolutePath()));
        try {
            return new Store(J.parse(readText(in)).getAsJsonObject());
        } finally {
            in.close();
        }
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
        return sb.toString();
    }

    /** Server time in ms, strictly increasing so that times order messages and changes. */
    synchronized long now() {
        long t = System.currentTimeMillis();
        if (t <= lastTime) t = lastTime + 1;
        lastTime = t;
        return t;
    }

    synchronized String newId(String prefix) {
        idSeq++;
        return prefix + Long.toString(System.currentTimeMillis(), 36) + idSeq;
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    List<JsonObject> table(String name) {
        List<JsonObject> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<JsonObject>();
            tables.put(name, t);
        }
        return t;
    }

    JsonObject find(String table, String key, String value) {
        if (value == null) return null;
        for (JsonObject r : table(table)) if (value.equals(J.s(r, key)) && !J.b(r, "isDeleted")) return r;
        return null;
    }

    /** Rows whose key equals value, deleted ones left out. */
    List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : table(table)) if (value != null && value.equals(J.s(r, key)) && !J.b(r, "isDeleted")) out.add(r);
        return out;
    }

    List<JsonObject> live(String table) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : table(table)) if (!J.b(r, "isDeleted")) out.add(r);
        return out;
    }

    /** Rows changed after a time, deleted ones included (the client's incremental syncs apply both). */
    List<JsonObject> changedSince(List<JsonObject> rows, long since) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : rows) if (J.l(r, "lastUpdatedDate", 0) > since) out.add(r);
        return out;
    }

    void touch(JsonObject row) {
        row.addProperty("lastUpdatedDate", now());
    }

    /** Soft delete: the row stays so that incremental syncs can tell the client. */
    void delete(JsonObject row) {
        row.addProperty("isDeleted", true);
        touch(row);
    }

    void remove(String table, JsonObject row) {
        for (Iterator<JsonObject> it = table(table).iterator(); it.hasNext(); ) if (it.next() == row) it.remove();
    }

    // ---- users, departments, groups

    JsonObject user(String userId) {
        return find("users", "userId", userId);
    }

    /** Login by login id or mobile, as the login screen lets the user type either. */
    JsonObject userByLogin(String login) {
        if (login == null) return null;
        for (JsonObject u : live("users"))
            if (login.equalsIgnoreCase(J.s(u, "loginId")) || login.equals(J.s(u, "mobile"))) return u;
        return null;
    }

    /** A user as the client models it (DUserModel fields), password left out. */
    JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        v.remove("password");
        JsonObject c = find("companies", "eCode", J.s(u, "eCode"));
        v.addProperty("eName", c == null ? "" : J.s(c, "name"));
        return v;
    }

    /** A password as the client sends it: plain at SSO login, MD5 hex where it registers or changes one. */
    boolean passwordMatches(JsonObject user, String given) {
        String stored = J.s(user, "password", "");
        return given != null && (given.equals(stored) || md5(given).equalsIgnoreCase(stored) || given.equalsIgnoreCase(md5(stored)));
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void relate(JsonObject user, String orgId) {
        String uid = J.s(user, "userId");
        for (JsonObject r : where("userOrgRelations", "userId", uid)) if (orgId.equals(J.s(r, "orgId"))) return;
        table("userOrgRelations").add(J.obj("relaId", newId("r"), "userId", uid, "orgId", orgId, "lastUpdatedDate", now()));
    }

    JsonObject addGroupUser(JsonObject group, String userId, int role) {
        String gid = J.s(group, "groupId");
        for (JsonObject r : table("groupUsers")) {
            if (gid.equals(J.s(r, "groupId")) && userId.equals(J.s(r, "userId"))) {
                r.addProperty("isDeleted", false);
                r.addProperty("memberRole", role);
                touch(r);
                return r;
            }
        }
        JsonObject u = user(userId);
        JsonObject r = J.obj("groupId", gid, "userId", userId, "memberRole", role, "name", u == null ? "" : J.s(u, "name"),
                "msgReceiveType", 0, "isDeleted", false, "lastUpdatedDate", now());
        table("groupUsers").add(r);
        return r;
    }

    List<JsonObject> groupMembers(String groupId) {
        return where("groupUsers", "groupId", groupId);
    }

    JsonObject membership(String groupId, String userId) {
        for (JsonObject r : groupMembers(groupId)) if (userId.equals(J.s(r, "userId"))) return r;
        return null;
    }

    /** The ids of a department's users and of every department below it. */
    List<String> orgUserIds(String orgId) {
        List<String> orgs = new ArrayList<String>();
        orgs.add(orgId);
        for (int i = 0; i < orgs.size(); i++)
            for (JsonObject o : where("orgs", "parentId", orgs.get(i))) orgs.add(J.s(o, "orgId"));
        List<String> out = new ArrayList<String>();
        for (JsonObject r : live("userOrgRelations"))
            if (orgs.contains(J.s(r, "orgId")) && !out.contains(J.s(r, "userId")) && user(J.s(r, "userId")) != null)
                out.add(J.s(r, "userId"));
        return out;
    }

    // ---- tokens

    Tok token(Map<String, Tok> map, String id) {
        if (id == null) return null;
        Tok t = map.get(id);
        if (t != null && t.expires < System.currentTimeMillis()) {
            map.remove(id);
            return null;
        }
        return t;
    }

    long accessSeconds() {
        return J.l(settings, "accessTokenSeconds", 7200);
    }

    String issue(Map<String, Tok> map, String userId, long seconds, String clientId) {
        String id = uuid();
        map.put(id, new Tok(userId, System.currentTimeMillis() + seconds * 1000L, clientId));
        return id;
    }

    /** The user an access token belongs to, or null if it is unknown or expired. */
    JsonObject userOfAccessToken(String token) {
        Tok t = token(accessTokens, token);
        return t == null ? null : user(t.userId);
    }

    Blob putBlob(String name, String contentType, byte[] data, String ownerId) {
        return putBlob(newId("f"), name, contentType, data, ownerId);
    }

    Blob putBlob(String id, String name, String contentType, byte[] data, String ownerId) {
        Blob b = new Blob(id, name == null ? "file" : name, contentType, data, ownerId, now());
        blobs.put(b.id, b);
        return b;
    }
}
