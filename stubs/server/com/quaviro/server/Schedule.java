/*
 * Stand-in for the app's backend (not the real server): schedules and the business center, SERVER.md 4.9 (Envelope D),
 * written from the app's calls (ScheduleListFragment / ScheduleCalendarFragment URL builders, the schedule adapters,
 * BaseModuleAdapter, EntityModuleUtil, BusinessCenterFragment / BusinessCenterAdapter):
 *  webCommon/getList (entityName ExtendSchedule: the user's own schedules and those he takes part in),
 *  webCommon/getListUnderOfUser (also those of the users of the departments below his), both with searchType
 *  (0 all, 1 open, 2 done), currentStatus, marked, keyWord, whereFilter ("UNIX_TIMESTAMP(f) op seconds" joined by
 *  AND), orderBy ("f asc|desc, ..."), page, pageSize; webCommon/updateEntity (the other parameters are the fields to
 *  set, e.g. currentStatus=1, marked=true); webCommon/delete; extendCommon/getLoginUserInfo (roles, 管理员 for admins);
 *  webWidget/getAllServiceConfigByCache (the module configs); extendComment/getList (the user's business items:
 *  searchType 1 @我, 2 待审核, keyWord, startTime/endTime yyyy-MM-dd, searchUserId = initiator, page, pageSize) and
 *  extendComment/setRead; extendComment/save (a comment on a business item, as the CRM pages post it: the
 *  recipients it mentions or asks to approve are told by the 业务大厅 service account).
 * Tables: schedules (seeded with day offsets from today: startDay/startAt "HH:mm", endDay/endAt), entityModules,
 * businessItems (one row per item and recipient toUserId; seeded with createdMinutesAgo).
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Schedule {
    /** entityName the schedule screens send. */
    static final String SCHEDULE_ENTITY = "ExtendSchedule";
    private static final Pattern CONDITION =
            Pattern.compile("UNIX_TIMESTAMP\\(\\s*(\\w+)\\s*\\)\\s*(<=|>=|<>|!=|<|>|=)\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE);

    private final Store store;

    Schedule(final StubServer server) {
        this.store = server.store;
        placeSeedTimes();

        server.route("uam", "webCommon/getList", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                list(c, false);
            }
        });
        server.route("uam", "webCommon/getListUnderOfUser", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                list(c, true);
            }
        });
        server.route("uam", "webCommon/updateEntity", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = entity(c);
                if (row == null) return;
                if (!takesPart(c.user, row) && !J.b(c.user, "isAdmin")) {
                    failed(c, "没有修改权限");
                    return;
                }
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    String k = e.getKey();
                    if ("entityName".equals(k) || "id".equals(k) || e.getValue() == null) continue;
                    row.add(k, typed(row.get(k), e.getValue()));
                }
                store.touch(row);
                c.json(200, J.obj("success", true, "msg", "操作成功", "data", view(row)));
            }
        });
        server.route("uam", "webCommon/delete", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonObject row = entity(c);
                if (row == null) return;
                if (!StubServer.uid(c).equals(J.s(row, "ownerId")) && !J.b(c.user, "isAdmin")) {
                    failed(c, "没有删除权限");
                    return;
                }
                store.remove("schedules", row);
                c.json(200, J.obj("success", true, "msg", "删除成功"));
            }
        });
        server.route("uam", "extendCommon/getLoginUserInfo", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                JsonArray roles = new JsonArray();
                roles.add(J.obj("name", J.b(c.user, "isAdmin") ? "管理员" : "普通用户"));
                c.json(200, J.obj("success", true, "data", J.obj("userId", StubServer.uid(c), "name", J.s(c.user, "name"),
                        "loginId", J.s(c.user, "loginId"), "orgId", J.s(c.user, "orgId"), "roles", roles)));
            }
        });
        server.route("uam", "webWidget/getAllServiceConfigByCache", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                c.json(200, J.obj("success", true, "data", J.arr(store.live("entityModules"))));
            }
        });
        server.route("uam", "extendComment/getList", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                businessList(c);
            }
        });
        server.route("uam", "extendComment/save", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                saveComment(server, c);
            }
        });
        server.route("uam", "extendComment/setRead", true, new StubServer.Route() {
            @Override
            public void handle(Call c) throws Exception {
                String sourceId = c.need("sourceId");
                String entityName = c.p("entityName");
                int n = 0;
                for (JsonObject r : store.where("businessItems", "toUserId", StubServer.uid(c))) {
                    if (!sourceId.equals(J.s(r, "sourceId")) || (entityName != null && !entityName.equals(J.s(r, "entityName"))))
                        continue;
                    r.addProperty("totalCount", 0);
                    r.addProperty("isMentionMe", 0);
                    store.touch(r);
                    n++;
                }
                if (n == 0) failed(c, "记录不存在");
                else c.json(200, J.obj("success", true, "msg", ""));
            }
        });
    }

    // ---- schedules

    private void list(Call c, boolean underOfUser) throws Exception {
        if (!SCHEDULE_ENTITY.equals(c.p("entityName"))) {
            failed(c, "未知的实体: " + c.p("entityName"));
            return;
        }
        List<String> owners = new ArrayList<String>();
        owners.add(StubServer.uid(c));
        if (underOfUser) owners.addAll(subordinates(c.user));
        List<JsonObject> rows = new ArrayList<JsonObject>();
        try {
            List<Object[]> where = whereFilter(c.p("whereFilter"));
            for (JsonObject r : store.live("schedules"))
                if ((owners.contains(J.s(r, "ownerId")) || takesPart(c.user, r)) && matches(c, r, where)) rows.add(r);
        } catch (Fail f) {
            failed(c, f.getMessage());
            return;
        }
        sort(rows, c.p("orderBy"));
        JsonArray data = new JsonArray();
        for (JsonObject r : page(rows, c, 10)) data.add(view(r));
        c.json(200, J.obj("success", true, "isAuthority", true, "data", data, "count", rows.size(), "msg", ""));
    }

    private boolean matches(Call c, JsonObject r, List<Object[]> where) {
        int status = J.i(r, "currentStatus", 0);
        int searchType = c.i("searchType", 0);
        if (searchType == 1 && status != 0) return false;
        if (searchType == 2 && status != 1) return false;
        String currentStatus = c.p("currentStatus");
        if (currentStatus != null && !currentStatus.isEmpty() && status != c.i("currentStatus", 0)) return false;
        if (c.b("marked") && !J.b(r, "marked")) return false;
        if (!contains(r, c.p("keyWord"), "name", "content")) return false;
        for (Object[] w : where) {
            long seconds = J.l(r, (String) w[0], 0) / 1000;
            long value = (Long) w[2];
            String op = (String) w[1];
            boolean ok = "<".equals(op) ? seconds < value : "<=".equals(op) ? seconds <= value : ">".equals(op) ? seconds > value
                    : ">=".equals(op) ? seconds >= value : "=".equals(op) ? seconds == value : seconds != value;
            if (!ok) return false;
        }
        return true;
    }

    /** The clauses of whereFilter as {field, operator, seconds}; anything else is refused. */
    private static List<Object[]> whereFilter(String filter) {
        List<Object[]> out = new ArrayList<Object[]>();
        if (filter == null || filter.trim().isEmpty()) return out;
        for (String clause : filter.trim().split("(?i)\\s+AND\\s+")) {
            Matcher m = CONDITION.matcher(clause.trim());
            if (!m.matches()) throw new Fail("不支持的条件: " + clause);
            out.add(new Object[]{m.group(1), m.group(2), Long.valueOf(m.group(3))});
        }
        return out;
    }

    /** orderBy "f asc, g desc": numbers and booleans by value, other fields as text. */
    private static void sort(List<JsonObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) return;
        final List<String[]> keys = new ArrayList<String[]>();
        for (String part : orderBy.split(",")) {
            String[] fd = part.trim().split("\\s+");
            if (fd[0].isEmpty()) continue;
            keys.add(new String[]{fd[0], fd.length > 1 ? fd[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                for (String[] k : keys) {
                    int r = compareField(a.get(k[0]), b.get(k[0]));
                    if (r != 0) return "desc".equals(k[1]) ? -r : r;
                }
                return 0;
            }
        });
    }

    private static int compareField(JsonElement a, JsonElement b) {
        boolean na = a == null || a.isJsonNull(), nb = b == null || b.isJsonNull();
        if (na || nb) return na == nb ? 0 : na ? -1 : 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive pa = a.getAsJsonPrimitive(), pb = b.getAsJsonPrimitive();
            if (pa.isBoolean() && pb.isBoolean()) return Boolean.compare(pa.getAsBoolean(), pb.getAsBoolean());
            if (pa.isNumber() && pb.isNumber()) return Double.compare(pa.getAsDouble(), pb.getAsDouble());
        }
        return J.GSON.toJson(a).compareTo(J.GSON.toJson(b));
    }

    /** Rows of the asked page (page from 1); without page and pageSize all of them. */
    private static List<JsonObject> page(List<JsonObject> rows, Call c, int defaultSize) {
        if (c.p("page") == null && c.p("pageSize") == null) return rows;
        int size = Math.max(1, c.i("pageSize", defaultSize));
        int from = (Math.max(1, c.i("page", 1)) - 1) * size;
        if (from >= rows.size()) return new ArrayList<JsonObject>();
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    /** The schedule named by entityName and id, or null after answering the failure. */
    private JsonObject entity(Call c) throws Exception {
        if (!SCHEDULE_ENTITY.equals(c.p("entityName"))) {
            failed(c, "未知的实体: " + c.p("entityName"));
            return null;
        }
        JsonObject row = store.find("schedules", "id", c.p("id"));
        if (row == null || !(takesPart(c.user, row) || J.b(c.user, "isAdmin") || subordinates(c.user).contains(J.s(row, "ownerId")))) {
            failed(c, "日程不存在");
            return null;
        }
        return row;
    }

    private static boolean takesPart(JsonObject user, JsonObject schedule) {
        String uid = J.s(user, "userId");
        if (uid.equals(J.s(schedule, "ownerId"))) return true;
        JsonElement p = schedule.get("participants");
        if (p != null && p.isJsonArray())
            for (JsonElement e : p.getAsJsonArray()) if (uid.equals(e.getAsString())) return true;
        return false;
    }

    /** The users of the departments below the user's own. */
    private List<String> subordinates(JsonObject user) {
        List<String> out = new ArrayList<String>();
        for (JsonObject o : store.where("orgs", "parentId", J.s(user, "orgId")))
            for (String id : store.orgUserIds(J.s(o, "orgId"))) if (!out.contains(id)) out.add(id);
        out.remove(J.s(user, "userId"));
        return out;
    }

    /** A value as the row holds it: a boolean or a number stays one. */
    private static JsonElement typed(JsonElement old, String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) return new JsonPrimitive(Boolean.parseBoolean(value));
        if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber()) {
            try {
                return new JsonPrimitive(Long.parseLong(value));
            } catch (NumberFormatException ignored) {
                // not a whole number: kept as text
            }
        }
        return new JsonPrimitive(value);
    }

    /** A schedule as the list rows read it: times in ms and as "yyyy-MM-dd HH:mm", the owner's name. */
    private JsonObject view(JsonObject r) {
        JsonObject v = r.deepCopy();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        v.addProperty("startTimeDisplayValue", f.format(new Date(J.l(r, "startTime", 0))));
        v.addProperty("endTimeDisplayValue", f.format(new Date(J.l(r, "endTime", 0))));
        JsonObject owner = store.user(J.s(r, "ownerId"));
        v.addProperty("ownerName", owner == null ? "" : J.s(owner, "name"));
        return v;
    }

    /** Seed rows give times relative to the day the stand-in starts; they become ms here. */
    private void placeSeedTimes() {
        for (JsonObject r : store.table("schedules")) {
            if (!r.has("startTime")) r.addProperty("startTime", dayTime(J.i(r, "startDay", 0), J.s(r, "startAt", "00:00")));
            if (!r.has("endTime")) r.addProperty("endTime", dayTime(J.i(r, "endDay", J.i(r, "startDay", 0)), J.s(r, "endAt", "23:59")));
            r.remove("startDay");
            r.remove("startAt");
            r.remove("endDay");
            r.remove("endAt");
        }
        long now = System.currentTimeMillis();
        for (JsonObject r : store.table("businessItems")) {
            if (!r.has("createdTime")) r.addProperty("createdTime", now - J.l(r, "createdMinutesAgo", 0) * 60000L);
            r.remove("createdMinutesAgo");
        }
    }

    private static long dayTime(int dayOffset, String hhmm) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        String[] hm = hhmm.split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        cal.set(Calendar.MINUTE, hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // ---- business center

    private void businessList(Call c) throws Exception {
        long from, to;
        try {
            from = day(c.p("startTime"), 0, Long.MIN_VALUE);
            to = day(c.p("endTime"), 1, Long.MAX_VALUE);
        } catch (ParseException e) {
            failed(c, "日期格式应为 yyyy-MM-dd");
            return;
        }
        int searchType = c.i("searchType", 0);
        String initiator = c.p("searchUserId");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject r : store.where("businessItems", "toUserId", StubServer.uid(c))) {
            if (searchType == 1 && J.i(r, "isMentionMe", 0) != 1) continue;
            if (searchType == 2 && J.i(r, "isTop", 0) != 1) continue;
            if (initiator != null && !initiator.isEmpty() && !initiator.equals(J.s(r, "fromUserId"))) continue;
            long t = J.l(r, "createdTime", 0);
            if (t < from || t >= to) continue;
            if (!contains(r, c.p("keyWord"), "name", "content")) continue;
            rows.add(r);
        }
        sort(rows, "isTop desc, createdTime desc");
        JsonArray resultSet = new JsonArray();
        for (JsonObject r : page(rows, c, 15)) {
            JsonObject v = r.deepCopy();
            JsonObject from1 = store.user(J.s(r, "fromUserId"));
            v.addProperty("userName", from1 == null ? "" : J.s(from1, "name"));
            resultSet.add(v);
        }
        c.json(200, J.obj("success", true, "data", J.obj("totalCount", rows.size(), "resultSet", resultSet)));
    }

    /**
     * A comment on a business item (as the CRM pages post it): sourceId, entityName, name, content, toUserIds (comma
     * list), mentionUserIds (those of them it @s), needApproval (it awaits their approval). Each recipient's row of the
     * item takes the comment, one more unread and the flags; a recipient it mentions or who must approve is told by the
     * 业务大厅 service account (a complex text message carrying isMentionMe and isNeedApproval).
     */
    private void saveComment(StubServer server, Call c) throws Exception {
        String sourceId = c.need("sourceId"), entityName = c.need("entityName");
        List<String> mentioned = java.util.Arrays.asList(c.p("mentionUserIds", "").split(","));
        String text = J.s(c.user, "name") + "：" + c.p("content", "");
        int n = 0;
        for (String to : c.need("toUserIds").split(",")) {
            if (store.user(to) == null || to.equals(StubServer.uid(c))) continue;
            JsonObject row = null;
            synchronized (store) {
                for (JsonObject r : store.where("businessItems", "toUserId", to))
                    if (sourceId.equals(J.s(r, "sourceId")) && entityName.equals(J.s(r, "entityName"))) row = r;
                if (row == null) {
                    row = J.obj("sourceId", sourceId, "entityName", entityName, "toUserId", to, "isMentionMe", 0, "isTop", 0, "totalCount", 0);
                    store.table("businessItems").add(row);
                }
                row.addProperty("name", c.p("name", J.s(row, "name", "")));
                row.addProperty("fromUserId", StubServer.uid(c));
                row.addProperty("content", text);
                row.addProperty("createdTime", store.now());
                row.addProperty("totalCount", J.i(row, "totalCount", 0) + 1);
                if (mentioned.contains(to)) row.addProperty("isMentionMe", 1);
                if (c.b("needApproval")) row.addProperty("isTop", 1);
                store.touch(row);
            }
            n++;
            int atMe = J.i(row, "isMentionMe", 0), approval = J.i(row, "isTop", 0);
            if (atMe == 1 || approval == 1) {
                JsonArray contents = new JsonArray();
                contents.add(J.obj("content", text, "img", "", "action_type", 0, "action_param", ""));
                server.accountMessage("BusinessHall", to, 99, J.obj("type", 0, "brief", text, "contents", contents,
                        "isMentionMe", atMe, "isNeedApproval", approval, "sourceId", sourceId, "entityName", entityName).toString());
            }
        }
        if (n == 0) failed(c, "请选择接收人");
        else c.json(200, J.obj("success", true, "msg", ""));
    }

    /** The start (ms) of a yyyy-MM-dd day plus addDays, or def when none is given. */
    private static long day(String ymd, int addDays, long def) throws ParseException {
        if (ymd == null || ymd.trim().isEmpty()) return def;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        Calendar cal = Calendar.getInstance();
        cal.setTime(f.parse(ymd.trim()));
        cal.add(Calendar.DAY_OF_YEAR, addDays);
        return cal.getTimeInMillis();
    }

    private static boolean contains(JsonObject r, String keyWord, String... fields) {
        if (keyWord == null || keyWord.trim().isEmpty()) return true;
        String k = keyWord.trim().toLowerCase(Locale.ROOT);
        for (String f : fields) if (J.s(r, f, "").toLowerCase(Locale.ROOT).contains(k)) return true;
        return false;
    }

    private static void failed(Call c, String msg) throws Exception {
        c.json(200, J.obj("success", false, "isAuthority", true, "msg", msg));
    }
}
