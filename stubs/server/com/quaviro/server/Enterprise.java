/*
 * Stand-in for the app's backend (not the real server): the enterprise ("team") calls of SERVER.md 4.1, written
 * from the app's calls (ContactService, CommonService.enterpriseGetEptVersions, CreateCompany*, EnterpriseCardEdit,
 * ContactEnterpriseCard, EnterpriseAddUser, EnterpriseInvite*, InviteRecordViewHolder):
 *  api/enterprise/getEptVersions, register, update (also the owner transfer), invite, inviteEmployee, addEmployee,
 *  getContextInviteRecords (invites to me; the page that page and size ask for), getContextEptInviteRecords (invites I
 *  sent), acceptInvite, ignoreInvite, cancelInvite, delInvite. Invite status: 0 waiting, 1 joined, 2 cancelled, 3 ignored.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers one handler per enterprise call on the given server when constructed, and they all
 * read and change the same Store tables (companies, orgs, users, invites and outbox). Registering
 * a company also creates its root department and moves the caller into it as admin. Invites are
 * rows whose status the accept, ignore and cancel calls rewrite; the invite helper returns only a
 * row the caller sent or one addressed to the caller's mobile, and throws Fail otherwise. The join
 * helper drops a user's existing department relations before setting the new company, department
 * and optional post.
 */
final class Enterprise {
    private final StubServer server;
    private final Store store;

