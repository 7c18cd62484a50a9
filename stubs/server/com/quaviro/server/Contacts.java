/*
 * Stand-in for the app's backend (not the real server): the contact calls beyond the first sync (SERVER.md 4.1),
 * written from the app's calls (ContactService, ContactBusiness, ContactGroupHelper, ContactHelper, the Contact*
 * fragments, MicroblogBusiness follow calls, ContactRecommendDialog):
 *  users (getUserById, getUserByIdForManager, getServicer, searchUsers, user/update, user/delete, odata User('id')),
 *  friends (friend/add, approve, remove), departments (org/add, update, delete), groups (getContextAccessGroups,
 *  odata createGroup, updateGroup, deleteGroup, setGroupNotify, joinPublishedGroup, transferGroupOwner,
 *  resetGroupAdmin, getPublishedGroupOfFriendByName, fetchOutPublishedMemberToLocal), service accounts
 *  (setServicNoNotify, applyServiceNo, editServiceNo), follows and marks (followAccount, cancelFollowAccount,
 *  isFollowAccount, createMarkedUsers, deleteMarkedUsers, createXingbiaoUsers).
 * Changes reach the other users over the push socket as the control messages the client's processors read
 * (group cmd 0-10, private cmd 7 "sync", 16/17 friends, account cmd 15 friend application).
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Contacts {
    private final StubServer server;
    private final Store store;
    private final Uam uam;

    Contacts(final StubServer server, Uam uam) {
        this.server = server;
        this.store = server.store;
        this.uam = uam;
        users();
        friends();
        orgs();
        groups();
        accounts();
    }

    private JsonObject needUser(String id) {
        JsonObject u = store.user(id);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private void needAdmin(Call c) {
        if (!J.b(c.user, "isAdmin")) throw new Fail("没有权限，请联系管理员");
    }

    private JsonObject userWithFriendFlag(JsonObject me, JsonObject u) {
        JsonObject v = store.userView(u);
        v.addProperty("isFriend", friendRow(J.s(me, "userId"), J.s(u, "userId"), true) != null);
        return v;
    }

    // ---- users

    private void users() {
        StubServer.Fn byId = new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return userWithFriendFlag(c.user, needUser(c.need("id")));
            }
        };
        server.api("api/user/getUserById", byId);
        server.api("api/user/getUserByIdForManager", byId);
        server.api("api/user/getServicer", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject servicer = store.userView(needUser(J.s(store.settings, "servicerId", J.s(store.company, "ownerId"))));
                // ContactApi.goOnlineServicerChat reads r as the text of a JSON object with id and name
                servicer.addProperty("id", J.s(servicer, "userId"));
                return servicer.toString();
            }
        });
        server.api("api/user/searchUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String k = c.p("keyword", "").toLowerCase();
                List<JsonObject> hits = new ArrayList<JsonObject>();
                for (JsonObject u : store.live("users")) {
                    if (!J.b(u, "isEnable")) continue;
                    for (String f : new String[]{"name", "loginId", "mobile", "namePinYin", "email"}) {
                        if (J.s(u, f, "").toLowerCase().contains(k)) {
                            hits.add(userWithFriendFlag(c.user, u));
                            break;
                        }
                    }
                }
                return page(hits, c.i("page", 1), c.i("size", 20));
            }
        });
        server.api("api/user/update", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                needAdmin(c);
                JsonObject u = needUser(c.need("userId"));
                set(u, "name", c.p("name"));
                set(u, "mobile", c.p("mobile"));
                set(u, "postDescription", c.p("description"));
                set(u, "avatar", c.p("picture"));
                String orgId = c.p("orgId");
                if (orgId != null && !orgId.isEmpty() && !orgId.equals(J.s(u, "orgId"))) {
                    if (store.find("orgs", "orgId", orgId) == null) throw new Fail("部门不存在");
                    for (JsonObject r : store.where("userOrgRelations", "userId", J.s(u, "userId"))) store.delete(r);
                    u.addProperty("orgId", orgId);
                    store.relate(u, orgId);
                }
                store.touch(u);
                server.syncNotice(J.s(u, "eCode"), "user");
                return store.userView(u);
            }
        });
        server.api("api/user/delete", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                needAdmin(c);
                JsonObject u = needUser(c.need("userId"));
                if (J.s(u, "userId").equals(StubServer.uid(c))) throw new Fail("不能删除自己");
                store.delete(u);
                for (JsonObject r : store.where("userOrgRelations", "userId", J.s(u, "userId"))) store.delete(r);
                for (JsonObject r : store.where("groupUsers", "userId", J.s(u, "userId"))) store.delete(r);
                server.syncNotice(J.s(u, "eCode"), "user", "group");
                return "";
            }
        });
        // PUT odata/User('<id>'): picture, secretLevel and extension fields; password/hasInitPassword; linkSetting
        server.odata("User", new StubServer.Fn() {
            @Override
            public Object apply(Call c) throws Exception {
                JsonObject u = store.user(c.p("$key"));
                if (u == null) throw new Fail(404, "用户不存在");
                if (!"GET".equals(c.method) && !J.s(u, "userId").equals(StubServer.uid(c)) && !J.b(c.user, "isAdmin"))
                    throw new Fail(403, "没有权限");
                for (String k : "GET".equals(c.method) ? new java.util.HashSet<String>() : c.params.keySet()) {
                    if (k.startsWith("$") || "userId".equals(k) || "isAdmin".equals(k) || "eCode".equals(k)) continue;
                    String v = c.p(k);
                    if ("picture".equals(k)) set(u, "avatar", v);
                    else if ("password".equals(k)) u.addProperty("password", v);
                    else if ("secretLevel".equals(k) || "hasInitPassword".equals(k)) u.addProperty(k, c.l(k, 0));
                    else u.addProperty(k, v);
                }
                if (!"GET".equals(c.method)) store.touch(u);
                c.json(200, J.obj("d", store.userView(u)));
                return null;
            }
        });
    }

    private static void set(JsonObject o, String k, String v) {
        if (v != null) o.addProperty(k, v);
    }

    static JsonArray page(List<JsonObject> rows, int page, int size) {
        JsonArray r = new JsonArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < rows.size() && r.size() < size; i++) r.add(rows.get(i));
        return r;
    }

    // ---- friends: a row per direction, approved once the other side accepts

    private JsonObject friendRow(String userId, String friendId, boolean approvedOnly) {
        for (JsonObject f : store.where("friends", "userId", userId))
            if (friendId.equals(J.s(f, "friendId")) && (!approvedOnly || J.b(f, "approved"))) return f;
        return null;
    }

    private void friends() {
        server.api("api/friend/add", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject target = needUser(c.need("friendId"));
                String me = StubServer.uid(c);
                if (J.s(target, "userId").equals(me)) throw new Fail("不能添加自己为好友");
                if (friendRow(me, J.s(target, "userId"), true) != null) throw new Fail("你们已经是好友");
                JsonObject row = friendRow(me, J.s(target, "userId"), false);
                if (row == null) {
                    row = J.obj("userId", me, "friendId", J.s(target, "userId"), "approved", false, "content", c.p("content", ""),
                            "createdDate", store.now());
                    store.table("friends").add(row);
                }
                JsonObject params = J.obj("applicantId", me, "applicantName", J.s(c.user, "name"), "content", c.p("content", ""));
                server.accountMessage("SysMessage", J.s(target, "userId"), 0,
                        J.obj("cmd", 15, "params", params.toString(), "brief", J.s(c.user, "name") + "申请添加你为好友").toString());
                return "";
            }
        });
        server.api("api/friend/approve", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String me = StubServer.uid(c);
                String applicant = c.need("friendId");
                JsonObject row = friendRow(applicant, me, false);
                if (row == null) throw new Fail("好友申请不存在");
                if (!c.b("result")) {
                    store.remove("friends", row);
                    return "";
                }
                row.addProperty("approved", true);
                store.touch(row);
                JsonObject back = friendRow(me, applicant, false);
                if (back == null) {
                    back = J.obj("userId", me, "friendId", applicant, "approved", true, "content", c.p("content", ""), "createdDate", store.now());
                    store.table("friends").add(back);
                }
                back.addProperty("approved", true);
                store.touch(needUser(applicant));
                store.touch(c.user);
                server.privateNotice(c.user, applicant, 16, J.obj("approverId", me, "approverName", J.s(c.user, "name")));
                return "";
            }
        });
        server.api("api/friend/remove", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String me = StubServer.uid(c);
                String other = c.need("friendId");
                JsonObject a = friendRow(me, other, false), b = friendRow(other, me, false);
                if (a == null && b == null) throw new Fail("你们不是好友");
                if (a != null) store.remove("friends", a);
                if (b != null) store.remove("friends", b);
                store.touch(c.user);
                if (store.user(other) != null) store.touch(store.user(other));
                server.privateNotice(c.user, other, 17, J.obj("friendId", me));
                return "";
            }
        });
    }

    // ---- departments (admin)

    private void orgs() {
        server.api("api/org/add", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                needAdmin(c);
                JsonObject parent = store.find("orgs", "orgId", c.need("parentId"));
                if (parent == null) throw new Fail("上级部门不存在");
                String id = store.newId("o");
                int n = store.where("orgs", "parentId", J.s(parent, "orgId")).size() + 1;
                JsonObject o = J.obj("orgId", id, "name", c.need("orgName"), "fullName", J.s(parent, "fullName") + "/" + c.p("orgName"),
                        "parentId", J.s(parent, "orgId"), "code", id, "fullcode", J.s(parent, "fullcode") + "." + n,
                        "telephone", "", "email", "", "notes", "", "enableChat", true, "orderNo", n, "eCode", J.s(c.user, "eCode"),
                        "lastUpdatedDate", store.now());
                store.table("orgs").add(o);
                server.syncNotice(J.s(c.user, "eCode"), "organization");
                return o;
            }
        });
        server.api("api/org/update", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                needAdmin(c);
                JsonObject o = store.find("orgs", "orgId", c.need("orgId"));
                if (o == null) throw new Fail("部门不存在");
                set(o, "name", c.p("orgName"));
                set(o, "telephone", c.p("telephone"));
                set(o, "email", c.p("email"));
                String parentId = c.p("parentId");
                if (parentId != null && !parentId.isEmpty() && !parentId.equals(J.s(o, "parentId"))) {
                    if (parentId.equals(J.s(o, "orgId")) || store.find("orgs", "orgId", parentId) == null) throw new Fail("上级部门无效");
                    o.addProperty("parentId", parentId);
                }
                store.touch(o);
                server.syncNotice(J.s(c.user, "eCode"), "organization");
                return o;
            }
        });
        server.api("api/org/delete", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                needAdmin(c);
                JsonObject o = store.find("orgs", "orgId", c.need("orgId"));
                if (o == null) throw new Fail("部门不存在");
                if (!store.where("orgs", "parentId", J.s(o, "orgId")).isEmpty() || !store.orgUserIds(J.s(o, "orgId")).isEmpty())
                    throw new Fail("部门下还有子部门或人员，不能删除");
                store.delete(o);
                server.syncNotice(J.s(c.user, "eCode"), "organization");
                return "";
            }
        });
    }

    // ---- groups

    private JsonObject needGroup(String id) {
        JsonObject g = store.find("groups", "groupId", id);
        if (g == null) throw new Fail("群组不存在");
        return g;
    }

    private JsonObject needMember(JsonObject g, Call c) {
        JsonObject m = store.membership(J.s(g, "groupId"), StubServer.uid(c));
        if (m == null) throw new Fail("你不是该群组成员");
        return m;
    }

    private static boolean manages(JsonObject membership) {
        return J.i(membership, "memberRole", 0) >= 1;
    }

    private JsonArray userList(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(J.obj("user_id", id, "user_name", J.s(store.user(id), "name")));
        return a;
    }

    private void groups() {
        server.api("api/group/getContextAccessGroups", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String k = c.p("keyword", "").toLowerCase();
                List<JsonObject> hits = new ArrayList<JsonObject>();
                for (JsonObject g : store.live("groups")) {
                    boolean member = store.membership(J.s(g, "groupId"), StubServer.uid(c)) != null;
                    if ((J.b(g, "isPublic") || member) && J.s(g, "name", "").toLowerCase().contains(k))
                        hits.add(uam.groupView(g, StubServer.uid(c)));
                }
                return page(hits, c.i("page", 1), c.i("size", 20));
            }
        });
        // FORM group = {"group":{isPublic,type,isThirdGroup,owner,name},"users":[{userId,isOwner,isAdmin}]}
        server.odataDr("createGroup", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject req = c.json("group").getAsJsonObject();
                JsonObject info = req.getAsJsonObject("group");
                String me = StubServer.uid(c);
                JsonObject g = J.obj("groupId", store.newId("g"), "name", J.s(info, "name", "未命名群组"), "avatar", "",
                        "isPublic", J.b(info, "isPublic"), "type", J.i(info, "type", 1), "ownerId", me, "notes", "",
                        "isThirdGroup", J.b(info, "isThirdGroup"), "isForceReceive", false, "actionParams", "",
                        "maxMemberCount", 200, "bulletinCount", 0, "bulletinShowType", 0, "eCode", J.s(c.user, "eCode"),
                        "isDeleted", false, "lastUpdatedDate", store.now());
                store.table("groups").add(g);
                store.addGroupUser(g, me, 2);
                JsonArray missing = new JsonArray();
                if (req.has("users")) {
                    for (JsonElement e : req.getAsJsonArray("users")) {
                        String uid = J.s(e.getAsJsonObject(), "userId");
                        if (store.user(uid) == null) missing.add(uid);
                        else if (!uid.equals(me)) store.addGroupUser(g, uid, J.b(e.getAsJsonObject(), "isAdmin") ? 1 : 0);
                    }
                }
                server.groupNotice(g, c.user, 4, "", null);
                JsonObject v = uam.groupView(g, me);
                v.add("notExistObjects", J.obj("User", missing));
                return J.str(v); // the client reads r as text (DataResult<String>) and parses it
            }
        });
        // PUT body {"group":"{group:{groupId,name,memo,icon,isPublic},users:[{userId,action:add|del}]}"}
        server.odataDr("updateGroup", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject req = c.json("group").getAsJsonObject();
                JsonObject info = req.getAsJsonObject("group");
                JsonObject g = needGroup(J.s(info, "groupId"));
                JsonObject mine = needMember(g, c);
                String me = StubServer.uid(c);
                String oldName = J.s(g, "name");
                boolean infoChanged = false;
                if (info.has("name") && !J.s(info, "name", "").equals(oldName)) {
                    g.addProperty("name", J.s(info, "name"));
                }
                if (info.has("memo") && !J.s(info, "memo", "").equals(J.s(g, "notes", ""))) {
                    g.addProperty("notes", J.s(info, "memo", ""));
                    infoChanged = true;
                }
                if (info.has("icon") && !J.s(info, "icon", "").equals(J.s(g, "avatar", ""))) {
                    g.addProperty("avatar", J.s(info, "icon", ""));
                    infoChanged = true;
                }
                if (info.has("isPublic") && J.b(info, "isPublic") != J.b(g, "isPublic")) {
                    g.addProperty("isPublic", J.b(info, "isPublic"));
                    infoChanged = true;
                }
                List<String> added = new ArrayList<String>(), removed = new ArrayList<String>();
                if (req.has("users")) {
                    for (JsonElement e : req.getAsJsonArray("users")) {
                        String uid = J.s(e.getAsJsonObject(), "userId");
                        if ("add".equals(J.s(e.getAsJsonObject(), "action"))) {
                            if (store.user(uid) != null && store.membership(J.s(g, "groupId"), uid) == null) {
                                store.addGroupUser(g, uid, 0);
                                added.add(uid);
                            }
                        } else {
                            JsonObject m = store.membership(J.s(g, "groupId"), uid);
                            if (m == null) continue;
                            if (!uid.equals(me) && !manages(mine)) throw new Fail("只有群主或管理员可以移除成员");
                            if (J.i(m, "memberRole", 0) == 2) throw new Fail("群主不能退出群组，请先转让群组");
                            store.delete(m);
                            removed.add(uid);
                        }
                    }
                }
                store.touch(g);
                if (!oldName.equals(J.s(g, "name"))) server.groupNotice(g, c.user, 5, "", null);
                if (infoChanged) server.groupNotice(g, c.user, 10, J.obj("groupId", J.s(g, "groupId")), null);
                if (!added.isEmpty()) server.groupNotice(g, c.user, 0, userList(added), null);
                if (removed.size() == 1 && removed.get(0).equals(me)) {
                    server.groupNotice(g, c.user, 1, J.obj("user_id", me, "user_name", J.s(c.user, "name"), "group_id", J.s(g, "groupId")), removed);
                } else if (!removed.isEmpty()) {
                    JsonArray list = userList(removed);
                    for (JsonElement e : list) e.getAsJsonObject().addProperty("group_id", J.s(g, "groupId"));
                    server.groupNotice(g, c.user, 2, list, removed);
                }
                return J.str(uam.groupView(g, me));
            }
        });
        server.odata("deleteGroup", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject g = store.find("groups", "groupId", c.need("groupId"));
                if (g == null) throw new Fail(404, "群组不存在");
                if (!StubServer.uid(c).equals(J.s(g, "ownerId"))) throw new Fail(403, "只有群主可以解散群组");
                server.groupNotice(g, c.user, 3, J.obj("group_id", J.s(g, "groupId")), null);
                for (JsonObject m : store.groupMembers(J.s(g, "groupId"))) store.delete(m);
                store.delete(g);
                return true;
            }
        });
        server.odataDr("setGroupNotify", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject m = needMember(needGroup(c.need("groupId")), c);
                m.addProperty("msgReceiveType", "1".equals(c.p("notifySetting")) ? 1 : 0);
                store.touch(m);
                return "";
            }
        });
        server.odataDr("joinPublishedGroup", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject g = needGroup(c.need("groupId"));
                if (!J.b(g, "isPublic")) throw new Fail("该群组未公开，不能加入");
                String me = StubServer.uid(c);
                if (store.membership(J.s(g, "groupId"), me) == null) {
                    store.addGroupUser(g, me, 0);
                    store.touch(g);
                    server.groupNotice(g, c.user, 0, userList(Collections.singletonList(me)), null);
                }
                return uam.groupView(g, me);
            }
        });
        server.odataDr("transferGroupOwner", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject g = needGroup(c.need("groupId"));
                String me = StubServer.uid(c);
                if (!me.equals(J.s(g, "ownerId"))) throw new Fail("只有群主可以转让群组");
                JsonObject target = store.membership(J.s(g, "groupId"), c.need("newOwnerId"));
                if (target == null) throw new Fail("新群主必须是群组成员");
                JsonObject old = store.membership(J.s(g, "groupId"), me);
                old.addProperty("memberRole", 0);
                store.touch(old);
                target.addProperty("memberRole", 2);
                store.touch(target);
                g.addProperty("ownerId", J.s(target, "userId"));
                store.touch(g);
                server.groupNotice(g, c.user, 6, J.obj("user_id", J.s(target, "userId"), "user_name", J.s(target, "name")), null);
                return "";
            }
        });
        server.odataDr("resetGroupAdmin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject g = needGroup(c.need("groupId"));
                if (!StubServer.uid(c).equals(J.s(g, "ownerId"))) throw new Fail("只有群主可以设置管理员");
                List<String> admins = Arrays.asList(c.p("userIds", "").split(","));
                JsonArray add = new JsonArray(), remove = new JsonArray();
                for (JsonObject m : store.groupMembers(J.s(g, "groupId"))) {
                    int role = J.i(m, "memberRole", 0);
                    if (role == 2) continue;
                    boolean admin = admins.contains(J.s(m, "userId"));
                    if (admin && role != 1) add.add(J.s(m, "userId"));
                    if (!admin && role == 1) remove.add(J.s(m, "userId"));
                    if (admin != (role == 1)) {
                        m.addProperty("memberRole", admin ? 1 : 0);
                        store.touch(m);
                    }
                }
                server.groupNotice(g, c.user, 8, J.obj("add", add, "remove", remove), null);
                return "";
            }
        });
        server.odataDr("getPublishedGroupOfFriendByName", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String code = c.need("friendCode");
                String k = c.p("name", "");
                JsonArray r = new JsonArray();
                for (JsonObject g : store.live("groups"))
                    if (code.equals(J.s(g, "eCode")) && J.b(g, "isPublic") && J.s(g, "name", "").contains(k))
                        r.add(uam.groupView(g, StubServer.uid(c)));
                return r;
            }
        });
        server.odataDr("fetchOutPublishedMemberToLocal", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String code = c.need("friendCode");
                JsonArray r = new JsonArray();
                for (String id : c.need("userIds").split(",")) {
                    JsonObject u = store.user(id.trim());
                    if (u == null || !code.equals(J.s(u, "eCode"))) throw new Fail("该成员不存在");
                    r.add(store.userView(u));
                }
                return r;
            }
        });
    }

    // ---- service accounts, follows and marks

    private void accounts() {
        server.odataDr("setServicNoNotify", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject a = store.find("accounts", "accountId", c.need("serviceId"));
                if (a == null) throw new Fail("服务号不存在");
                JsonObject f = follow(StubServer.uid(c), 3, J.s(a, "accountId"), true);
                f.addProperty("msgReceiveType", "1".equals(c.p("notifySetting")) ? 1 : 0);
                return "";
            }
        });
        server.odataDr("applyServiceNo", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String id = store.newId("a");
                JsonObject a = J.obj("accountId", id, "code", id, "name", c.need("name"), "icon", c.p("icon", ""),
                        "description", c.p("description", ""), "menu", new JsonArray(), "isEnabled", true, "isSystem", false,
                        "isTerminalShow", true, "isForceReceive", false, "isNotifycation", true, "actionParams", "", "grade", 2,
                        "invokeType", 0, "defaultReceiveScope", 0, "createdBy", StubServer.uid(c), "createdDate", store.now(),
                        "lastUpdatedBy", StubServer.uid(c), "isDeleted", false, "lastUpdatedDate", store.now());
                store.table("accounts").add(a);
                follow(StubServer.uid(c), 3, id, true);
                return id;
            }
        });
        server.odataDr("editServiceNo", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject a = store.find("accounts", "accountId", c.need("accountId"));
                if (a == null) throw new Fail("服务号不存在");
                if (!StubServer.uid(c).equals(J.s(a, "createdBy")) && !J.b(c.user, "isAdmin")) throw new Fail("没有权限");
                set(a, "name", c.p("name"));
                set(a, "icon", c.p("icon"));
                set(a, "description", c.p("description"));
                a.addProperty("lastUpdatedBy", StubServer.uid(c));
                store.touch(a);
                return J.s(a, "accountId");
            }
        });
        server.odataDr("followAccount", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                int type = c.i("accountType", 3);
                String id = c.need("accountInstanceId");
                checkAccount(type, id);
                follow(StubServer.uid(c), type, id, true);
                return J.obj("accountType", type, "accountInstanceId", id);
            }
        });
        server.odataDr("cancelFollowAccount", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                int type = c.i("accountType", 3);
                String id = c.need("accountInstanceId");
                if (type == 3) {
                    JsonObject a = store.find("accounts", "accountId", id);
                    if (a != null && J.b(a, "isForceReceive")) throw new Fail("该服务号不能取消关注");
                }
                JsonObject f = follow(StubServer.uid(c), type, id, false);
                if (f != null) store.remove("follows", f);
                return J.obj("accountType", type, "accountInstanceId", id);
            }
        });
        server.odata("isFollowAccount", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                int type = c.i("accountType", 3);
                String id = c.need("accountInstanceId");
                JsonObject a = type == 3 ? store.find("accounts", "accountId", id) : null;
                boolean yes = follow(StubServer.uid(c), type, id, false) != null || (a != null && J.b(a, "isForceReceive"));
                JsonObject res = J.ok(yes ? "1" : "0");
                res.addProperty("isFollow", yes ? "1" : "0");
                return J.str(res);
            }
        });
        server.odataDr("createMarkedUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonElement list = c.json("markedUsers");
                if (list == null) throw new Fail("缺少参数: markedUsers");
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if (mark("markedUsers", StubServer.uid(c), J.i(o, "instanceType", 1), J.s(o, "instanceId")) == null)
                        store.table("markedUsers").add(J.obj("ownerId", StubServer.uid(c), "instanceType", J.i(o, "instanceType", 1),
                                "instanceId", J.s(o, "instanceId"), "createdDate", store.now()));
                }
                return "";
            }
        });
        server.odataDr("deleteMarkedUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonElement list = c.json("markedUsers");
                if (list == null) throw new Fail("缺少参数: markedUsers");
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    for (JsonElement id : o.getAsJsonArray("instanceIds")) {
                        JsonObject m = mark("markedUsers", StubServer.uid(c), J.i(o, "instanceType", 1), id.getAsString());
                        if (m != null) store.remove("markedUsers", m);
                    }
                }
                return "";
            }
        });
        server.odataDr("createXingbiaoUsers", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonElement list = c.json("xingbiaoUsers");
                if (list == null) throw new Fail("缺少参数: xingbiaoUsers");
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    int type = J.i(o, "xingbiaoInstanceType", 1);
                    String id = J.s(o, "xingbiaoInstanceId");
                    if (mark("xingbiaoUsers", StubServer.uid(c), type, id) == null)
                        store.table("xingbiaoUsers").add(J.obj("ownerId", StubServer.uid(c), "instanceType", type, "instanceId", id,
                                "createdDate", store.now()));
                }
                return "";
            }
        });
    }

    private void checkAccount(int type, String id) {
        boolean exists = type == 3 ? store.find("accounts", "accountId", id) != null
                : type == 0 ? store.user(id) != null
                : type == 1 ? store.find("groups", "groupId", id) != null
                : type == 2 && store.find("orgs", "orgId", id) != null;
        if (!exists) throw new Fail("关注的对象不存在");
    }

    private JsonObject follow(String userId, int type, String id, boolean create) {
        JsonObject f = uam.follow(userId, type, id);
        if (f == null && create) {
            f = J.obj("userId", userId, "accountType", type, "accountInstanceId", id, "msgReceiveType", 0, "createdDate", store.now());
            store.table("follows").add(f);
        }
        return f;
    }

    private JsonObject mark(String table, String ownerId, int type, String id) {
        for (JsonObject m : store.where(table, "ownerId", ownerId))
            if (J.i(m, "instanceType", 1) == type && id != null && id.equals(J.s(m, "instanceId"))) return m;
        return null;
    }
}
