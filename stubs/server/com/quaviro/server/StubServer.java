/*
 * Stand-in for the app's backend (not the real server), written from the app's calls (see shared SERVER.md).
 * One HTTP port serves every base the app's settings name, told apart by path prefix: /sso (SSO_URL), /uam
 * (UAM_URL, the REST/OData "data platform"), /disk (DISK_URL), /fs (FILE_STORAGE_URL) and /update (UPDATE_XML,
 * APP_UPGRADE). A second port serves the TCP push socket (APNS_IP/APNS_PORT), see Push.
 *
 * Start on this machine, from the project folder (the pom compiles this folder with the app; gson is its one library;
 * two Maven calls, as the filter would also apply to the build's own AAR copy):
 *   mvn -q compile
 *   mvn -q dependency:build-classpath -DincludeArtifactIds=gson -Dmdep.outputFile=target/server.classpath
 *   java -cp target/classes:$(cat target/server.classpath) com.quaviro.server.StubServer [httpPort tcpPort [seed.json]]
 * (defaults 18080, 18081, stubs/server/seed.json; also -Dstub.http.port, -Dstub.tcp.port, -Dstub.seed). Tests:
 * StubServer.start(0, 0) binds free ports on 127.0.0.1, httpPort()/tcpPort() tell which, stop() ends it.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_TCP_PORT = 18081;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** A raw handler: it writes its own response. */
    interface Route {
        void handle(Call c) throws Exception;
    }

    /** A handler that returns the value its envelope carries. */
    interface Fn {
        Object apply(Call c) throws Exception;
    }

    final Store store;
    final Push push;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<String, Fn> odata = new HashMap<String, Fn>();
    private final Map<String, Fn> queries = new HashMap<String, Fn>();
    private final Set<String> open = new HashSet<String>();

    private StubServer(Store store, int httpPort, int tcpPort) throws IOException {
        this.store = store;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        this.push = new Push(store, lo, tcpPort);
        this.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        this.pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
        new Sso(this);
        Uam uam = new Uam(this);
        new Contacts(this, uam);
        new Account(this);
        new Enterprise(this);
        new Chat(this, uam);
        new Apps(this);
        new Packages(this);
        new Files(this);
        new Blog(this, uam);
        new Disk(this);
        new Work(this);
        new Schedule(this);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. State comes from stubs/server/seed.json. */
    public static StubServer start(int httpPort, int tcpPort) throws IOException {
        return start(httpPort, tcpPort, new File(DEFAULT_SEED));
    }

    public static StubServer start(int httpPort, int tcpPort, File seed) throws IOException {
        StubServer s = new StubServer(Store.load(seed), httpPort, tcpPort);
        s.http.start();
        s.push.start();
        return s;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return push.port();
    }

    /** http://127.0.0.1:&lt;httpPort&gt; - the bases are this plus /sso, /uam/, /disk/, /fs/, /update/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    /**
     * A settings file for ATCompileUtil.init(InputStream) pointing the app at this server (root element, one element
     * per address field), e.g. ATCompileUtil.init(new ByteArrayInputStream(server.settingsXml().getBytes("UTF-8"))).
     */
    public String settingsXml() {
        String b = baseUrl();
        return "<settings>\n"
                + "  <SSO_URL>" + b + "/sso</SSO_URL>\n"
                + "  <UAM_URL>" + b + "/uam/</UAM_URL>\n"
                + "  <DISK_URL>" + b + "/disk/</DISK_URL>\n"
                + "  <ORIGINAL_DISK_URL>" + b + "/disk/</ORIGINAL_DISK_URL>\n"
                + "  <FILE_STORAGE_URL>" + b + "/fs/</FILE_STORAGE_URL>\n"
                + "  <UPDATE_XML>" + b + "/update/update_android.xml</UPDATE_XML>\n"
                + "  <APP_UPGRADE>" + b + "/update/</APP_UPGRADE>\n"
                + "  <APNS_IP>127.0.0.1</APNS_IP>\n"
                + "  <APNS_PORT>" + tcpPort() + "</APNS_PORT>\n"
                + "</settings>\n";
    }

    /** The text of the last SMS or mail the stand-in "sent" to a mobile number or address (its outbox), or null. */
    public String lastMessageTo(String to) {
        synchronized (store) {
            String text = null;
            for (JsonObject m : store.where("outbox", "to", to)) text = J.s(m, "text");
            return text;
        }
    }

    public void stop() {
        http.stop(0);
        push.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.http.port", DEFAULT_HTTP_PORT);
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.tcp.port", DEFAULT_TCP_PORT);
        File seed = new File(args.length > 2 ? args[2] : System.getProperty("stub.seed", DEFAULT_SEED));
        StubServer s = start(httpPort, tcpPort, seed);
        System.out.println("stand-in backend: HTTP " + s.baseUrl() + " (/sso /uam/ /disk/ /fs/ /update/), TCP 127.0.0.1:" + s.tcpPort());
    }

    // ---- registration (used by Sso, Uam, Contacts, Files)

    void route(String base, String path, boolean needsUser, Route r) {
        routes.put(base + ":" + path, r);
        if (!needsUser) open.add(base + ":" + path);
    }

    /** Envelope C: a REST call under /uam/api/ answering a DataResult at top level. fn returns r. */
    void api(String path, final Fn fn) {
        apiOpen(path, fn, true);
    }

    void apiOpen(String path, final Fn fn, boolean needsUser) {
        route("uam", path, needsUser, new Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject res;
                try {
                    Object r = fn.apply(c);
                    res = r instanceof DataResult ? ((DataResult) r).json : J.ok(r);
                } catch (Fail f) {
                    res = J.fail(f.getMessage());
                }
                c.json(200, res);
            }
        });
    }

    /** Envelope A: odata/&lt;fn&gt;?$format=json answering {"d":{"&lt;fn&gt;":"&lt;DataResult as a string&gt;"}}. fn returns r. */
    void odataDr(String name, final Fn fn) {
        odata(name, new Fn() {
            @Override
            public Object apply(Call c) throws Exception {
                try {
                    Object r = fn.apply(c);
                    return J.str(r instanceof DataResult ? ((DataResult) r).json : J.ok(r));
                } catch (Fail f) {
                    return J.str(J.fail(f.getMessage()));
                }
            }
        });
    }

    /** An OData function whose d.&lt;fn&gt; value fn gives as is. */
    void odata(String name, Fn fn) {
        odata.put(name, fn);
    }

    /** An OData function callers reach before signing in (no token needed). */
    void odataOpen(String name, Fn fn) {
        odata.put(name, fn);
        open.add("odata:" + name);
    }

    /** Envelope B: odata/$query?q=&lt;name&gt; answering {"d":{"results":[..],"__count":N}}; fn returns the rows. */
    void query(String name, Fn fn) {
        queries.put(name, fn);
    }

    /** A DataResult an api/odata handler returns when it needs its own s/m/r. */
    static final class DataResult {
        final JsonObject json;

        DataResult(JsonObject json) {
            this.json = json;
        }
    }

    // ---- dispatch

    private static final String[] BASES = {"sso", "uam", "disk", "fs", "update"};

    private void dispatch(HttpExchange ex) throws IOException {
        Call c = null;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/")) path = path.substring(1);
            String base = "uam";
            for (String b : BASES) {
                if (path.equals(b) || path.startsWith(b + "/")) {
                    base = b;
                    path = path.length() > b.length() ? path.substring(b.length() + 1) : "";
                    break;
                }
            }
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            c = new Call(ex, base, path);
            synchronized (store) {
                handle(c);
            }
        } catch (Fail f) {
            if (c != null && !c.sent) c.json(f.status == 200 ? 400 : f.status, J.obj("error", f.getMessage(), "message", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null && !c.sent) c.json(500, J.obj("error", String.valueOf(e), "message", String.valueOf(e)));
        } finally {
            if (c == null || !c.sent) ex.close();
        }
    }

    private void handle(Call c) throws Exception {
        if ("uam".equals(c.base) && c.path.startsWith("odata/")) {
            handleOdata(c, c.path.substring(6));
            return;
        }
        String key = c.base + ":" + c.path;
        Route r = routes.get(key);
        if (r == null) {
            c.json(404, J.obj("error", "not found", "message", "未找到: /" + c.base + "/" + c.path));
            return;
        }
        if (open.contains(key)) authorizeQuietly(c);
        else if (!authorize(c)) return;
        r.handle(c);
    }

    private void handleOdata(Call c, String name) throws Exception {
        if (name.startsWith("$query")) {
            Fn q = queries.get(c.p("q", ""));
            if (q == null) {
                c.json(404, J.obj("error", "unknown query " + c.p("q")));
                return;
            }
            if (!authorize(c)) return;
            Object rows = q.apply(c);
            JsonArray all = rows instanceof JsonArray ? (JsonArray) rows : J.arr(castRows(rows));
            int skip = Math.max(0, c.i("$skip", 0));
            int top = c.i("$top", Integer.MAX_VALUE);
            JsonArray page = new JsonArray();
            for (int i = skip; i < all.size() && page.size() < top; i++) page.add(all.get(i));
            c.json(200, J.obj("d", J.obj("results", page, "__count", all.size())));
            return;
        }
        int paren = name.indexOf('(');
        if (paren > 0 && name.endsWith(")")) {
            String id = name.substring(paren + 1, name.length() - 1);
            if (id.startsWith("'") && id.endsWith("'") && id.length() >= 2) id = id.substring(1, id.length() - 1);
            c.params.put("$key", id);
            name = name.substring(0, paren);
        }
        Fn fn = odata.get(name);
        if (fn == null) {
            c.json(404, J.obj("error", "unknown function " + name));
            return;
        }
        if (open.contains("odata:" + name)) authorizeQuietly(c);
        else if (!authorize(c)) return;
        Object v = fn.apply(c);
        if (!c.sent) c.json(200, J.obj("d", J.obj(name, v)));
    }

    @SuppressWarnings("unchecked")
    private static Collection<? extends JsonElement> castRows(Object rows) {
        return (Collection<? extends JsonElement>) rows;
    }

    /** The bearer token ("Bearer x", also "Bearerx") must name a live session. */
    private boolean authorize(Call c) throws IOException {
        authorizeQuietly(c);
        if (c.user != null) return true;
        c.json(401, J.obj("error", "invalid_token", "message", "未登录或登录已过期"));
        return false;
    }

    private void authorizeQuietly(Call c) {
        String h = c.header("Authorization");
        if (h != null && h.regionMatches(true, 0, "Bearer", 0, 6)) {
            c.token = h.substring(6).trim();
            c.user = store.userOfAccessToken(c.token);
        }
    }

    static String uid(Call c) {
        return J.s(c.user, "userId");
    }

    // ---- control messages the client's processors act on (content {"cmd":n,"params":"<json>"})

    static String ctl(int cmd, Object params) {
        JsonElement p = J.el(params);
        return J.obj("cmd", cmd, "params", p.isJsonPrimitive() ? p.getAsString() : p.toString()).toString();
    }

    /** A group notice (GroupProcessor cmd 0-10) from the acting user to the group's members and the extra users. */
    void groupNotice(JsonObject group, JsonObject actor, int cmd, Object params, Collection<String> extra) {
        Set<String> to = new java.util.LinkedHashSet<String>();
        for (JsonObject m : store.groupMembers(J.s(group, "groupId"))) to.add(J.s(m, "userId"));
        if (extra != null) to.addAll(extra);
        push.deliver(to, push.message(0, J.s(actor, "userId"), J.s(actor, "name"), 1,
                J.s(group, "groupId"), J.s(group, "name"), 2, ctl(cmd, params)));
    }

    /** A private control message (PrivateProcessor, e.g. cmd 7 = sync these kinds of data) from a user to a user. */
    void privateNotice(JsonObject from, String toUserId, int cmd, Object params) {
        JsonObject to = store.user(toUserId);
        if (to == null) return;
        push.deliver(java.util.Collections.singletonList(toUserId), push.message(0, J.s(from, "userId"), J.s(from, "name"), 1,
                toUserId, J.s(to, "name"), 1, ctl(cmd, params)));
    }

    /**
     * Tells every user of a company, the acting one too, to sync the given kinds of data ("user", "organization",
     * "group", "account"): a command to the client (PrivateProcessor cmd 7) from the system, not from the actor, whose
     * own phone would show a message from itself; not counted as unread, so it shows in no conversation.
     */
    void syncNotice(String eCode, String... kinds) {
        for (JsonObject u : store.live("users"))
            if (eCode.equals(J.s(u, "eCode"))) command("system", "系统", 1, u, 7, java.util.Arrays.asList(kinds));
    }

    /** A control command (cmd, params) to a user's devices: not counted as unread, so it shows in no conversation. */
    void command(String fromId, String fromName, int fromType, JsonObject to, int cmd, Object params) {
        JsonObject msg = push.message(0, fromId, fromName, fromType, J.s(to, "userId"), J.s(to, "name"), 1, ctl(cmd, params));
        msg.addProperty("is_count_unread", false);
        push.deliver(java.util.Collections.singletonList(J.s(to, "userId")), msg);
    }

    /** A message from a service account (AccountProcessor) to a user; content is the plain text or control JSON. */
    void accountMessage(String accountCode, String toUserId, int msgType, String content) {
        JsonObject a = store.find("accounts", "code", accountCode);
        JsonObject to = store.user(toUserId);
        if (a == null || to == null) return;
        push.deliver(java.util.Collections.singletonList(toUserId), push.message(msgType, J.s(a, "accountId"), J.s(a, "name"), 5,
                toUserId, J.s(to, "name"), 1, content));
    }
}