    Enterprise(final StubServer server) {
        this.server = server;
        this.store = server.store;

        server.apiOpen("api/enterprise/getEptVersions", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.live("enterpriseVersions"));
            }
        }, false);
        server.api("api/enterprise/register", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                if (store.find("companies", "eCode", J.s(c.user, "eCode")) != null) throw new Fail("你已属于一个团队");
                String name = c.need("enterpriseName");
                String eCode = store.newId("e") + ".team";
                String me = StubServer.uid(c);
                JsonObject company = J.obj("eCode", eCode, "name", name, "shortName", name, "introduction", "", "ownerId", me,
                        "managersId", me, "industry", "", "scale", "", "address", "", "phone", "", "mail", "", "logo", "",
                        "diskServiceUrl", "", "versionId", c.p("enterpriseVersion", ""), "contactName", J.s(c.user, "name"));
                store.table("companies").add(company);
                JsonObject root = J.obj("orgId", store.newId("o"), "name", name, "fullName", name, "parentId", "", "code", "001",
                        "fullcode", "001", "telephone", "", "email", "", "notes", "", "enableChat", true, "orderNo", 1,
                        "eCode", eCode, "lastUpdatedDate", store.now());
                store.table("orgs").add(root);
                join(c.user, eCode, J.s(root, "orgId"), null);
                c.user.addProperty("isAdmin", true);
                return J.obj("eCode", eCode, "name", name);
            }
        });
        server.api("api/enterprise/update", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject company = myCompany(c);
                String me = StubServer.uid(c);
                boolean owner = me.equals(J.s(company, "ownerId"));
                if (!owner && !("," + J.s(company, "managersId", "") + ",").contains("," + me + ",")) throw new Fail("没有权限");
                for (String k : new String[]{"contactName", "introduction", "shortName", "name", "managersId", "industry",
                        "scale", "phone", "mail", "address", "logo"}) {
                    String v = c.p(k);
                    if (v != null) company.addProperty(k, v);
                }
                String newOwner = c.p("ownerId");
                if (newOwner != null && !newOwner.isEmpty() && !newOwner.equals(J.s(company, "ownerId"))) {
                    if (!owner) throw new Fail("只有团队创建者可以转让团队");
                    JsonObject u = store.user(newOwner);
                    if (u == null || !J.s(company, "eCode").equals(J.s(u, "eCode"))) throw new Fail("新的创建者必须是团队成员");
                    company.addProperty("ownerId", newOwner);
                    u.addProperty("isAdmin", true);
                    store.touch(u);
                }
                server.syncNotice(J.s(company, "eCode"), "user");
                return "";
            }
        });
        // mobile may list several numbers (comma-separated); join=false only invites them to use the app (an SMS)
        StubServer.Fn invite = new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject company = myCompany(c);
                boolean join = !"false".equals(c.p("join", "true"));
                JsonArray records = new JsonArray();
                for (String number : c.need("mobile").split(",")) {
                    String mobile = number.trim();
                    if (mobile.isEmpty()) continue;
                    if (!join) {
                        store.table("outbox").add(J.obj("channel", "sms", "to", mobile, "time", store.now(),
                                "text", J.s(c.user, "name") + "邀请你使用移动办公，下载地址 http://" + c.header("Host") + "/update/"));
                        continue;
                    }
                    JsonObject existing = store.userByLogin(mobile);
                    if (existing != null && J.s(company, "eCode").equals(J.s(existing, "eCode"))) throw new Fail("该用户已是团队成员");
                    JsonObject rec = J.obj("id", store.newId("i"), "eCode", J.s(company, "eCode"), "inviteEcode", J.s(company, "eCode"),
                            "eName", J.s(company, "name"), "avatar", J.s(company, "logo", ""), "inviterId", StubServer.uid(c),
                            "inviterName", J.s(c.user, "name"), "inviteeNum", mobile, "inviteeName", c.p("name", existing == null ? mobile : J.s(existing, "name")),
                            "orgId", c.p("orgId", ""), "post", c.p("post", ""), "status", 0, "inviteTime", store.now());
                    store.table("invites").add(rec);
                    records.add(rec);
                    String text = J.s(c.user, "name") + "邀请你加入团队“" + J.s(company, "name") + "”";
                    store.table("outbox").add(J.obj("channel", "sms", "to", mobile, "text", text, "time", store.now()));
                    if (existing != null)
                        server.accountMessage("SysMessage", J.s(existing, "userId"), 1, text);
                }
                return records.size() == 1 ? records.get(0) : records;
            }
        };
        server.api("api/enterprise/invite", invite);
        server.api("api/enterprise/inviteEmployee", invite);
        server.api("api/enterprise/addEmployee", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject company = myCompany(c);
                if (!J.b(c.user, "isAdmin")) throw new Fail("没有权限，请联系管理员");
                String mobile = c.need("mobile");
                String orgId = c.p("orgId", "");
                if (orgId.isEmpty() || store.find("orgs", "orgId", orgId) == null) throw new Fail("请选择部门");
                JsonObject u = store.userByLogin(mobile);
                if (u != null && J.s(company, "eCode").equals(J.s(u, "eCode"))) throw new Fail("该用户已是团队成员");
                boolean created = u == null;
                if (u == null) {
                    String pwd = String.valueOf(100000 + new java.util.Random().nextInt(900000));
                    u = J.obj("userId", store.newId("u"), "loginId", mobile, "password", pwd, "name", c.need("name"), "namePinYin", "",
                            "mobile", mobile, "telephone", "", "email", "", "avatar", "", "orgId", orgId, "postDescription", c.p("post", ""),
                            "secretLevel", 0, "orderNo", 99, "isEnable", true, "isAdmin", false, "orgType", 1, "eCode", "sole.com",
                            "lastUpdatedDate", store.now());
                    store.table("users").add(u);
                    store.table("outbox").add(J.obj("channel", "sms", "to", mobile, "text", "你已加入团队，初始密码 " + pwd, "time", store.now()));
                }
                join(u, J.s(company, "eCode"), orgId, c.p("post"));
                server.syncNotice(J.s(company, "eCode"), "user", "organization");
                // result: 1 a new account was made for the number, 0 an existing user joined
                JsonObject r = store.userView(u);
                r.addProperty("result", created ? 1 : 0);
                return r;
            }
        });
        server.api("api/enterprise/getContextInviteRecords", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                List<JsonObject> r = new ArrayList<JsonObject>();
                for (JsonObject i : store.where("invites", "inviteeNum", J.s(c.user, "mobile")))
                    if (J.i(i, "status", 0) == 0) r.add(i);
                return Contacts.page(r, c.i("page", 1), c.i("size", Integer.MAX_VALUE));
            }
        });
        server.api("api/enterprise/getContextEptInviteRecords", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.where("invites", "inviterId", StubServer.uid(c)));
            }
        });
        server.api("api/enterprise/acceptInvite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject i = invite(c, false);
                if (J.i(i, "status", 0) != 0) throw new Fail("邀请已失效");
                String orgId = J.s(i, "orgId", "");
                if (orgId.isEmpty() || store.find("orgs", "orgId", orgId) == null) orgId = rootOrg(J.s(i, "eCode"));
                join(c.user, J.s(i, "eCode"), orgId, J.s(i, "post"));
                i.addProperty("status", 1);
                server.syncNotice(J.s(i, "eCode"), "user", "organization");
                return "";
            }
        });
        server.api("api/enterprise/ignoreInvite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                invite(c, false).addProperty("status", 3);
                return "";
            }
        });
        server.api("api/enterprise/cancelInvite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject i = invite(c, true);
                if (J.i(i, "status", 0) == 1) throw new Fail("对方已加入，不能取消");
                i.addProperty("status", 2);
                return "";
            }
        });
        server.api("api/enterprise/delInvite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                store.remove("invites", invite(c, true));
                return "";
            }
        });
    }

    private JsonObject myCompany(Call c) {
        JsonObject company = store.find("companies", "eCode", J.s(c.user, "eCode"));
        if (company == null) throw new Fail("你还没有加入团队");
        return company;
    }

    /** An invite the caller may act on: sent by him (mine) or addressed to his mobile. */
    private JsonObject invite(Call c, boolean mine) {
        JsonObject i = store.find("invites", "id", c.need("id"));
        boolean ok = i != null && (mine ? StubServer.uid(c).equals(J.s(i, "inviterId")) : J.s(c.user, "mobile", "").equals(J.s(i, "inviteeNum")));
        if (!ok) throw new Fail("邀请不存在");
        return i;
    }

    private String rootOrg(String eCode) {
        for (JsonObject o : store.live("orgs"))
            if (J.s(o, "parentId", "").isEmpty() && eCode.equals(J.s(o, "eCode", J.s(store.company, "eCode")))) return J.s(o, "orgId");
        return "";
    }

    /** Moves a user into a company and department. */
    private void join(JsonObject u, String eCode, String orgId, String post) {
        for (JsonObject r : store.where("userOrgRelations", "userId", J.s(u, "userId"))) store.delete(r);
        u.addProperty("eCode", eCode);
        u.addProperty("orgId", orgId);
        if (post != null) u.addProperty("postDescription", post);
        if (!orgId.isEmpty()) store.relate(u, orgId);
        store.touch(u);
    }
}
