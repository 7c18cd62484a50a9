/*
 * Stand-in for the app's backend (not the real server): chat history, public-account receipts, group bulletins and
 * service-account announcements (SERVER.md 4.2, 4.3), written from the app's calls (MessageService.getHistoryMsgs,
 * NewChatManager.loadNetworkHistoryMsgs, ContactBusiness bulletin calls, BulletinListView, Bulletin*EditFragment):
 *  odata getHistoryMsgs (d.getHistoryMsgs = text {"total","messages"}, newest first, content encoded as on the
 *  socket), addPublicMsgReceipt, listAndTotalGroupBulletin, createGroupBulletin, detailGroupBulletin,
 *  deleteGroupBulletin (group notice cmd 9), sendAnnouncementWithType (a service-account message to everyone, the
 *  account's followers or the chosen users, groups and departments).
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Chat {
    private final StubServer server;
    private final Store store;
    private final Uam uam;

    Chat(final StubServer server, Uam uam) {
        this.server = server;
        this.store = server.store;
        this.uam = uam;

        server.odata("getHistoryMsgs", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String me = StubServer.uid(c);
                int type = c.i("targetType", 1);
                String target = c.need("targetId");
                if (type == 2 && store.membership(target, me) == null) return J.obj("total", -1, "messages", new JsonArray()).toString();
                long before = c.l("dateTime", Long.MAX_VALUE);
                List<JsonObject> hits = new ArrayList<JsonObject>();
                for (JsonObject m : store.table("messages"))
                    if (J.l(m, "send_time", 0) < before && inTalk(me, type, target, m)) hits.add(m);
                Collections.sort(hits, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(J.l(b, "send_time", 0), J.l(a, "send_time", 0));
                    }
                });
                JsonArray page = new JsonArray();
                int skip = Math.max(0, c.i("skip", 0)), limit = c.i("limit", 20);
                for (int i = skip; i < hits.size() && page.size() < limit; i++) page.add(hits.get(i));
                return J.obj("total", hits.size(), "messages", page).toString();
            }
        });
        server.odataDr("addPublicMsgReceipt", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonElement ids = c.json("msgId");
                if (ids == null) throw new Fail("缺少参数: msgId");
                for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : J.arr(Collections.singletonList(ids)))
                    store.table("publicMsgReceipts").add(J.obj("msgId", id.getAsString(), "userId", StubServer.uid(c), "time", store.now()));
                return "";
            }
        });

        // ---- group bulletins
        server.odataDr("listAndTotalGroupBulletin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String gid = c.need("groupId");
                member(gid, c);
                long last = c.l("lastQueryTime", Long.MAX_VALUE);
                List<JsonObject> all = store.where("bulletins", "groupId", gid);
                Collections.sort(all, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(J.l(b, "createdDate", 0), J.l(a, "createdDate", 0));
                    }
                });
                JsonArray page = new JsonArray();
                for (JsonObject b : all) if (J.l(b, "createdDate", 0) <= last && page.size() < c.i("top", 20)) page.add(b);
                return J.str(J.obj("totalCount", all.size(), "pageList", page));
            }
        });
        server.odataDr("createGroupBulletin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject in = c.json("bulletin").getAsJsonObject();
                JsonObject g = group(J.s(in, "groupId"));
                if (J.i(member(J.s(g, "groupId"), c), "memberRole", 0) < 1) throw new Fail("只有群主或管理员可以发布公告");
                JsonElement res = c.json("resources");
                JsonObject b = J.obj("bulletinId", store.newId("b"), "groupId", J.s(g, "groupId"), "title", J.s(in, "title", ""),
                        "content", J.s(in, "content", ""), "createdDate", store.now(), "createdBy", StubServer.uid(c),
                        "createdByName", J.s(c.user, "name"), "resources", res == null ? new JsonArray() : res);
                store.table("bulletins").add(b);
                g.addProperty("bulletinCount", store.where("bulletins", "groupId", J.s(g, "groupId")).size());
                store.touch(g);
                server.groupNotice(g, c.user, 10, J.obj("groupId", J.s(g, "groupId")), null);
                return b;
            }
        });
        server.odataDr("detailGroupBulletin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject b = bulletin(c);
                member(J.s(b, "groupId"), c);
                return J.str(b);
            }
        });
        server.odataDr("deleteGroupBulletin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject b = bulletin(c);
                JsonObject g = group(J.s(b, "groupId"));
                if (!StubServer.uid(c).equals(J.s(b, "createdBy")) && J.i(member(J.s(g, "groupId"), c), "memberRole", 0) < 1)
                    throw new Fail("只有群主或管理员可以删除公告");
                store.remove("bulletins", b);
                g.addProperty("bulletinCount", store.where("bulletins", "groupId", J.s(g, "groupId")).size());
                store.touch(g);
                JsonArray ids = new JsonArray();
                ids.add(J.obj("bulletinId", J.s(b, "bulletinId")));
                server.groupNotice(g, c.user, 9, ids, null);
                return "";
            }
        });

        // ---- announcements from a service account
        server.odataDr("sendAnnouncementWithType", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject a = store.find("accounts", "accountId", c.need("accountInstanceId"));
                if (a == null) throw new Fail("服务号不存在");
                if (!StubServer.uid(c).equals(J.s(a, "createdBy")) && !J.b(c.user, "isAdmin")) throw new Fail("没有权限发送公告");
                Set<String> to = new LinkedHashSet<String>();
                int scope = c.i("receiveScope", 0);
                String eCode = J.s(c.user, "eCode", "");
                if (scope == 0) {
                    for (JsonObject u : store.live("users")) if (eCode.equals(J.s(u, "eCode")) && J.b(u, "isEnable")) to.add(J.s(u, "userId"));
                } else if (scope == 1) {
                    for (JsonObject u : store.live("users")) if (uam.follows(J.s(u, "userId"), a)) to.add(J.s(u, "userId"));
                } else {
                    JsonElement receivers = c.json("receivers");
                    if (receivers == null || receivers.getAsJsonArray().size() == 0) throw new Fail("请选择接收人");
                    for (JsonElement e : receivers.getAsJsonArray()) {
                        JsonObject r = e.getAsJsonObject();
                        String id = J.s(r, "accountInstanceId");
                        int t = J.i(r, "accountType", 0);
                        if (t == 0 && store.user(id) != null) to.add(id);
                        if (t == 1) for (JsonObject m : store.groupMembers(id)) to.add(J.s(m, "userId"));
                        if (t == 2) to.addAll(store.orgUserIds(id));
                    }
                }
                int type = c.i("msgType", 1);
                String content = c.need("content");
                for (String uid : to) server.accountMessage(J.s(a, "code"), uid, type, content);
                return String.valueOf(to.size());
            }
        });
    }

    /** Whether a stored message belongs to the caller's conversation with the target. */
    private boolean inTalk(String me, int type, String target, JsonObject m) {
        int toType = J.i(m, "to_type", 1);
        String from = J.s(m, "from_id"), to = J.s(m, "to_id");
        if (type == 1) return toType == 1 && J.i(m, "from_type", 1) == 1
                && ((me.equals(from) && target.equals(to)) || (target.equals(from) && me.equals(to)));
        if (type == 5) return (toType == 5 && target.equals(to) && me.equals(from)) || (toType == 1 && me.equals(to) && target.equals(from));
        return toType == type && target.equals(to);
    }

    private JsonObject group(String id) {
        JsonObject g = store.find("groups", "groupId", id);
        if (g == null) throw new Fail("群组不存在");
        return g;
    }

    private JsonObject member(String groupId, Call c) {
        JsonObject m = store.membership(groupId, StubServer.uid(c));
        if (m == null) throw new Fail("你不是该群组成员");
        return m;
    }

    private JsonObject bulletin(Call c) {
        JsonObject b = store.find("bulletins", "bulletinId", c.need("bulletinId"));
        if (b == null) throw new Fail("公告不存在或已删除");
        return b;
    }
}
