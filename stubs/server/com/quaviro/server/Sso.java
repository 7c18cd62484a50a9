/*
 * Stand-in for the app's backend (not the real server): the SSO base (SSO_URL = .../sso). Written from the app's
 * calls (bingo.sso LoginHandler/LoginHandlerEx, HttpRequestClient.ssoLogin2/updateToken, LoginHelper):
 *  - /sso/v2 (GET or POST form): openid.mode=checkid_setup logs in with username/password (or the SSO_TGT cookie,
 *    or JSESSIONID session, else the seed's networkUserId); a login sets both cookies
 *    and answers key:value lines (mode:ok + identity, ex.token, ex.oauth_access_token ... or mode:fail + error);
 *    openid.mode=login_ticket_setup trades the TGT (openid.ex.token) for ex.login_ticket; openid.mode=logout ends it.
 *  - /sso/oauth/2/token?grant_type=refresh_token: JSON {access_token, refresh_token, expires_in} or {error}.
 *  - /sso/qrcode/create|confirm|cancel: the phone side of a QR-code web login ({status, nonce} or {error}).
 */
package com.quaviro.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class Sso {
    private final Store store;
    /** QR-code logins by key: status 0 created, 1 confirmed, 10 cancelled. */
    private final Map<String, JsonObject> qrcodes = new HashMap<String, JsonObject>();

    Sso(StubServer server) {
        this.store = server.store;
        server.route("sso", "v2", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                v2(c);
            }
        });
        server.route("sso", "oauth/2/token", false, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                token(c);
            }
        });
        for (final String action : new String[]{"create", "confirm", "cancel"}) {
            server.route("sso", "qrcode/" + action, false, new StubServer.Route() {
                @Override
                public void handle(Call c) throws Exception {
                    qrcode(c, action);
                }
            });
        }
    }

    private boolean clientOk(String id, String secret) {
        return J.s(store.settings, "clientId", "clientId").equals(id)
                && (secret == null || J.s(store.settings, "clientSecret", "clientSecret").equals(secret));
    }

    private static void lines(Call c, int status, String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) sb.append(kv[i]).append(':').append(kv[i + 1]).append('\n');
        c.text(status, sb.toString());
    }

    private void v2(Call c) throws Exception {
        String mode = c.p("openid.mode", "checkid_setup");
        if ("login_ticket_setup".equals(mode)) {
            Store.Tok tgt = store.token(store.tgts, c.p("openid.ex.token"));
            if (tgt == null) {
                lines(c, 400, "mode", "error", "error", "登录凭证已失效");
                return;
            }
            String ticket = store.issue(store.loginTickets, tgt.userId, 300, tgt.clientId);
            lines(c, 200, "mode", "ok", "ex.login_ticket", ticket);
            return;
        }
        if ("logout".equals(mode)) {
            String t = c.p("openid.ex.token");
            if (t != null) store.tgts.remove(t);
            String session = cookie(c, "JSESSIONID");
            if (session != null) store.sessions.remove(session);
            lines(c, 200, "mode", "ok");
            return;
        }
        if (!"checkid_setup".equals(mode)) {
            lines(c, 400, "mode", "error", "error", "不支持的请求: " + mode);
            return;
        }
        String clientId = c.p("openid.ex.client_id");
        if (!clientOk(clientId, c.p("openid.ex.client_secret"))) {
            lines(c, 400, "mode", "error", "error", "客户端未注册");
            return;
        }
        JsonObject user;
        String username = c.p("username");
        if (username != null) {
            user = store.userByLogin(username);
            if (user == null || !store.passwordMatches(user, c.p("password"))) {
                lines(c, 200, "mode", "fail", "error", "用户名或密码不正确");
                return;
            }
        } else {
            // no credentials (AUTH_TYPE WITHOUT_UP): the SSO cookies of an earlier login identify the user,
            // else the account the network vouches for (settings.networkUserId, as an intranet gateway would)
            Store.Tok tgt = store.token(store.tgts, cookie(c, "SSO_TGT"));
            if (tgt == null) tgt = store.token(store.sessions, cookie(c, "JSESSIONID"));
            user = store.user(tgt != null ? tgt.userId : J.s(store.settings, "networkUserId"));
            if (user == null) {
                lines(c, 200, "mode", "fail", "error", "未登录");
                return;
            }
        }
        if (!J.b(user, "isEnable")) {
            lines(c, 200, "mode", "fail", "error", "用户帐号已被锁定");
            return;
        }
        login(c, user, clientId);
    }

    private void login(Call c, JsonObject user, String clientId) throws Exception {
        String uid = J.s(user, "userId");
        long tgtSeconds = J.l(store.settings, "tgtSeconds", 7 * 24 * 3600);
        long access = store.accessSeconds();
        String tgt = store.issue(store.tgts, uid, tgtSeconds, clientId);
        String accessToken = store.issue(store.accessTokens, uid, access, clientId);
        String refreshToken = store.issue(store.refreshTokens, uid, J.l(store.settings, "refreshTokenSeconds", 15 * 24 * 3600), clientId);
        c.ex.getResponseHeaders().add("Set-Cookie", "SSO_TGT=" + tgt + "; Path=/");
        // the web session of the login, which light apps take from the app's cookies (Link.getToken)
        String session = store.issue(store.sessions, uid, tgtSeconds, clientId);
        c.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
        lines(c, 200,
                "mode", "ok",
                "identity", J.s(user, "loginId"),
                "ex.token", tgt,
                "ex.token_expires", String.valueOf(tgtSeconds),
                "ex.oauth_access_token", accessToken,
                "ex.oauth_access_token_expires", String.valueOf(access),
                "ex.oauth_refresh_token", refreshToken,
                "ex.service_ticket", store.issue(store.loginTickets, uid, 300, clientId),
                "ex.spec_secret", Store.uuid(),
                "ex.spec_secret_expires", String.valueOf(access),
                "ex.E_CODE", J.s(user, "eCode"));
    }

    /** Refresh: the refresh token is used up and a new pair is issued. */
    private void token(Call c) throws Exception {
        if (!clientOk(c.p("client_id"), c.p("client_secret"))) {
            c.json(200, J.obj("error", "invalid_client", "error_description", "客户端未注册"));
            return;
        }
        if (!"refresh_token".equals(c.p("grant_type"))) {
            c.json(200, J.obj("error", "unsupported_grant_type", "error_description", "不支持的授权方式"));
            return;
        }
        String rt = c.p("refresh_token");
        Store.Tok t = store.token(store.refreshTokens, rt);
        if (t == null || store.user(t.userId) == null || !J.b(store.user(t.userId), "isEnable")) {
            c.json(200, J.obj("error", "invalid_grant", "error_description", "刷新令牌无效"));
            return;
        }
        store.refreshTokens.remove(rt);
        long access = store.accessSeconds();
        c.json(200, J.obj(
                "access_token", store.issue(store.accessTokens, t.userId, access, t.clientId),
                "refresh_token", store.issue(store.refreshTokens, t.userId, J.l(store.settings, "refreshTokenSeconds", 15 * 24 * 3600), t.clientId),
                "token_type", "bearer",
                "expires_in", access));
    }

    private void qrcode(Call c, String action) throws Exception {
        String key = c.p("key");
        if (key == null || key.isEmpty()) {
            c.json(400, J.obj("error", "无效的二维码"));
            return;
        }
        if ("create".equals(action)) {
            Store.Tok ticket = store.token(store.loginTickets, c.p("loginTicket"));
            if (ticket == null) {
                c.json(400, J.obj("error", "登录票据无效，请重试"));
                return;
            }
            store.loginTickets.remove(c.p("loginTicket"));
            JsonObject qr = J.obj("key", key, "userId", ticket.userId, "nonce", Store.uuid(), "status", "0");
            qrcodes.put(key, qr);
            c.json(200, J.obj("status", "0", "nonce", J.s(qr, "nonce")));
            return;
        }
        JsonObject qr = qrcodes.get(key);
        if (qr == null || !J.s(qr, "nonce").equals(c.p("nonce")) || !"0".equals(J.s(qr, "status"))) {
            c.json(400, J.obj("error", "二维码已失效，请刷新重试"));
            return;
        }
        qr.addProperty("status", "confirm".equals(action) ? "1" : "10");
        c.json(200, J.obj("status", J.s(qr, "status")));
    }

    private static String cookie(Call c, String name) {
        String h = c.header("Cookie");
        if (h == null) return null;
        for (String part : h.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }
}
