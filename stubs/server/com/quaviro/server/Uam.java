/*
 * Stand-in for the app's backend (not the real server): the UAM calls the start and the first sync make, written
 * from the app's calls (LoginThread, HttpRequestClient device calls, SyncDataActivity, ContactApi.syncData and the
 * Contact*Sync classes, LinkExtendSync, MicroblogBusiness.syncBlogAccountData, AppApi.preInstallApps,
 * SettingApi.syncSystemConfigData):
 *  $query getContextUser, getServiceNos, getRecommendMarkedUsers; odata getDeviceStatus, bindDevice(WithStatus),
 *  unbindDevice (+ a system command cmd 2 on the push socket), listDevice, loginSuccessNotification,
 *  getMarketAppExtendInfos (ETag / 304), getAttentServiceNos,
 *  getServiceNo, getEnterpriseFriends, getAllUserFieldsWithFlag, allconfigs; api/enterprise/info,
 *  api/blog/getContextManagedAccount, api/user/getUsersAndFriends (+getLatestUpdated...), api/org/getOrganizations
 *  (+...), api/user/getUsersOrgRelations (+...), api/group/getContextGroups, getContextGroupsUsers (+...),
 *  getGroupByGroupId, getGroupUsersByGroupId, api/mktApp/getPreInstallApps.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Uam {
    private final Store store;

    Uam(final StubServer server) {
        this.store = server.store;

        server.query("getContextUser", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                JsonObject u = store.userView(c.user);
                u.addProperty("id", J.s(u, "userId")); // LoginWithoutUPActivity reads "id", LoginThread "userId"
                rows.add(u);
                return rows;
            }
        });

        // ---- device security (HAS_DEVICE_SECURITY)
        server.odata("getDeviceStatus", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject d = device(c.user, c.p("deviceId"));
                if (d != null) return J.s(d, "status");
                return boundCount(c.user) >= J.l(store.settings, "maxDevices", 3) ? "5" : "0";
            }
        });
        server.odataDr("bindDeviceWithStatus", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject d = bind(c);
                d.addProperty("loginFlag", Store.uuid());
                return J.s(d, "loginFlag");
            }
        });
        server.odata("bindDevice", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                bind(c);
                return true;
            }
        });
        server.odata("unbindDevice", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject d = device(c.user, c.p("deviceId"));
                if (d == null) return false;
                store.remove("devices", d);
                // the device hears of it on the push socket (a system command, SystemProcessor cmd 2), not as a conversation
                server.command("system", "系统", 0, c.user, 2, J.obj("deviceId", J.s(d, "deviceId")));
                return true;
            }
        });
        server.odata("listDevice", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray out = new JsonArray();
                for (JsonObject d : store.where("devices", "userId", StubServer.uid(c)))
                    if (c.p("status") == null || c.p("status").equals(J.s(d, "status"))) {
                        JsonObject v = d.deepCopy();
                        v.remove("loginFlag");
                        out.add(v);
                    }
                return out.toString();
            }
        });
        server.odataDr("loginSuccessNotification", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject d = device(c.user, c.p("deviceId"));
                if (d == null || !c.need("loginFlag").equals(J.s(d, "loginFlag"))) throw new Fail("登录标识无效");
                d.remove("loginFlag");
                return "";
            }
        });

        // ---- enterprise, own accounts, the chat menu
        server.api("api/enterprise/info", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject company = store.find("companies", "eCode", c.p("eCode", J.s(c.user, "eCode")));
                if (company == null) throw new Fail("企业不存在");
                JsonArray r = new JsonArray();
                r.add(enterprise(company));
                return r;
            }
        });
        server.api("api/blog/getContextManagedAccount", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                r.add(blogAccount(c.user));
                // and the service accounts the user manages (created), which their cards let him edit and send from
                for (JsonObject a : store.live("accounts"))
                    if (!J.b(a, "isSystem") && StubServer.uid(c).equals(J.s(a, "createdBy")))
                        r.add(J.obj("accountId", "ba_" + J.s(a, "accountId"), "accountType", 3, "accountInstanceId", J.s(a, "accountId"),
                                "accountName", J.s(a, "name"), "accountImage", J.s(a, "icon", ""), "accountBackground", "",
                                "isEnabled", 1, "isNotifycation", 1, "isBlogManager", true, "isFollow", 1));
                return r;
            }
        });
        server.odata("getMarketAppExtendInfos", new StubServer.Fn() {
            @Override
            public Object apply(Call c) throws Exception {
                JsonObject r = J.obj("GroupChatMenu", J.arr(store.live("groupChatMenu")));
                String etag = "\"" + Integer.toHexString(r.toString().hashCode()) + "\"";
                if (etag.equals(c.header("If-None-Match"))) {
                    c.send(304, null, null, "ETag", etag);
                    return null;
                }
                c.json(200, J.obj("d", J.obj("getMarketAppExtendInfos", J.str(J.ok(r)))), "ETag", etag);
                return null;
            }
        });

        // ---- contact sync: users, departments, relations
        server.api("api/user/getUsersAndFriends", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return users(c.user, -1);
            }
        });
        server.api("api/user/getLatestUpdatedUsersAndFriends", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return users(c.user, c.l("lastUpdatedDate", 0));
            }
        });
        server.api("api/org/getOrganizations", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return counted(J.arr(ofCompany(c.user, store.live("orgs"), false)));
            }
        });
        server.api("api/org/getLatestUpdatedOrganizations", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return counted(J.arr(store.changedSince(ofCompany(c.user, store.table("orgs"), false), c.l("lastUpdatedDate", 0))));
            }
        });
        server.api("api/user/getUsersOrgRelations", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(ofCompany(c.user, store.live("userOrgRelations"), true));
            }
        });
        server.api("api/user/getLatestUpdatedUsersOrgRelations", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.changedSince(ofCompany(c.user, store.table("userOrgRelations"), true), c.l("lastUpdatedDate", 0)));
            }
        });

        // ---- contact sync: groups the user belongs to, and their members
        server.api("api/group/getContextGroups", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return groups(StubServer.uid(c), -1);
            }
        });
        server.api("api/group/getLatestUpdatedContextGroups", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return groups(StubServer.uid(c), c.l("lastUpdatedDate", 0));
            }
        });
        server.api("api/group/getContextGroupsUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return groupUsers(StubServer.uid(c), -1);
            }
        });
        server.api("api/group/getLatestUpdatedContextGroupsUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return groupUsers(StubServer.uid(c), c.l("lastUpdatedDate", 0));
            }
        });
        server.api("api/group/getGroupByGroupId", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject g = store.find("groups", "groupId", c.need("groupId"));
                if (g == null) throw new Fail("群组不存在");
                return groupView(g, StubServer.uid(c));
            }
        });
        server.api("api/group/getGroupUsersByGroupId", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                if (store.find("groups", "groupId", c.need("groupId")) == null) throw new Fail("群组不存在");
                return J.arr(store.groupMembers(c.p("groupId")));
            }
        });

        // ---- service accounts
        server.odataDr("getAttentServiceNos", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject a : store.live("accounts"))
                    if (follows(StubServer.uid(c), a)) r.add(accountView(a, StubServer.uid(c)));
                return r;
            }
        });
        server.query("getServiceNos", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject a : store.live("accounts")) r.add(accountView(a, StubServer.uid(c)));
                return r;
            }
        });
        // POST (doRequest) reads d.getServiceNo; the Retrofit GET (ContactService.getServiceNo) reads a DataResult
        server.odata("getServiceNo", new StubServer.Fn() {
            @Override
            public Object apply(Call c) throws Exception {
                JsonObject a = store.find("accounts", "accountId", c.p("accountId"));
                JsonObject res = a == null ? J.fail("服务号不存在") : J.ok(accountView(a, StubServer.uid(c)));
                if ("GET".equals(c.method)) {
                    c.json(200, res);
                    return null;
                }
                return J.str(res);
            }
        });

        // ---- the rest of the first sync
        server.odataDr("getEnterpriseFriends", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.live("friendCompanies"));
            }
        });
        server.query("getRecommendMarkedUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject m : store.where("markedUsers", "ownerId", StubServer.uid(c))) {
                    JsonObject u = store.user(J.s(m, "instanceId"));
                    if (u == null) continue;
                    JsonObject v = m.deepCopy();
                    v.addProperty("userId", J.s(u, "userId"));
                    v.addProperty("name", J.s(u, "name"));
                    v.addProperty("mobile", J.s(u, "mobile"));
                    r.add(v);
                }
                return r;
            }
        });
        server.odataDr("getAllUserFieldsWithFlag", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.where("userFields", "entityName", c.p("entity", "user")));
            }
        });
        server.api("api/mktApp/getPreInstallApps", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject a : store.live("apps"))
                    if (J.b(a, "isPreInstall") && J.s(a, "supportPlat", "2").contains(c.p("platform", "2"))) r.add(a);
                return r;
            }
        });
        server.odataDr("allconfigs", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.live("configs"));
            }
        });
    }

    /** A list result with its size as "count" (ContactOrganizationSync takes its progress total from it). */
    private static StubServer.DataResult counted(JsonArray r) {
        JsonObject res = J.ok(r);
        res.addProperty("count", r.size());
        return new StubServer.DataResult(res);
    }

    /** Departments (or user-department relations) of the user's company. */
    private List<JsonObject> ofCompany(JsonObject me, List<JsonObject> rows, boolean relations) {
        String eCode = J.s(me, "eCode", "");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : rows) {
            JsonObject owner = relations ? null : r;
            if (relations) for (JsonObject u : store.table("users")) if (J.s(u, "userId").equals(J.s(r, "userId"))) owner = u;
            if (owner != null && eCode.equals(J.s(owner, "eCode"))) out.add(r);
        }
        return out;
    }

    // ---- views shared with the other areas

    JsonObject enterprise(JsonObject company) {
        JsonObject e = company.deepCopy();
        JsonObject owner = store.user(J.s(e, "ownerId"));
        e.addProperty("ownerName", owner == null ? "" : J.s(owner, "name"));
        StringBuilder names = new StringBuilder();
        for (String id : J.s(e, "managersId", "").split(",")) {
            JsonObject m = store.user(id.trim());
            if (m != null) names.append(names.length() > 0 ? "," : "").append(J.s(m, "name"));
        }
        e.addProperty("managersName", names.toString());
        return e;
    }

    /**
     * Users of the company, plus the user's friends and the users he starred (createXingbiaoUsers, type 1), both with
     * isFriend; since &gt;= 0 gives only the ones changed after it.
     */
    private JsonArray users(JsonObject me, long since) {
        String myId = J.s(me, "userId");
        List<String> friends = new ArrayList<String>();
        for (JsonObject f : store.where("friends", "userId", myId)) if (J.b(f, "approved")) friends.add(J.s(f, "friendId"));
        for (JsonObject x : store.where("xingbiaoUsers", "ownerId", myId)) if (J.i(x, "instanceType", 1) == 1) friends.add(J.s(x, "instanceId"));
        JsonArray r = new JsonArray();
        for (JsonObject u : store.table("users")) {
            boolean mine = J.s(me, "eCode", "").equals(J.s(u, "eCode"));
            boolean friend = friends.contains(J.s(u, "userId"));
            if (!mine && !friend) continue;
            if (since < 0 ? J.b(u, "isDeleted") : J.l(u, "lastUpdatedDate", 0) <= since) continue;
            JsonObject v = store.userView(u);
            v.addProperty("isFriend", friend);
            r.add(v);
        }
        return r;
    }

    JsonObject groupView(JsonObject g, String userId) {
        JsonObject v = g.deepCopy();
        JsonObject m = userId == null ? null : store.membership(J.s(g, "groupId"), userId);
        v.addProperty("msgReceiveType", m == null ? 0 : J.i(m, "msgReceiveType", 0));
        v.addProperty("memberCount", store.groupMembers(J.s(g, "groupId")).size());
        return v;
    }

    /** Groups the user is (or, for an incremental sync, was) a member of; one that he left comes back deleted. */
    private JsonArray groups(String userId, long since) {
        JsonArray r = new JsonArray();
        for (JsonObject g : store.table("groups")) {
            JsonObject rel = null;
            for (JsonObject x : store.table("groupUsers"))
                if (J.s(g, "groupId").equals(J.s(x, "groupId")) && userId.equals(J.s(x, "userId"))) rel = x;
            if (rel == null) continue;
            boolean gone = J.b(g, "isDeleted") || J.b(rel, "isDeleted");
            if (since < 0) {
                if (!gone) r.add(groupView(g, userId));
            } else if (J.l(g, "lastUpdatedDate", 0) > since || J.l(rel, "lastUpdatedDate", 0) > since) {
                JsonObject v = groupView(g, userId);
                v.addProperty("isDeleted", gone);
                r.add(v);
            }
        }
        return r;
    }

    private JsonArray groupUsers(String userId, long since) {
        List<String> mine = new ArrayList<String>();
        for (JsonObject x : store.table("groupUsers"))
            if (userId.equals(J.s(x, "userId")) && (since >= 0 || !J.b(x, "isDeleted"))) mine.add(J.s(x, "groupId"));
        JsonArray r = new JsonArray();
        for (JsonObject x : store.table("groupUsers")) {
            if (!mine.contains(J.s(x, "groupId"))) continue;
            if (since < 0 ? J.b(x, "isDeleted") || store.find("groups", "groupId", J.s(x, "groupId")) == null
                    : J.l(x, "lastUpdatedDate", 0) <= since) continue;
            r.add(x);
        }
        return r;
    }

    /** The user's own microblog account (accountType 0, instance = the user). */
    JsonObject blogAccount(JsonObject u) {
        String uid = J.s(u, "userId");
        int fans = 0, follows = 0, blogs = 0;
        for (JsonObject f : store.live("follows")) {
            if (J.i(f, "accountType", 0) == 0 && uid.equals(J.s(f, "accountInstanceId"))) fans++;
            if (uid.equals(J.s(f, "userId"))) follows++;
        }
        for (JsonObject b : store.live("blogs")) if (uid.equals(J.s(b, "authorId"))) blogs++;
        return J.obj("accountId", "ba_" + uid, "accountType", 0, "accountInstanceId", uid, "accountName", J.s(u, "name"),
                "followCount", follows, "funsCount", fans, "blogCount", blogs, "accountImage", J.s(u, "avatar", ""),
                "accountBackground", "", "isEnabled", 1, "isNotifycation", 1, "isBlogManager", J.b(u, "isAdmin"), "isFollow", 0);
    }

    /** A follow row: the user follows the account (type 3 = service account, 0 user, 1 group, 2 department). */
    JsonObject follow(String userId, int accountType, String instanceId) {
        for (JsonObject f : store.where("follows", "userId", userId))
            if (J.i(f, "accountType", 3) == accountType && instanceId.equals(J.s(f, "accountInstanceId"))) return f;
        return null;
    }

    boolean follows(String userId, JsonObject account) {
        return J.b(account, "isForceReceive") || follow(userId, 3, J.s(account, "accountId")) != null;
    }

    JsonObject accountView(JsonObject a, String userId) {
        JsonObject v = a.deepCopy();
        v.addProperty("isFollow", follows(userId, a));
        JsonObject f = follow(userId, 3, J.s(a, "accountId"));
        v.addProperty("msgReceiveType", f == null ? 0 : J.i(f, "msgReceiveType", 0));
        return v;
    }

    private JsonObject device(JsonObject user, String deviceId) {
        for (JsonObject d : store.where("devices", "userId", J.s(user, "userId")))
            if (deviceId != null && deviceId.equals(J.s(d, "deviceId"))) return d;
        return null;
    }

    private int boundCount(JsonObject user) {
        int n = 0;
        for (JsonObject d : store.where("devices", "userId", J.s(user, "userId"))) if ("1".equals(J.s(d, "status"))) n++;
        return n;
    }

    private JsonObject bind(Call c) {
        String deviceId = c.need("deviceId");
        JsonObject d = device(c.user, deviceId);
        if (d != null && !"1".equals(J.s(d, "status"))) throw new Fail("设备已被禁用");
        if (d == null) {
            if (boundCount(c.user) >= J.l(store.settings, "maxDevices", 3)) throw new Fail("绑定的设备已超出限制数量");
            d = J.obj("id", store.newId("d"), "userId", StubServer.uid(c), "userName", J.s(c.user, "name"),
                    "deviceId", deviceId, "deviceType", c.p("deviceType", ""), "deviceIMEI", c.p("deviceIMEI", ""),
                    "bindDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "status", "1");
            store.table("devices").add(d);
        }
        return d;
    }
}
