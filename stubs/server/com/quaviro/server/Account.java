/*
 * Stand-in for the app's backend (not the real server): passwords, SMS codes, registration and the trial account
 * (SERVER.md 3), written from the app's calls (ChangePwdFragment, HttpRequestClient.updatePwdPost/getNewPwd,
 * AuthenticationBusiness, AuthService, CommonService, SettingService, the Registe*, Forget*, Simulate* and
 * InputNewPhone fragments). Passwords arrive plain at SSO login and as MD5 hex where they are set or changed.
 * No SMS or mail leaves the stand-in: codes and new passwords go to its "outbox" table, and the SMS code is also
 * returned in r.code so that whoever drives the app can type it.
 */
package com.quaviro.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

final class Account {
    private static final long CODE_MS = 10 * 60 * 1000L;
    private final Store store;
    private final SecureRandom random = new SecureRandom();

    Account(final StubServer server) {
        this.store = server.store;

        server.odataDr("resetpassword", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                if (!store.passwordMatches(c.user, c.need("oldPassword"))) throw new Fail("原密码不正确");
                c.user.addProperty("password", c.need("newPassword"));
                store.touch(c.user);
                return "密码修改成功";
            }
        });
        server.odataOpen("getpassword", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject u = store.userByLogin(c.need("loginId"));
                if (u == null || !c.need("email").equalsIgnoreCase(J.s(u, "email", ""))) return J.str(J.fail("帐号与邮箱不匹配"));
                String pwd = digits(8);
                u.addProperty("password", pwd);
                store.touch(u);
                outbox("mail", J.s(u, "email"), "你的新密码是 " + pwd);
                return J.str(J.ok("新密码已发送至邮箱 " + J.s(u, "email")));
            }
        });
        server.apiOpen("api/user/checkAndSendSms", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String mobile = c.need("mobile");
                int type = c.i("type", 1);
                boolean used = store.userByLogin(mobile) != null;
                if (type == 1 && used) return new StubServer.DataResult(J.dr(false, "该手机号已被使用", J.obj("result", "1")));
                if (type == 2 && !used) throw new Fail("该手机号未注册");
                String code = digits(6);
                store.table("smsCodes").add(J.obj("mobile", mobile, "type", type, "code", code, "time", System.currentTimeMillis()));
                outbox("sms", mobile, "验证码 " + code);
                return J.obj("mobile", mobile, "code", code);
            }
        }, false);
        server.apiOpen("api/uam/sms/verify", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject row = null;
                for (JsonObject r : store.where("smsCodes", "mobile", c.need("mobile")))
                    if (J.i(r, "type", 0) == c.i("type", 1) && c.need("code").equals(J.s(r, "code"))
                            && System.currentTimeMillis() - J.l(r, "time", 0) < CODE_MS) row = r;
                if (row == null) throw new Fail("验证码不正确或已过期");
                String idCode = Store.uuid();
                row.addProperty("idCode", idCode);
                row.addProperty("time", System.currentTimeMillis());
                return idCode;
            }
        }, false);
        server.apiOpen("api/user/register", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String mobile = c.need("mobile");
                if (verified(mobile, 1, null) == null) throw new Fail("请先验证手机号");
                if (store.userByLogin(mobile) != null) throw new Fail("该手机号已被使用");
                JsonObject u = J.obj("userId", store.newId("u"), "loginId", mobile, "password", c.need("password"),
                        "name", c.need("name"), "namePinYin", "", "mobile", mobile, "telephone", "", "email", "", "avatar", "",
                        "orgId", "", "postDescription", "", "secretLevel", 0, "orderNo", 99, "isEnable", true, "isAdmin", false,
                        "orgType", 1, "eCode", "sole.com", "lastUpdatedDate", store.now());
                store.table("users").add(u);
                return "";
            }
        }, false);
        server.apiOpen("api/user/resetPsw", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String mobile = c.need("mobile");
                JsonObject row = verified(mobile, 2, c.need("idCode"));
                JsonObject u = store.userByLogin(mobile);
                // r "invalid" sends the screen back to ask for a new code
                if (row == null || u == null) return new StubServer.DataResult(J.dr(false, "验证信息已失效，请重新获取验证码", "invalid"));
                store.remove("smsCodes", row);
                u.addProperty("password", c.need("password"));
                store.touch(u);
                return "";
            }
        }, false);
        server.api("api/user/changeMobile", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String mobile = c.need("mobile");
                JsonObject row = verified(mobile, 1, c.need("idCode"));
                if (row == null) throw new Fail("验证信息已失效，请重新获取验证码");
                if (store.userByLogin(mobile) != null) throw new Fail("该手机号已被使用");
                store.remove("smsCodes", row);
                c.user.addProperty("mobile", mobile);
                store.touch(c.user);
                return mobile;
            }
        });
        server.apiOpen("api/simulate/getSimulateAccount", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject u = store.user(J.s(store.settings, "simulateUserId"));
                if (u == null || !J.b(u, "isEnable")) throw new Fail("暂无可用的体验帐号");
                return J.obj("account", J.s(u, "loginId"), "password", J.s(u, "password"));
            }
        }, false);
    }

    /** A code checked within the last ten minutes for this mobile and purpose (and idCode, if given). */
    private JsonObject verified(String mobile, int type, String idCode) {
        for (JsonObject r : store.where("smsCodes", "mobile", mobile))
            if (J.i(r, "type", 0) == type && J.s(r, "idCode") != null && (idCode == null || idCode.equals(J.s(r, "idCode")))
                    && System.currentTimeMillis() - J.l(r, "time", 0) < 3 * CODE_MS) return r;
        return null;
    }

    private void outbox(String channel, String to, String text) {
        store.table("outbox").add(J.obj("channel", channel, "to", to, "text", text, "time", store.now()));
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }
}
