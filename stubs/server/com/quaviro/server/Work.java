/*
 * Stand-in for the app's backend (not the real server): sign-in (check-in) and teamwork (free-flow workflow with
 * forms), SERVER.md 4.5 and 4.6, written from the app's calls (SignInBusiness, RemoteSignInListFragment and
 * SignInListMainFragment, TeamWorkBusiness, TWRemoteFormView, TWHistoryTrackView and the TW list items):
 *  odata saveCheckin, getCheckin, listCheckins (action 1 all I may see, 2 private, 3 mine, 4 a group's; search,
 *  top, lastQueryTime); freestyle/approveFormMetadata, start, saveDraft, approve (normal, countersign, finish),
 *  approveDetails, queryTopNTodo, queryTopNDone, queryDraftSum, deleteMyDraft, deleteMyDraftById;
 *  workflow/process/finish (the starter ends a process), workflow/process/read (a copy is read);
 *  entities/WfProcInst|WfDraft/query_top_n. Process definitions (form metadata) come from the seed's "processes".
 * Tables: checkins, processes, procInsts, tasks (todoType 1 = handle, 2 = read; status 2 open, 10 done; a task of a
 * countersign names its origin in countersignOf; tasks given out together share a batch), drafts.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Work {
    private final StubServer server;
    private final Store store;

    Work(final StubServer server) {
        this.server = server;
        this.store = server.store;

        // ---- sign-in
        server.odataDr("saveCheckin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonElement in = c.json("checkin");
                if (in == null || !in.isJsonObject()) throw new Fail("缺少参数: checkin");
                return saveCheckin(c.user, in.getAsJsonObject());
            }
        });
        server.odataDr("getCheckin", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject row = store.find("checkins", "checkinInfoId", c.p("checkinId"));
                if (row == null || !canSee(StubServer.uid(c), row)) throw new Fail("该签到不存在");
                return row.deepCopy();
            }
        });
        server.odataDr("listCheckins", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return listCheckins(c);
            }
        });

        // ---- teamwork: forms and processes
        server.route("uam", "freestyle/approveFormMetadata", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject p = process(c.need("procId"));
                int version = c.i("version", 0);
                if (version > 0 && version != J.i(p, "version", 1)) throw new Fail(404, "表单版本不存在");
                c.json(200, p.deepCopy());
            }
        });
        server.route("uam", "freestyle/start", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, start(c));
            }
        });
        server.route("uam", "freestyle/approve", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                approve(c);
                c.json(200, J.obj("success", true));
            }
        });
        server.route("uam", "workflow/process/finish", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                terminate(c);
                c.json(200, J.obj("success", true));
            }
        });
        server.route("uam", "workflow/process/read", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject t = store.find("tasks", "notifyId", c.need("notifyId"));
                if (t == null || !StubServer.uid(c).equals(J.s(t, "assigneeId"))) throw new Fail("待阅不存在");
                if (J.i(t, "status", 2) != 10) done(t, null);
                c.json(200, J.obj("success", true));
            }
        });
        server.route("uam", "freestyle/approveDetails", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, details(c));
            }
        });

        // ---- teamwork: lists
        server.route("uam", "freestyle/queryTopNTodo", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                String me = StubServer.uid(c);
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject t : store.where("tasks", "assigneeId", me))
                    if (J.i(t, "status", 2) == 2 && !J.b(t, "cancelled")) rows.add(todoView(t));
                c.json(200, page(rows, "startTime", c));
            }
        });
        server.route("uam", "freestyle/queryTopNDone", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                // one row per process the user handled (or read), with the latest of his tasks in it
                Map<String, JsonObject> last = new LinkedHashMap<String, JsonObject>();
                for (JsonObject t : store.where("tasks", "assigneeId", StubServer.uid(c))) {
                    if (J.i(t, "status", 2) != 10 || J.b(t, "isStart")) continue;
                    JsonObject prev = last.get(J.s(t, "procInstId"));
                    if (prev == null || J.l(t, "endTime", 0) > J.l(prev, "endTime", 0)) last.put(J.s(t, "procInstId"), t);
                }
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject t : last.values()) {
                    JsonObject v = instView(inst(J.s(t, "procInstId")));
                    v.addProperty("actName", J.s(t, "actName"));
                    v.addProperty("processTime", J.l(t, "endTime", 0));
                    v.addProperty("todoType", J.i(t, "todoType", 1));
                    rows.add(v);
                }
                c.json(200, page(rows, "startTime", c));
            }
        });
        server.route("uam", "entities/WfProcInst/query_top_n", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject i : store.where("procInsts", "starterId", StubServer.uid(c))) rows.add(instView(i));
                c.json(200, J.obj("rows", page(rows, "startTime", c)));
            }
        });

        // ---- teamwork: drafts
        server.route("uam", "freestyle/saveDraft", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, saveDraft(c));
            }
        });
        server.route("uam", "entities/WfDraft/query_top_n", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject d : store.where("drafts", "ownerId", StubServer.uid(c))) rows.add(d.deepCopy());
                c.json(200, J.obj("rows", page(rows, "createdDate", c)));
            }
        });
        server.route("uam", "freestyle/queryDraftSum", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.text(200, String.valueOf(store.where("drafts", "ownerId", StubServer.uid(c)).size()));
            }
        });
        server.route("uam", "freestyle/deleteMyDraft", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                List<JsonObject> mine = store.where("drafts", "ownerId", StubServer.uid(c));
                for (JsonObject d : mine) store.remove("drafts", d);
                c.json(200, J.obj("success", true, "count", mine.size()));
            }
        });
        server.route("uam", "freestyle/deleteMyDraftById", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject d = store.find("drafts", "draftId", c.need("id"));
                if (d == null || !StubServer.uid(c).equals(J.s(d, "ownerId"))) throw new Fail(404, "草稿不存在");
                store.remove("drafts", d);
                c.json(200, J.obj("success", true));
            }
        });
    }

    // ---- sign-in

    private JsonObject saveCheckin(JsonObject me, JsonObject in) {
        String address = J.s(in, "address", "");
        if (address.trim().isEmpty() || J.s(in, "latitude") == null || J.s(in, "longitude") == null)
            throw new Fail("未获取到地理信息");
        JsonArray receivers = array(J.s(in, "checkinReceivers"));
        List<String> names = new ArrayList<String>();
        for (JsonElement id : receivers) {
            JsonObject u = store.user(id.getAsString());
            JsonObject g = store.find("groups", "groupId", id.getAsString());
            if (u != null) names.add(J.s(u, "name"));
            else if (g != null) names.add(J.s(g, "name"));
        }
        String description = J.s(in, "description", "");
        JsonObject row = J.obj("checkinInfoId", store.newId("ck"), "checkinUserId", J.s(me, "userId"),
                "checkinUserName", J.s(me, "name"), "checkinTime", store.now(), "address", address,
                "description", description, "latitude", J.s(in, "latitude"), "longitude", J.s(in, "longitude"),
                "images", J.s(in, "images", "[]"), "isPublic", receivers.size() == 0,
                "checkinReceivers", receivers.toString(), "checkinReceiversName", join(names));
        store.table("checkins").add(row);

        // the chosen message receivers (users, type 0; groups, type 1) are told in a chat message: a location
        // message (type 7) marked as a sign-in, as the client's location cells read it
        String text = J.obj("latitude", Double.parseDouble(J.s(in, "latitude")), "longitude", Double.parseDouble(J.s(in, "longitude")),
                "addr", address, "from", "checkin").toString();
        for (JsonElement e : array(J.s(in, "messageReceivers"))) {
            if (!e.isJsonObject()) continue;
            String id = J.s(e.getAsJsonObject(), "userId");
            if (J.i(e.getAsJsonObject(), "type", 0) == 1) {
                JsonObject g = store.find("groups", "groupId", id);
                if (g == null || store.membership(id, J.s(me, "userId")) == null) continue;
                Set<String> to = new LinkedHashSet<String>();
                for (JsonObject m : store.groupMembers(id)) to.add(J.s(m, "userId"));
                server.push.deliver(to, server.push.message(7, J.s(me, "userId"), J.s(me, "name"), 1, id, J.s(g, "name"), 2, text));
            } else {
                JsonObject u = store.user(id);
                if (u == null) continue;
                server.push.deliver(Collections.singletonList(id),
                        server.push.message(7, J.s(me, "userId"), J.s(me, "name"), 1, id, J.s(u, "name"), 1, text));
            }
        }
        return row.deepCopy();
    }

    /** Public sign-ins, one's own, and those sent to one or to a group one is in. */
    private boolean canSee(String me, JsonObject row) {
        if (J.b(row, "isPublic") || me.equals(J.s(row, "checkinUserId"))) return true;
        for (JsonElement id : array(J.s(row, "checkinReceivers"))) {
            String r = id.getAsString();
            if (me.equals(r) || store.membership(r, me) != null) return true;
        }
        return false;
    }

    private JsonArray listCheckins(Call c) {
        String me = StubServer.uid(c);
        int action = c.i("action", 1);
        String search = c.p("search", "").trim();
        String groupId = c.p("groupId");
        if (action == 4 && (groupId == null || store.membership(groupId, me) == null)) throw new Fail("不是该群组成员");
        long before = c.l("lastQueryTime", Long.MAX_VALUE);
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonObject row : store.live("checkins")) {
            if (!canSee(me, row) || J.l(row, "checkinTime", 0) >= before) continue;
            if (action == 2 && J.b(row, "isPublic")) continue;
            if (action == 3 && !me.equals(J.s(row, "checkinUserId"))) continue;
            if (action == 4 && !array(J.s(row, "checkinReceivers")).contains(J.el(groupId))) continue;
            if (!search.isEmpty() && !J.s(row, "checkinUserName", "").contains(search) && !J.s(row, "address", "").contains(search))
                continue;
            hits.add(row);
        }
        sortDesc(hits, "checkinTime");
        JsonArray out = new JsonArray();
        int top = c.i("top", 25);
        for (int i = 0; i < hits.size() && out.size() < top; i++) out.add(hits.get(i).deepCopy());
        return out;
    }

    // ---- teamwork

    private JsonObject process(String procId) {
        JsonObject p = store.find("processes", "procId", procId);
        if (p == null) throw new Fail(404, "流程不存在");
        return p;
    }

    private JsonObject inst(String id) {
        JsonObject i = store.find("procInsts", "id", id);
        if (i == null) throw new Fail(404, "协作不存在");
        return i;
    }

    private JsonObject start(Call c) {
        JsonObject me = c.user;
        JsonObject p = process(c.need("procId"));
        String title = c.p("procTitle", "").trim();
        if (title.isEmpty()) throw new Fail("主题不能为空");
        boolean countersign = "countersign".equals(c.p("flowType"));
        List<String> candidates = users(c.json("candidates"));
        check(candidates, countersign);
        JsonElement formData = c.json("formData");
        long now = store.now();
        JsonObject inst = J.obj("id", store.newId("pi"), "title", title, "businessType", J.s(p, "procId"),
                "procName", J.s(p, "procName"), "revision", J.i(p, "version", 1), "status", 2, "endReason", 0,
                "endUserId", null, "endUserName", null, "starterId", J.s(me, "userId"), "starterName", J.s(me, "name"),
                "startTime", now, "businessData", "", "businessDataId", c.p("businessDataId"),
                "formData", formData == null ? new JsonObject() : formData);
        store.table("procInsts").add(inst);
        JsonObject first = task(inst, J.s(p, "actName", "发起"), me, me, 1, store.newId("b"));
        first.addProperty("isStart", true);
        done(first, null);
        give(inst, first, me, candidates, countersign, users(c.json("ccCandidates")));

        // a started draft is used up
        String businessId = c.p("businessDataId");
        if (businessId != null)
            for (JsonObject d : store.where("drafts", "businessId", businessId))
                if (J.s(me, "userId").equals(J.s(d, "ownerId"))) store.remove("drafts", d);
        return instView(inst);
    }

    private void check(List<String> candidates, boolean countersign) {
        if (candidates.isEmpty()) throw new Fail("请选择处理人");
        if (countersign && candidates.size() < 2) throw new Fail("会签必须选择多个处理人");
    }

    private void approve(Call c) {
        JsonObject me = c.user;
        JsonObject t = store.find("tasks", "id", c.need("taskId"));
        if (t == null || J.b(t, "cancelled") || J.i(t, "todoType", 1) != 1 || !J.s(me, "userId").equals(J.s(t, "assigneeId"))
                || J.i(t, "status", 2) != 2) throw new Fail("待办不存在或已处理");
        JsonObject inst = inst(J.s(t, "procInstId"));
        if (J.i(inst, "status", 2) == 10) throw new Fail("协作已结束");
        String flowType = c.p("flowType", "normal");
        List<String> candidates = users(c.json("candidates"));
        List<String> cc = users(c.json("ccCandidates"));
        boolean endCountersign = "countersign".equals(flowType) && candidates.isEmpty() && J.s(t, "countersignOf") != null;
        if (!"finish".equals(flowType) && !endCountersign) check(candidates, "countersign".equals(flowType));

        JsonElement formData = c.json("formData");
        if (formData != null && formData.isJsonObject()) inst.add("formData", formData);
        done(t, c.p("userComment"));

        if ("finish".equals(flowType)) {
            end(inst, me, 1);
            give(inst, t, me, new ArrayList<String>(), false, cc);
        } else if (endCountersign) {
            if (!cc.isEmpty()) give(inst, t, me, new ArrayList<String>(), false, cc);
            JsonObject origin = store.find("tasks", "id", J.s(t, "countersignOf"));
            for (JsonObject other : store.where("tasks", "countersignOf", J.s(origin, "id")))
                if (J.i(other, "status", 2) != 10 && !J.b(other, "cancelled")) return;
            // every countersigner has answered: the result goes back to the one who asked for it
            origin.addProperty("contersignCompleted", true);
            JsonObject asker = store.user(J.s(origin, "assigneeId"));
            JsonObject back = task(inst, "处理", asker, me, 1, store.newId("b"));
            JsonObject bd = businessData(Collections.singletonList(J.s(asker, "userId")), new ArrayList<String>());
            bd.addProperty("countersignFinish", true);
            back.addProperty("businessData", bd.toString());
            inst.addProperty("businessData", bd.toString());
        } else {
            give(inst, t, me, candidates, "countersign".equals(flowType), cc);
        }
    }

    private void terminate(Call c) {
        JsonObject me = c.user;
        JsonObject inst = inst(c.need("instId"));
        if (!J.s(me, "userId").equals(J.s(inst, "starterId"))) throw new Fail(403, "只有发起人可以终止协作");
        if (J.i(inst, "status", 2) == 10) throw new Fail("协作已结束");
        end(inst, me, 8);
        JsonObject t = task(inst, "终止", me, me, 1, store.newId("b"));
        t.addProperty("endReason", 8);
        done(t, c.p("comment"));
    }

    /** Ends the process; handling tasks still open are withdrawn (copies stay readable). */
    private void end(JsonObject inst, JsonObject by, int reason) {
        inst.addProperty("status", 10);
        inst.addProperty("endReason", reason);
        inst.addProperty("endUserId", J.s(by, "userId"));
        inst.addProperty("endUserName", J.s(by, "name"));
        for (JsonObject t : store.where("tasks", "procInstId", J.s(inst, "id")))
            if (J.i(t, "todoType", 1) == 1 && J.i(t, "status", 2) == 2) t.addProperty("cancelled", true);
    }

    /** Gives the process on from a handled task: handling tasks to the candidates, copies to the cc users. */
    private void give(JsonObject inst, JsonObject from, JsonObject me, List<String> candidates, boolean countersign, List<String> cc) {
        String batch = store.newId("b");
        for (String uid : candidates) {
            JsonObject t = task(inst, countersign ? "会签" : "处理", store.user(uid), me, 1, batch);
            if (countersign) t.addProperty("countersignOf", J.s(from, "id"));
        }
        for (String uid : cc) {
            JsonObject t = task(inst, "阅知", store.user(uid), me, 2, store.newId("b"));
            t.addProperty("notifyId", store.newId("n"));
        }
        JsonObject bd = businessData(candidates, cc);
        from.addProperty("businessData", bd.toString());
        if (!candidates.isEmpty()) inst.addProperty("businessData", bd.toString());
    }

    private JsonObject businessData(List<String> candidates, List<String> cc) {
        return J.obj("nextCanditatesIds", join(candidates), "nextCanditatesNames", join(names(candidates)),
                "nextCcCanditatesIds", join(cc), "nextCcCanditatesNames", join(names(cc)), "countersignFinish", false);
    }

    private JsonObject task(JsonObject inst, String actName, JsonObject assignee, JsonObject creator, int todoType, String batch) {
        JsonObject t = J.obj("id", store.newId("t"), "procInstId", J.s(inst, "id"), "title", J.s(inst, "title"),
                "actName", actName, "assigneeId", J.s(assignee, "userId"), "assigneeName", J.s(assignee, "name"),
                "creatorId", J.s(creator, "userId"), "creatorName", J.s(creator, "name"), "todoType", todoType,
                "status", 2, "endReason", 0, "startTime", store.now(), "endTime", null, "batch", batch);
        store.table("tasks").add(t);
        return t;
    }

    private void done(JsonObject t, String comment) {
        t.addProperty("status", 10);
        t.addProperty("endTime", store.now());
        t.addProperty("userComment", comment == null ? "" : comment);
    }

    private JsonObject details(Call c) {
        String me = StubServer.uid(c);
        JsonObject task = null;
        JsonObject inst;
        if (c.p("taskId") != null && !c.p("taskId").isEmpty()) {
            task = store.find("tasks", "id", c.p("taskId"));
            if (task == null) throw new Fail(404, "待办不存在");
            inst = inst(J.s(task, "procInstId"));
        } else {
            inst = inst(c.need("procInstId"));
        }
        boolean involved = me.equals(J.s(inst, "starterId"));
        for (JsonObject t : store.where("tasks", "procInstId", J.s(inst, "id"))) involved |= me.equals(J.s(t, "assigneeId"));
        if (!involved) throw new Fail(403, "无权查看该协作");
        JsonObject p = process(J.s(inst, "businessType"));
        JsonObject bd = J.parse(J.s(inst, "businessData", "").isEmpty() ? "{}" : J.s(inst, "businessData")).getAsJsonObject();
        return J.obj("taskId", task == null ? null : J.s(task, "id"), "procInst", instView(inst),
                "formData", inst.get("formData"), "formRefData", new JsonObject(), "taskHistory", history(inst),
                "countersign", task != null && J.s(task, "countersignOf") != null,
                "taskComplete", task != null && J.i(task, "status", 2) == 10,
                "actName", task == null ? J.s(p, "actName") : J.s(task, "actName"),
                "actorDescription", J.s(p, "actorDescription", ""), "ccCandidatesDesc", J.s(p, "ccCandidatesDesc", ""),
                "lastCandidates", J.s(bd, "nextCanditatesNames"), "lastCandidatesIds", J.s(bd, "nextCanditatesIds"),
                "lastCcCandidates", J.s(bd, "nextCcCanditatesNames"), "lastCcCandidatesIds", J.s(bd, "nextCcCanditatesIds"),
                "businessDataId", J.s(inst, "businessDataId"), "entityName", "WfProcInst");
    }

    /**
     * The handling steps in the order they were given out. Tasks given out together form one entry (the first
     * handled one) with the others as its siblings; the tasks of a countersign are nested in the task that asked.
     */
    private JsonArray history(JsonObject inst) {
        Map<String, List<JsonObject>> batches = new LinkedHashMap<String, List<JsonObject>>();
        List<JsonObject> tasks = store.where("tasks", "procInstId", J.s(inst, "id"));
        sortAsc(tasks, "startTime");
        for (JsonObject t : tasks) {
            if (J.i(t, "todoType", 1) != 1 || J.b(t, "cancelled") || J.s(t, "countersignOf") != null) continue;
            List<JsonObject> b = batches.get(J.s(t, "batch"));
            if (b == null) batches.put(J.s(t, "batch"), b = new ArrayList<JsonObject>());
            b.add(t);
        }
        JsonArray out = new JsonArray();
        for (List<JsonObject> b : batches.values()) {
            JsonObject head = null;
            for (JsonObject t : b) if (head == null && J.i(t, "status", 2) == 10) head = t;
            if (head == null) continue;
            JsonObject v = historyView(head);
            JsonArray siblings = new JsonArray();
            for (JsonObject t : b) if (t != head) siblings.add(historyView(t));
            if (siblings.size() > 0) v.add("siblings", siblings);
            out.add(v);
        }
        return out;
    }

    private JsonObject historyView(JsonObject t) {
        JsonObject v = J.obj("actTitle", J.s(t, "actName"), "assigneeId", J.s(t, "assigneeId"), "assigneeName", J.s(t, "assigneeName"),
                "creatorName", J.s(t, "creatorName"), "userComment", J.s(t, "userComment", ""), "status", J.i(t, "status", 2),
                "endReason", J.i(t, "endReason", 0), "endTime", t.get("endTime"), "businessData", J.s(t, "businessData"),
                "contersignCompleted", J.b(t, "contersignCompleted"));
        List<JsonObject> parts = store.where("tasks", "countersignOf", J.s(t, "id"));
        if (!parts.isEmpty()) {
            sortAsc(parts, "startTime");
            JsonArray a = new JsonArray();
            for (JsonObject x : parts) if (!J.b(x, "cancelled")) a.add(historyView(x));
            v.add("countersigns", a);
        }
        return v;
    }

    private JsonObject instView(JsonObject inst) {
        JsonObject v = inst.deepCopy();
        v.remove("formData");
        return v;
    }

    private JsonObject todoView(JsonObject t) {
        return J.obj("id", J.s(t, "id"), "title", J.s(t, "title"), "actName", J.s(t, "actName"), "creatorId", J.s(t, "creatorId"),
                "creatorName", J.s(t, "creatorName"), "notifyId", J.s(t, "notifyId"), "startTime", J.l(t, "startTime", 0),
                "todoType", J.i(t, "todoType", 1), "procInstId", J.s(t, "procInstId"));
    }

    private JsonObject saveDraft(Call c) {
        String me = StubServer.uid(c);
        JsonObject p = process(c.need("procId"));
        JsonElement in = c.json("draft");
        JsonObject draft = in != null && in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        String businessId = J.s(draft, "businessId");
        JsonObject row = null;
        if (businessId != null)
            for (JsonObject d : store.where("drafts", "businessId", businessId)) if (me.equals(J.s(d, "ownerId"))) row = d;
        if (row == null) {
            String id = store.newId("dr");
            row = J.obj("draftId", id, "ownerId", me, "businessId", businessId == null ? id : businessId);
            store.table("drafts").add(row);
        }
        JsonElement formData = c.json("formData");
        row.addProperty("procId", J.s(p, "procId"));
        row.addProperty("procName", J.s(p, "procName"));
        row.addProperty("title", J.s(draft, "title", ""));
        row.addProperty("businessData", J.s(draft, "businessData", ""));
        row.add("formData", formData == null ? new JsonObject() : formData);
        row.addProperty("createdDate", store.now());
        return row.deepCopy();
    }

    // ---- helpers

    /** The user ids a candidate list [{id, name, type: user|dept}] names; a department gives its users. */
    private List<String> users(JsonElement list) {
        Set<String> out = new LinkedHashSet<String>();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : J.obj("id", e.getAsString(), "type", "user");
                if ("dept".equals(J.s(o, "type"))) out.addAll(store.orgUserIds(J.s(o, "id")));
                else if (store.user(J.s(o, "id")) != null) out.add(J.s(o, "id"));
            }
        }
        return new ArrayList<String>(out);
    }

    private List<String> names(List<String> userIds) {
        List<String> out = new ArrayList<String>();
        for (String id : userIds) out.add(J.s(store.user(id), "name"));
        return out;
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) sb.append(sb.length() > 0 ? "," : "").append(s);
        return sb.toString();
    }

    /** A JSON array sent as text (e.g. checkinReceivers:'["u1"]'); empty when missing. */
    private static JsonArray array(String text) {
        if (text == null || text.trim().isEmpty()) return new JsonArray();
        JsonElement e = J.parse(text);
        return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Newest first, only those before lastCreatedTime, at most rows of them (FORM parameters). */
    private static JsonArray page(List<JsonObject> rows, String timeKey, Call c) {
        long before = c.l("lastCreatedTime", Long.MAX_VALUE);
        int max = c.i("rows", 10);
        sortDesc(rows, timeKey);
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) if (J.l(r, timeKey, 0) < before && out.size() < max) out.add(r);
        return out;
    }

    private static void sortDesc(List<JsonObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(J.l(b, key, 0), J.l(a, key, 0));
            }
        });
    }

    private static void sortAsc(List<JsonObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(J.l(a, key, 0), J.l(b, key, 0));
            }
        });
    }
}
