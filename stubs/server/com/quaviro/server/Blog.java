/*
 * Stand-in for the app's backend (not the real server): the microblog ("动态", SERVER.md 4.4), written from the app's
 * calls (MicroblogBusiness, MicroblogTweetManager, SquareData, BlogService and the Blog*, Microblog*, Project*, Square*
 * and My* fragments). Posts, comments and forwards are rows of "blogs" (comments have isComment 1 and srcBlogId, forwards
 * isForward 1, srcBlogId and baseBlogId); praises, favourites, topics/projects and read marks have their own tables.
 * A post is visible to everyone unless private: a group's members (privateType 0), a department's users (1), its author
 * alone (2) or a project's participants (3). Feeds: the new form (GET, DataResult r = items with subjectContent,
 * resourceList, praiseList, forwardList, commentList as JSON strings) and the old form (POST, "<fn>" = {blogs:[{blog,
 * baseBlog|srcBlog|commentBlog}], newBlogCount}); both page by publishTime below lastQueryTime, newest first.
 * Comments, forwards, praises and mentions are pushed to the people concerned as BlogMessage notices (cmd 98).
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

final class Blog {
    /** Resource types as the client numbers them, and the resourceList keys they are grouped under. */
    private static final String[] RES_KEYS = {"pictures", "videos", "audios", "files", "links", "actions"};

    private final StubServer server;
    private final Store store;
    private final Uam uam;

    /** Which posts a list holds, for the current user and the call's parameters. */
    private interface Filter {
        boolean accept(JsonObject blog);
    }

    Blog(final StubServer server, Uam uam) {
        this.server = server;
        this.store = server.store;
        this.uam = uam;
        feeds();
        oldFeeds();
        posting();
        reactions();
        accounts();
        projects();
        square();
    }

    // ---- feeds, new form

    private void feeds() {
        newFeed("getBrowsingBlogs", new FilterMaker() {
            public Filter make(final Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return true;
                    }
                };
            }
        });
        newFeed("getMyVisibleBlogs", new FilterMaker() {
            public Filter make(final Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return attends(c.user, b);
                    }
                };
            }
        });
        newFeed("getEssentialBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return J.b(b, "isEssential");
                    }
                };
            }
        });
        newFeed("getSocialBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return J.i(b, "blogFromType", 0) != 0;
                    }
                };
            }
        });
        newFeed("getProjectBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return J.b(b, "isPrivate") && J.i(b, "privateType", -1) == 3;
                    }
                };
            }
        });
        newFeed("getTaProfileBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return accountFilter(c);
            }
        });
        newFeed("getGroupInternalBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return groupFilter(c.need("groupId"));
            }
        });
        newFeed("getTopicBlogs", new FilterMaker() {
            public Filter make(Call c) {
                return topicFilter(c.need("topicName"));
            }
        });
        newFeed("getFavorBlog", new FilterMaker() {
            public Filter make(final Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return favor(J.s(b, "blogId"), StubServer.uid(c)) != null;
                    }
                };
            }
        });
        server.odataDr("getBlogDetailsByBlogId", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject b = blog(c.need("blogId"));
                if (b == null) throw new Fail("该动态已被删除");
                if (!visible(c.user, b)) throw new Fail("没有权限查看该动态");
                return item(b, c.user);
            }
        });
        server.query("blog.getForwardBlogByBlogId", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject f : forwards(c.need("blogId"))) rows.add(view(f));
                return rows;
            }
        });
        server.query("blog.getCommentBlogByBlogId", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject m : comments(c.need("blogId"))) rows.add(view(m));
                return rows;
            }
        });
        server.odataDr("getBlogPraisers", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> praises = store.where("blogPraises", "blogId", c.need("blogId"));
                int from = Math.max(0, c.i("startNum", 0));
                int size = c.i("pageSize", Integer.MAX_VALUE);
                JsonArray rows = new JsonArray();
                for (int i = from; i < praises.size() && rows.size() < size; i++)
                    rows.add(J.obj("userId", J.s(praises.get(i), "userId"), "userName", J.s(praises.get(i), "userName")));
                return J.obj("blogPraisers", rows, "count", praises.size());
            }
        });
    }

    private interface FilterMaker {
        Filter make(Call c);
    }

    /** A new-form list: GET odata/&lt;fn&gt; with top, lastQueryTime, keyword, startTime, endTime, entityName. */
    private void newFeed(String name, final FilterMaker maker) {
        server.odataDr(name, new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> all = list(c, maker.make(c));
                JsonArray r = new JsonArray();
                for (JsonObject b : page(c, all)) r.add(item(b, c.user));
                JsonObject res = J.ok(r);
                res.addProperty("count", all.size());
                return new StubServer.DataResult(res);
            }
        });
    }

    /** The posts (not comments) the user may see that pass the filter and the call's conditions, newest first. */
    private List<JsonObject> list(Call c, Filter f) {
        String keyword = c.p("keyword");
        long start = c.l("startTime", Long.MIN_VALUE);
        long end = c.l("endTime", Long.MAX_VALUE);
        String entity = c.p("entityName");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : store.live("blogs")) {
            if (J.b(b, "isComment") || !visible(c.user, b) || !f.accept(b)) continue;
            long t = J.l(b, "publishTime", 0);
            if (t < start || t > end) continue;
            if (keyword != null && !keyword.isEmpty() && !J.s(b, "content", "").contains(keyword)) continue;
            if (entity != null && !entity.isEmpty() && !entity.equals(entityName(b))) continue;
            out.add(b);
        }
        sortNewest(out);
        return out;
    }

    /** The page after lastQueryTime (the publish time of the last post already shown), top rows long. */
    private static List<JsonObject> page(Call c, List<JsonObject> sorted) {
        long before = c.l("lastQueryTime", Long.MAX_VALUE);
        int top = c.i("top", 25);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : sorted) {
            if (out.size() >= top) break;
            if (J.l(b, "publishTime", 0) < before) out.add(b);
        }
        return out;
    }

    private static void sortNewest(List<JsonObject> rows) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(J.l(b, "publishTime", 0), J.l(a, "publishTime", 0));
            }
        });
    }

    // ---- feeds, old form

    private void oldFeeds() {
        oldFeed("getNearestBlogByAccountType", "baseBlog", null, new FilterMaker() {
            public Filter make(Call c) {
                final String type = c.p("accountType", "");
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return type.isEmpty() || "4".equals(type) || type.equals(J.s(b, "accountType"));
                    }
                };
            }
        });
        oldFeed("getNearestBlogByFanTogether", "baseBlog", null, new FilterMaker() {
            public Filter make(final Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        String author = J.s(b, "authorId");
                        String me = StubServer.uid(c);
                        return me.equals(author) || (uam.follow(me, 0, author) != null && uam.follow(author, 0, me) != null);
                    }
                };
            }
        });
        oldFeed("getNearestBlogByProjectTopic", "baseBlog", null, new FilterMaker() {
            public Filter make(Call c) {
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return J.b(b, "isPrivate") && J.i(b, "privateType", -1) == 3;
                    }
                };
            }
        });
        oldFeed("getBlogByAccount", "baseBlog", null, new FilterMaker() {
            public Filter make(Call c) {
                return accountFilter(c);
            }
        });
        oldFeed("getGroupInternalBlog", "baseBlog", null, new FilterMaker() {
            public Filter make(Call c) {
                return groupFilter(c.need("groupId"));
            }
        });
        oldFeed("getBlogByTopicId", "baseBlog", null, new FilterMaker() {
            public Filter make(Call c) {
                final String topicId = c.need("topicId");
                return new Filter() {
                    public boolean accept(JsonObject b) {
                        return topicId.equals(J.s(b, "privateTargetId")) && J.i(b, "privateType", -1) == 3
                                || topics(b).contains(topicId);
                    }
                };
            }
        });
        StubServer.Fn mentions = new StubServer.Fn() {
            public Object apply(Call c) {
                final String id = accountIdParam(c);
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject b : store.live("blogs"))
                    if (mentions(b, id) && visible(c.user, b)) rows.add(b);
                sortNewest(rows);
                return oldPage(c, rows, "baseBlog", null, false);
            }
        };
        server.odata("getMentionMeBlogByAccount", mentions);
        server.odata("getMentionMeBlogByAccountId", mentions);
        server.odata("getCommentMeBlogByAccount", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> rows = commentsOn(accountIdParam(c));
                return oldPage(c, rows, "srcBlog", "commentBlog", false);
            }
        });
    }

    private void oldFeed(final String name, final String baseKey, final String extraKey, final FilterMaker maker) {
        server.odata(name, new StubServer.Fn() {
            public Object apply(Call c) {
                return oldPage(c, list(c, maker.make(c)), baseKey, extraKey, true);
            }
        });
    }

    /**
     * {blogs:[{blog, &lt;baseKey&gt;, &lt;extraKey&gt;}], newBlogCount} as a JSON string. On a first page of a feed,
     * newBlogCount counts the others' posts published since the user last loaded it.
     */
    private JsonElement oldPage(Call c, List<JsonObject> sorted, String baseKey, String extraKey, boolean countNew) {
        JsonArray blogs = new JsonArray();
        for (JsonObject b : page(c, sorted)) {
            JsonObject e = J.obj("blog", viewWithResources(b));
            JsonObject base = "srcBlog".equals(baseKey) ? blog(J.s(b, "srcBlogId")) : blog(J.s(b, "baseBlogId"));
            e.add(baseKey, base == null ? null : viewWithResources(base));
            if (extraKey != null) {
                JsonObject extra = blog(J.s(b, "replyCommentBlogId"));
                e.add(extraKey, extra == null ? null : viewWithResources(extra));
            }
            blogs.add(e);
        }
        JsonObject res = J.obj("blogs", blogs);
        if (countNew && c.p("lastQueryTime") == null) {
            String me = StubServer.uid(c);
            String key = me + ":" + c.path + ":" + c.p("accountType", "") + ":" + c.p("accountInstanceId", "") + ":" + c.p("groupId", "")
                    + ":" + c.p("topicId", "");
            JsonObject mark = store.find("blogFeedMarks", "key", key);
            long since = mark == null ? Long.MAX_VALUE : J.l(mark, "time", 0);
            int n = 0;
            for (JsonObject b : sorted) if (J.l(b, "publishTime", 0) > since && !me.equals(J.s(b, "authorId"))) n++;
            if (mark == null) {
                mark = J.obj("key", key);
                store.table("blogFeedMarks").add(mark);
            }
            mark.addProperty("time", store.now());
            res.addProperty("newBlogCount", n);
        }
        return J.str(res);
    }

    // ---- posting, comments, deleting

    private void posting() {
        server.odataDr("publishBlog", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject info = c.json("info") == null ? new JsonObject() : c.json("info").getAsJsonObject();
                JsonObject b = newBlog(c, info);
                if (J.b(info, "isPrivate")) {
                    int type = J.i(info, "privateType", 2);
                    b.addProperty("privateType", type);
                    if (type == 0) scope(b, J.s(info, "privateGroup"), group(J.s(info, "privateGroup")));
                    else if (type == 1) scope(b, J.s(info, "privateDepartment"), store.find("orgs", "orgId", J.s(info, "privateDepartment")));
                    else if (type == 3) {
                        JsonElement pt = c.json("projectTopic");
                        JsonObject topic = pt == null ? null : projectOf(c, pt.getAsJsonObject());
                        if (topic == null) throw new Fail("请选择项目");
                        b.addProperty("privateTargetId", J.s(topic, "topicId"));
                        b.addProperty("privateFromName", J.s(topic, "title"));
                    }
                }
                JsonElement res = c.json("resource");
                JsonArray resources = new JsonArray();
                if (res != null) {
                    int order = 0;
                    for (JsonElement e : res.getAsJsonArray()) {
                        JsonObject r = e.getAsJsonObject().deepCopy();
                        r.addProperty("blogId", J.s(b, "blogId"));
                        if (!r.has("resourceOrder")) r.addProperty("resourceOrder", order);
                        r.remove("resourceLocal");
                        r.remove("isUploaded");
                        resources.add(r);
                        order++;
                    }
                }
                b.add("resources", resources);
                JsonArray topicIds = new JsonArray();
                JsonElement pub = c.json("publicTopic");
                if (pub != null)
                    for (JsonElement t : pub.getAsJsonArray()) {
                        JsonObject topic = topic(t.getAsString().replace("#", "").trim(), c);
                        if (topic != null && !topicIds.contains(topic.get("topicId"))) topicIds.add(topic.get("topicId"));
                    }
                b.add("topicIds", topicIds);
                JsonElement ats = c.json("atAccountIds");
                b.add("atAccountIds", ats == null ? new JsonArray() : ats.getAsJsonArray());
                store.table("blogs").add(b);
                touchTopics(b);
                notifyPublished(c.user, b);
                return item(b, c.user);
            }
        });
        server.odataDr("publishBlogComment", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject info = c.json("info") == null ? new JsonObject() : c.json("info").getAsJsonObject();
                JsonObject old = blog(J.s(info, "blogId"));
                if (old != null && StubServer.uid(c).equals(J.s(old, "authorId"))) {
                    old.addProperty("content", J.s(info, "content", ""));
                    store.touch(old);
                    return J.obj("blogId", J.s(old, "blogId"));
                }
                info.addProperty("isComment", 1);
                JsonObject b = newBlog(c, info);
                JsonElement ats = c.json("atAccountIds");
                b.add("atAccountIds", ats == null ? new JsonArray() : ats.getAsJsonArray());
                b.add("resources", new JsonArray());
                b.add("topicIds", new JsonArray());
                store.table("blogs").add(b);
                notifyPublished(c.user, b);
                return J.obj("blogId", J.s(b, "blogId"));
            }
        });
        server.odataDr("delBlog", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject b = blog(c.need("blogId"));
                if (b == null) throw new Fail("该动态已被删除");
                String me = StubServer.uid(c);
                JsonObject src = blog(J.s(b, "srcBlogId"));
                boolean mayDelete = me.equals(J.s(b, "authorId")) || J.b(c.user, "isAdmin")
                        || (J.b(b, "isComment") && src != null && me.equals(J.s(src, "authorId")));
                if (!mayDelete) throw new Fail("只能删除自己的动态");
                store.delete(b);
                if (!J.b(b, "isComment")) for (JsonObject m : comments(J.s(b, "blogId"))) store.delete(m);
                return "";
            }
        });
    }

    /** A post, comment or forward by the user, from the info the client sends (see MicroblogTweetManager). */
    private JsonObject newBlog(Call c, JsonObject info) {
        JsonObject u = c.user;
        JsonObject b = J.obj("blogId", store.newId("b"), "content", J.s(info, "content", ""), "authorId", J.s(u, "userId"),
                "authorName", J.s(u, "name"), "publishTime", store.now(), "location", J.s(info, "location"),
                "isPrivate", J.b(info, "isPrivate") ? 1 : 0, "privateType", null, "privateTargetId", null, "privateGroup", null,
                "privateDepartment", null, "privateFromName", null,
                "isComment", J.b(info, "isComment") ? 1 : 0, "isForward", J.b(info, "isForward") ? 1 : 0,
                "srcBlogId", null, "baseBlogId", null, "replyCommentBlogId", null, "repliedUserId", null, "repliedUserName", null,
                "blogFromType", J.i(info, "blogFromType", 0), "blogFrom", J.s(info, "blogFrom"),
                "blogFromDisplay", J.s(info, "blogFromDisplay"), "tag", null, "isEssential", 0, "isDeleted", false,
                "lastUpdatedDate", store.now());
        String account = J.s(info, "accountInstanceId");
        setAccount(b, account == null || account.isEmpty() ? J.s(u, "userId") : account, J.i(info, "accountType", 0));
        if (J.b(b, "isComment") || J.b(b, "isForward")) {
            JsonObject src = blog(J.s(info, "srcBlogId"));
            if (src == null) throw new Fail("原动态已被删除");
            if (J.b(b, "isComment") && J.b(src, "isComment")) {
                // a reply reopened from a draft names the comment it answers as its source
                if (J.s(info, "replyCommentBlogId") == null) info.addProperty("replyCommentBlogId", J.s(src, "blogId"));
                src = existing(J.s(src, "srcBlogId"));
            }
            b.addProperty("srcBlogId", J.s(src, "blogId"));
            String base = J.s(info, "baseBlogId");
            b.addProperty("baseBlogId", base == null || base.isEmpty() || blog(base) == null ? J.s(src, "blogId") : base);
            JsonObject replied = blog(J.s(info, "replyCommentBlogId"));
            if (replied != null) {
                b.addProperty("replyCommentBlogId", J.s(replied, "blogId"));
                b.addProperty("repliedUserId", J.s(replied, "authorId"));
                b.addProperty("repliedUserName", J.s(replied, "authorName"));
            }
        }
        return b;
    }

    /** The account a post goes out under: a user (0), group (1), department (2) or service account (3). */
    private void setAccount(JsonObject b, String id, int type) {
        JsonObject user = store.user(id);
        JsonObject group = group(id);
        JsonObject org = store.find("orgs", "orgId", id);
        JsonObject service = store.find("accounts", "accountId", id);
        if (user != null) type = 0;
        else if (group != null) type = 1;
        else if (org != null) type = 2;
        else if (service != null) type = 3;
        JsonObject who = type == 0 ? user : type == 1 ? group : type == 2 ? org : service;
        b.addProperty("accountType", type);
        b.addProperty("accountInstanceId", id);
        b.addProperty("accountName", who == null ? J.s(b, "authorName") : J.s(who, "name"));
        b.addProperty("accountImage", who == null ? "" : J.s(who, type == 0 ? "avatar" : "icon", ""));
    }

    private void scope(JsonObject b, String id, JsonObject target) {
        if (target == null) throw new Fail("可见范围不存在");
        b.addProperty("privateTargetId", id);
        b.addProperty(J.i(b, "privateType", 0) == 0 ? "privateGroup" : "privateDepartment", id);
        b.addProperty("privateFromName", J.s(target, "name"));
    }

    /** Tells the people a new post, comment or forward concerns, as BlogMessage notices. */
    private void notifyPublished(JsonObject actor, JsonObject b) {
        String me = J.s(actor, "userId");
        Set<String> done = new LinkedHashSet<String>();
        done.add(me);
        JsonObject src = blog(J.s(b, "srcBlogId"));
        if (J.b(b, "isComment") && src != null) {
            String to = J.s(b, "repliedUserId") != null ? J.s(b, "repliedUserId") : J.s(src, "authorId");
            if (done.add(to)) notice(to, actor, 1, J.s(b, "content"), src);
            if (done.add(J.s(src, "authorId"))) notice(J.s(src, "authorId"), actor, 1, J.s(b, "content"), src);
        } else if (J.b(b, "isForward") && src != null && done.add(J.s(src, "authorId"))) {
            notice(J.s(src, "authorId"), actor, 0, J.s(b, "content"), src);
        }
        for (JsonElement id : b.getAsJsonArray("atAccountIds")) {
            String uid = id.getAsString();
            if (store.user(uid) != null && visible(store.user(uid), b) && done.add(uid)) notice(uid, actor, 2, J.s(b, "content"), b);
        }
    }

    /**
     * A BlogMessage notice (AccountProcessor cmd 98; the content's fields fill BlogMessageModel): actionType 0 forward,
     * 1 comment, 2 mention, 3 praise.
     */
    private void notice(String toUserId, JsonObject actor, int actionType, String text, JsonObject blog) {
        if (toUserId == null || store.user(toUserId) == null) return;
        String thumb = null;
        for (JsonElement r : resources(blog)) {
            JsonObject o = r.getAsJsonObject();
            if (J.i(o, "resourceType", -1) == 0) {
                thumb = J.s(o, "resourceThumb") != null ? J.s(o, "resourceThumb") : J.s(o, "resourceUrl");
                break;
            }
        }
        String brief = actionType == 0 ? "转发了你的动态" : actionType == 1 ? "评论了你的动态" : actionType == 2 ? "在动态中提到了你" : "赞了你的动态";
        JsonObject content = J.obj("cmd", 98, "brief", J.s(actor, "name") + brief, "fromId", J.s(actor, "userId"),
                "fromName", J.s(actor, "name"), "text", text == null ? brief : text, "actionType", actionType, "time", store.now(),
                "blogId", J.s(blog, "blogId"), "blogThumb", thumb, "blogBrief", J.s(blog, "content", ""));
        server.accountMessage("BlogMessage", toUserId, 0, content.toString());
    }

    // ---- praise, favourite, essential, read marks

    private void reactions() {
        server.odataDr("praiseBlog", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject b = existing(c.need("blogId"));
                String me = StubServer.uid(c);
                if (praise(J.s(b, "blogId"), me) == null) {
                    store.table("blogPraises").add(J.obj("blogId", J.s(b, "blogId"), "userId", me, "userName", J.s(c.user, "name"),
                            "time", store.now()));
                    if (!me.equals(J.s(b, "authorId"))) notice(J.s(b, "authorId"), c.user, 3, "赞了你的动态", b);
                }
                return "";
            }
        });
        server.odataDr("cancelBlogPraise", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = praise(c.need("blogId"), StubServer.uid(c));
                if (p != null) store.remove("blogPraises", p);
                return "";
            }
        });
        server.odataDr("favorBlog", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject b = existing(c.need("blogId"));
                if (favor(J.s(b, "blogId"), StubServer.uid(c)) == null)
                    store.table("blogFavors").add(J.obj("blogId", J.s(b, "blogId"), "userId", StubServer.uid(c), "time", store.now()));
                return "";
            }
        });
        server.odataDr("cancelFavorBlog", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject f = favor(c.need("blogId"), StubServer.uid(c));
                if (f != null) store.remove("blogFavors", f);
                return "";
            }
        });
        server.odataDr("setEssential", essential(true));
        server.odataDr("cancelEssential", essential(false));
        server.odataDr("readMentionMeBlogByAccount", readMark("mention"));
        server.odataDr("readCommentMeBlogByAccount", readMark("comment"));
        server.odata("getMyNotReadMsgCount", new StubServer.Fn() {
            public Object apply(Call c) {
                return J.str(notReadCounts(c.user));
            }
        });
        server.odata("periodicExecute", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonArray out = new JsonArray();
                JsonElement actions = c.json("actions");
                if (actions != null)
                    for (JsonElement e : actions.getAsJsonArray()) {
                        JsonObject a = e.getAsJsonObject();
                        int action = J.i(a, "action", 0);
                        if (action == 1) {
                            out.add(J.obj("action", 1, "result", J.arr(Collections.singletonList(account(c.user, 0, StubServer.uid(c))))));
                        } else if (action == 2) {
                            JsonObject p = a.has("param") && a.get("param").isJsonObject() ? a.getAsJsonObject("param") : new JsonObject();
                            long since = J.l(p, "lastQueryTime", Long.MAX_VALUE);
                            int n = 0;
                            for (JsonObject b : store.live("blogs"))
                                if (!J.b(b, "isComment") && J.l(b, "publishTime", 0) > since && visible(c.user, b)
                                        && !StubServer.uid(c).equals(J.s(b, "authorId"))) n++;
                            out.add(J.obj("action", 2, "result", n));
                        } else if (action == 3) {
                            JsonObject counts = notReadCounts(c.user);
                            counts.addProperty("action", 3);
                            out.add(counts);
                        }
                    }
                return J.str(out);
            }
        });
    }

    private StubServer.Fn essential(final boolean on) {
        return new StubServer.Fn() {
            public Object apply(Call c) {
                if (!J.b(c.user, "isAdmin")) throw new Fail("只有动态管理员可以设置精华");
                JsonObject b = existing(c.need("blogId"));
                b.addProperty("isEssential", on ? 1 : 0);
                store.touch(b);
                return "";
            }
        };
    }

    /** Marks the account's mentions or comments read up to now. */
    private StubServer.Fn readMark(final String kind) {
        return new StubServer.Fn() {
            public Object apply(Call c) {
                String id = accountIdParam(c);
                JsonObject mark = readRow(id);
                mark.addProperty(kind, store.now());
                return "";
            }
        };
    }

    private JsonObject readRow(String accountId) {
        JsonObject mark = store.find("blogReadMarks", "accountInstanceId", accountId);
        if (mark == null) {
            mark = J.obj("accountInstanceId", accountId, "mention", 0, "comment", 0);
            store.table("blogReadMarks").add(mark);
        }
        return mark;
    }

    /** {result:[{accountInstanceId, accountType, commentMeCount, mentionMeCount}]} for the user's own account. */
    private JsonObject notReadCounts(JsonObject user) {
        String id = J.s(user, "userId");
        JsonObject mark = readRow(id);
        int mention = 0, comment = 0;
        for (JsonObject b : store.live("blogs"))
            if (mentions(b, id) && J.l(b, "publishTime", 0) > J.l(mark, "mention", 0) && visible(user, b)) mention++;
        for (JsonObject m : commentsOn(id)) if (J.l(m, "publishTime", 0) > J.l(mark, "comment", 0)) comment++;
        return J.obj("result", J.arr(Collections.singletonList(J.obj("accountInstanceId", id, "accountType", 0,
                "commentMeCount", comment, "mentionMeCount", mention))));
    }

    // ---- blog accounts: cards, followers and following

    private void accounts() {
        server.api("api/blog/getUnitAccount", new StubServer.Fn() {
            public Object apply(Call c) {
                String id = c.p("accountInstanceId");
                int type = c.i("accountType", -1);
                if (id == null || id.isEmpty()) {
                    String name = c.p("accountName", c.p("accountNameLike"));
                    if (name == null) throw new Fail("缺少参数: accountInstanceId");
                    for (JsonObject u : store.live("users"))
                        if (name.equals(J.s(u, "name")) || (c.p("accountNameLike") != null && J.s(u, "name", "").contains(name))) {
                            id = J.s(u, "userId");
                            type = 0;
                            break;
                        }
                    if (id == null) throw new Fail("找不到该动态账号");
                }
                JsonObject a = account(c.user, type, id);
                if (a == null) throw new Fail("找不到该动态账号");
                return a;
            }
        });
        server.odataDr("getAttentionAccounts", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject f : store.where("follows", "userId", c.need("accountInstanceId"))) {
                    int type = J.i(f, "accountType", 3);
                    if (type == 3) continue;
                    JsonObject a = account(c.user, type, J.s(f, "accountInstanceId"));
                    if (a != null) r.add(a);
                }
                return r;
            }
        });
        server.odataDr("getFollowAccounts", new StubServer.Fn() {
            public Object apply(Call c) {
                String id = c.need("accountInstanceId");
                JsonArray r = new JsonArray();
                for (JsonObject f : store.live("follows")) {
                    if (!id.equals(J.s(f, "accountInstanceId")) || J.i(f, "accountType", 3) == 3) continue;
                    JsonObject a = account(c.user, 0, J.s(f, "userId"));
                    if (a != null) r.add(a);
                }
                return r;
            }
        });
    }

    /** A blog account as BlogAccountModel reads it (isFollow: whether the viewer follows it). */
    private JsonObject account(JsonObject viewer, int type, String id) {
        JsonObject who = store.user(id);
        if (who != null) type = 0;
        else if ((who = group(id)) != null) type = 1;
        else if ((who = store.find("orgs", "orgId", id)) != null) type = 2;
        else if ((who = store.find("accounts", "accountId", id)) != null) type = 3;
        if (who == null) return null;
        int fans = 0, follows = 0, blogs = 0;
        for (JsonObject f : store.live("follows")) {
            if (id.equals(J.s(f, "accountInstanceId")) && J.i(f, "accountType", 3) == type) fans++;
            if (type == 0 && id.equals(J.s(f, "userId")) && J.i(f, "accountType", 3) != 3) follows++;
        }
        for (JsonObject b : store.live("blogs"))
            if (id.equals(J.s(b, "accountInstanceId")) && !J.b(b, "isComment") && visible(viewer, b)) blogs++;
        String me = J.s(viewer, "userId");
        return J.obj("accountId", "ba_" + id, "accountType", type, "accountInstanceId", id, "accountName", J.s(who, "name"),
                "followCount", follows, "funsCount", fans, "blogCount", blogs,
                "accountImage", J.s(who, type == 0 ? "avatar" : "icon", ""), "accountBackground", "", "isEnabled", true,
                "isNotifycation", 1, "isBlogManager", type == 0 && J.b(who, "isAdmin") ? 1 : 0,
                "isFollow", uam.follow(me, type, id) != null ? 1 : 0);
    }

    // ---- projects and topics

    private void projects() {
        server.odataDr("createProject", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = newProject(c, c.need("title"), c.p("topicDescription", ""), c.json("participant"));
                return J.obj("topicId", J.s(p, "topicId"));
            }
        });
        server.odataDr("updateProject", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = ownProject(c);
                String title = c.p("title");
                if (title != null && !title.isEmpty() && !title.equals(J.s(p, "title"))) {
                    if (topicByTitle(title, "1") != null) throw new Fail("项目名重复");
                    p.addProperty("title", title);
                }
                if (c.p("topicDescription") != null) p.addProperty("topicDescription", c.p("topicDescription"));
                p.addProperty("lastUpdateTime", store.now());
                store.touch(p);
                return J.obj("topicId", J.s(p, "topicId"));
            }
        });
        server.odataDr("editProjectParticipant", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = project(c.need("topicId"));
                if (!participates(p, StubServer.uid(c))) throw new Fail("没有权限");
                JsonArray parts = p.getAsJsonArray("participants");
                for (String id : participantIds(c.json("participant")))
                    if (store.user(id) != null && !containsParticipant(parts, id)) parts.add(J.obj("accountType", 0, "accountInstanceId", id));
                store.touch(p);
                return "";
            }
        });
        server.odataDr("DelProjectParticipant", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = project(c.need("topicId"));
                String me = StubServer.uid(c);
                List<String> ids = participantIds(c.json("participant"));
                if (!me.equals(J.s(p, "authorId")) && !(ids.size() == 1 && ids.contains(me))) throw new Fail("只有项目创建人可以移除成员");
                JsonArray kept = new JsonArray();
                for (JsonElement e : p.getAsJsonArray("participants"))
                    if (!ids.contains(J.s(e.getAsJsonObject(), "accountInstanceId"))) kept.add(e);
                p.add("participants", kept);
                store.touch(p);
                return "";
            }
        });
        server.odataDr("delProject", new StubServer.Fn() {
            public Object apply(Call c) {
                store.delete(ownProject(c));
                return "";
            }
        });
        server.odata("getProjectDetail", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = project(c.need("topicId"));
                JsonArray parts = new JsonArray();
                for (JsonElement e : p.getAsJsonArray("participants")) {
                    JsonObject u = store.user(J.s(e.getAsJsonObject(), "accountInstanceId"));
                    if (u != null) parts.add(J.obj("accountType", 0, "accountInstanceId", J.s(u, "userId"), "accountName", J.s(u, "name")));
                }
                return J.str(J.obj("participants", parts, "projectTopic", topicView(p)));
            }
        });
        server.odataDr("getProjectDetailByTitle", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonObject p = topicByTitle(c.need("title"), "1");
                if (p == null) throw new Fail("项目不存在");
                return J.obj("topicId", J.s(p, "topicId"));
            }
        });
        server.query("blog.getHotTopic", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> topics = new ArrayList<JsonObject>();
                for (JsonObject t : store.where("topics", "topicType", "0")) topics.add(t);
                Collections.sort(topics, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        int d = countOf(b) - countOf(a);
                        return d != 0 ? d : Long.compare(J.l(b, "lastUpdateTime", 0), J.l(a, "lastUpdateTime", 0));
                    }
                });
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject t : topics) rows.add(topicView(t));
                return rows;
            }
        });
        server.query("blog.getAllowParticipantProject", new StubServer.Fn() {
            public Object apply(Call c) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject p : store.where("topics", "topicType", "1"))
                    if (participates(p, StubServer.uid(c))) rows.add(topicView(p));
                return rows;
            }
        });
        server.api("api/blog/getProjectCategorys", new StubServer.Fn() {
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                r.add(J.obj("name", "项目动态", "entityName", "project"));
                r.add(J.obj("name", "话题动态", "entityName", "topic"));
                r.add(J.obj("name", "群组动态", "entityName", "group"));
                r.add(J.obj("name", "部门动态", "entityName", "department"));
                return r;
            }
        });
    }

    /** The project category (api/blog/getProjectCategorys) a post falls in, or null. */
    private static String entityName(JsonObject b) {
        if (J.b(b, "isPrivate")) {
            int t = J.i(b, "privateType", -1);
            if (t == 3) return "project";
            if (t == 0) return "group";
            if (t == 1) return "department";
        }
        JsonArray topics = b.getAsJsonArray("topicIds");
        return topics != null && topics.size() > 0 ? "topic" : null;
    }

    private JsonObject newProject(Call c, String title, String description, JsonElement participants) {
        if (topicByTitle(title, "1") != null) throw new Fail("项目名重复");
        String me = StubServer.uid(c);
        JsonArray parts = new JsonArray();
        parts.add(J.obj("accountType", 0, "accountInstanceId", me));
        for (String id : participantIds(participants))
            if (store.user(id) != null && !containsParticipant(parts, id)) parts.add(J.obj("accountType", 0, "accountInstanceId", id));
        long now = store.now();
        JsonObject p = J.obj("topicId", store.newId("t"), "title", title, "topicType", "1", "typeId", "project", "authorId", me,
                "accountInstanceId", me, "accountType", "0", "topicDescription", description, "topicStartTime", now,
                "lastUpdateTime", now, "participants", parts, "isDeleted", false, "lastUpdatedDate", now);
        store.table("topics").add(p);
        return p;
    }

    /** The project a post names: {topicId} of an existing one, or {topicTitle, participants} of a new one. */
    private JsonObject projectOf(Call c, JsonObject pt) {
        String id = J.s(pt, "topicId");
        if (id != null) {
            JsonObject p = project(id);
            if (!participates(p, StubServer.uid(c))) throw new Fail("你不是该项目的成员");
            return p;
        }
        String title = J.s(pt, "topicTitle");
        return title == null ? null : newProject(c, title, "", pt.get("participants"));
    }

    /** A topic (#title#) by title, made on first use. */
    private JsonObject topic(String title, Call c) {
        if (title.isEmpty()) return null;
        JsonObject t = topicByTitle(title, "0");
        if (t == null) {
            long now = store.now();
            t = J.obj("topicId", store.newId("t"), "title", title, "topicType", "0", "typeId", "topic", "authorId", StubServer.uid(c),
                    "accountInstanceId", StubServer.uid(c), "accountType", "0", "topicDescription", "", "topicStartTime", now,
                    "lastUpdateTime", now, "participants", new JsonArray(), "isDeleted", false, "lastUpdatedDate", now);
            store.table("topics").add(t);
        }
        return t;
    }

    private void touchTopics(JsonObject b) {
        List<String> ids = topics(b);
        if (J.i(b, "privateType", -1) == 3 && J.s(b, "privateTargetId") != null) ids.add(J.s(b, "privateTargetId"));
        for (String id : ids) {
            JsonObject t = store.find("topics", "topicId", id);
            if (t != null) t.addProperty("lastUpdateTime", J.l(b, "publishTime", store.now()));
        }
    }

    private JsonObject topicByTitle(String title, String type) {
        for (JsonObject t : store.where("topics", "topicType", type)) if (title.equals(J.s(t, "title"))) return t;
        return null;
    }

    private JsonObject project(String id) {
        JsonObject p = store.find("topics", "topicId", id);
        if (p == null || !"1".equals(J.s(p, "topicType"))) throw new Fail("项目不存在");
        return p;
    }

    private JsonObject ownProject(Call c) {
        JsonObject p = project(c.need("topicId"));
        if (!StubServer.uid(c).equals(J.s(p, "authorId"))) throw new Fail("只有项目创建人可以修改项目");
        return p;
    }

    private static boolean participates(JsonObject project, String userId) {
        return userId.equals(J.s(project, "authorId")) || containsParticipant(project.getAsJsonArray("participants"), userId);
    }

    private static boolean containsParticipant(JsonArray parts, String id) {
        if (parts != null) for (JsonElement e : parts) if (id.equals(J.s(e.getAsJsonObject(), "accountInstanceId"))) return true;
        return false;
    }

    private static List<String> participantIds(JsonElement list) {
        List<String> ids = new ArrayList<String>();
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) {
                String id = e.isJsonObject() ? J.s(e.getAsJsonObject(), "accountInstanceId") : e.getAsString();
                if (id != null) ids.add(id);
            }
        return ids;
    }

    /** The number of live posts in a topic or project. */
    private int countOf(JsonObject topic) {
        String id = J.s(topic, "topicId");
        int n = 0;
        for (JsonObject b : store.live("blogs"))
            if (!J.b(b, "isComment") && (topics(b).contains(id) || id.equals(J.s(b, "privateTargetId")) && J.i(b, "privateType", -1) == 3)) n++;
        return n;
    }

    /** A topic or project as the client reads it: every field present, as text. */
    private JsonObject topicView(JsonObject t) {
        return J.obj("topicId", J.s(t, "topicId"), "title", J.s(t, "title"), "topicStartTime", J.s(t, "topicStartTime"),
                "totalCount", String.valueOf(countOf(t)), "lastUpdateTime", J.s(t, "lastUpdateTime"), "topicType", J.s(t, "topicType"),
                "typeId", J.s(t, "typeId", ""), "authorId", J.s(t, "authorId"), "accountInstanceId", J.s(t, "accountInstanceId"),
                "accountType", J.s(t, "accountType", "0"), "topicDescription", J.s(t, "topicDescription", ""));
    }

    // ---- the square

    private void square() {
        server.odata("searchBlogContext", new StubServer.Fn() {
            public Object apply(Call c) {
                return J.str(sections(c, c.p("title", "")));
            }
        });
        server.odata("getSquareInfo", new StubServer.Fn() {
            public Object apply(Call c) {
                return J.str(sections(c, null));
            }
        });
    }

    /**
     * One {type, result} per requested {type, top}: 1 projects, 2 topics, 3 people, 4 posts ({blog, baseBlog}).
     * getSquareInfo (no title) answers type 3 with the latest posts as flat rows. A title matches by substring.
     */
    private JsonArray sections(Call c, String title) {
        JsonArray out = new JsonArray();
        JsonElement types = c.json("types");
        if (types == null) return out;
        for (JsonElement e : types.getAsJsonArray()) {
            JsonObject want = e.getAsJsonObject();
            int type = J.i(want, "type", 0);
            int top = J.i(want, "top", 10);
            JsonArray result = new JsonArray();
            if (type == 1 || type == 2) {
                List<JsonObject> matches = new ArrayList<JsonObject>();
                for (JsonObject t : store.where("topics", "topicType", type == 1 ? "1" : "0"))
                    if (title == null || J.s(t, "title", "").contains(title)) matches.add(t);
                Collections.sort(matches, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(J.l(b, "lastUpdateTime", 0), J.l(a, "lastUpdateTime", 0));
                    }
                });
                for (JsonObject t : matches) if (result.size() < top) result.add(topicView(t));
            } else if (type == 3 && title != null) {
                for (JsonObject u : store.live("users"))
                    if (result.size() < top && J.s(u, "name", "").contains(title))
                        result.add(J.obj("accountName", J.s(u, "name"), "accountImage", J.s(u, "avatar", ""), "accountType", "0",
                                "accountInstanceId", J.s(u, "userId")));
            } else if (type == 3 || type == 4) {
                for (JsonObject b : list(c, new Filter() {
                    public boolean accept(JsonObject b) {
                        return true;
                    }
                })) {
                    if (result.size() >= top) break;
                    if (title != null && !J.s(b, "content", "").contains(title)) continue;
                    if (title == null) {
                        result.add(view(b));
                    } else {
                        JsonObject base = blog(J.s(b, "baseBlogId"));
                        result.add(J.obj("blog", view(b), "baseBlog", base == null ? null : view(base)));
                    }
                }
            }
            out.add(J.obj("type", type, "result", result));
        }
        return out;
    }

    // ---- rows and views

    private JsonObject blog(String id) {
        return id == null ? null : store.find("blogs", "blogId", id);
    }

    private JsonObject existing(String id) {
        JsonObject b = blog(id);
        if (b == null) throw new Fail("该动态已被删除");
        return b;
    }

    private JsonObject group(String id) {
        return store.find("groups", "groupId", id);
    }

    private JsonObject praise(String blogId, String userId) {
        for (JsonObject p : store.where("blogPraises", "blogId", blogId)) if (userId.equals(J.s(p, "userId"))) return p;
        return null;
    }

    private JsonObject favor(String blogId, String userId) {
        for (JsonObject f : store.where("blogFavors", "blogId", blogId)) if (userId.equals(J.s(f, "userId"))) return f;
        return null;
    }

    /** The comments on a post, oldest first (the lists append a new one last). */
    private List<JsonObject> comments(String blogId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : store.where("blogs", "srcBlogId", blogId)) if (J.b(b, "isComment")) out.add(b);
        return out;
    }

    private List<JsonObject> forwards(String blogId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : store.where("blogs", "srcBlogId", blogId)) if (J.b(b, "isForward") && !J.b(b, "isComment")) out.add(b);
        sortNewest(out);
        return out;
    }

    /** Others' comments on the account's posts or replying to its comments, newest first. */
    private List<JsonObject> commentsOn(String accountId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : store.live("blogs")) {
            if (!J.b(m, "isComment") || accountId.equals(J.s(m, "authorId"))) continue;
            JsonObject src = blog(J.s(m, "srcBlogId"));
            if (src != null && accountId.equals(J.s(src, "accountInstanceId")) || accountId.equals(J.s(m, "repliedUserId"))) out.add(m);
        }
        sortNewest(out);
        return out;
    }

    private static boolean mentions(JsonObject b, String accountId) {
        JsonArray ats = b.getAsJsonArray("atAccountIds");
        if (ats != null) for (JsonElement e : ats) if (accountId.equals(e.getAsString())) return true;
        return false;
    }

    private static List<String> topics(JsonObject b) {
        List<String> ids = new ArrayList<String>();
        JsonArray t = b.getAsJsonArray("topicIds");
        if (t != null) for (JsonElement e : t) ids.add(e.getAsString());
        return ids;
    }

    private static JsonArray resources(JsonObject b) {
        JsonArray r = b == null ? null : b.getAsJsonArray("resources");
        return r == null ? new JsonArray() : r;
    }

    /** The account id of a call: accountInstanceId, or accountId ("ba_" + user id), or the caller. */
    private static String accountIdParam(Call c) {
        String id = c.p("accountInstanceId");
        if (id == null || id.isEmpty()) id = c.p("accountId");
        if (id == null || id.isEmpty()) return StubServer.uid(c);
        return id.startsWith("ba_") ? id.substring(3) : id;
    }

    private Filter accountFilter(Call c) {
        final String groupId = c.p("groupId");
        if (groupId != null && !groupId.isEmpty()) return groupFilter(groupId);
        final String id = accountIdParam(c);
        return new Filter() {
            public boolean accept(JsonObject b) {
                return id.equals(J.s(b, "accountInstanceId"));
            }
        };
    }

    private Filter groupFilter(final String groupId) {
        return new Filter() {
            public boolean accept(JsonObject b) {
                return groupId.equals(J.s(b, "accountInstanceId"))
                        || J.b(b, "isPrivate") && J.i(b, "privateType", -1) == 0 && groupId.equals(J.s(b, "privateTargetId"));
            }
        };
    }

    private Filter topicFilter(final String title) {
        final JsonObject t = topicByTitle(title.replace("#", ""), "0");
        return new Filter() {
            public boolean accept(JsonObject b) {
                return t != null && topics(b).contains(J.s(t, "topicId")) || J.s(b, "content", "").contains("#" + title + "#");
            }
        };
    }

    /** Posts in the user's following view: own, by followed people and groups, to the user's scopes, or naming the user. */
    private boolean attends(JsonObject user, JsonObject b) {
        String me = J.s(user, "userId");
        String author = J.s(b, "authorId");
        if (me.equals(author) || mentions(b, me)) return true;
        if (uam.follow(me, 0, author) != null) return true;
        String account = J.s(b, "accountInstanceId");
        int type = J.i(b, "accountType", 0);
        if (type != 0 && uam.follow(me, type, account) != null) return true;
        return J.b(b, "isPrivate") && J.i(b, "privateType", -1) != 2;
    }

    /** Whether the user may see the post (comments and forwards follow their own scope). */
    private boolean visible(JsonObject user, JsonObject b) {
        String me = J.s(user, "userId");
        if (me.equals(J.s(b, "authorId"))) return true;
        if (!J.b(b, "isPrivate")) return true;
        String target = J.s(b, "privateTargetId");
        switch (J.i(b, "privateType", 2)) {
            case 0:
                return target != null && store.membership(target, me) != null;
            case 1:
                return target != null && store.orgUserIds(target).contains(me);
            case 3: {
                JsonObject p = store.find("topics", "topicId", target);
                return p != null && participates(p, me);
            }
            default:
                return false;
        }
    }

    /**
     * A post row as BlogModel's columns read it: every field present (SquareData reads each), JSON null where unset, but
     * numbers always numbers (ModelHelper.fill cannot put a null into an int field): a public post's privateType is -1.
     */
    private JsonObject view(JsonObject b) {
        JsonObject v = J.obj();
        String[] keys = {"blogId", "content", "authorId", "authorName", "accountName", "accountType", "accountInstanceId",
                "accountImage", "publishTime", "location", "isPrivate", "privateType", "privateFromName", "privateGroup",
                "privateDepartment", "privateTargetId", "baseBlogId", "srcBlogId", "isForward", "isComment", "blogFrom", "blogFromType",
                "blogFromDisplay", "tag", "isEssential", "replyCommentBlogId", "repliedUserId", "repliedUserName"};
        for (String k : keys) v.add(k, b.has(k) ? b.get(k) : com.google.gson.JsonNull.INSTANCE);
        if (v.get("privateType").isJsonNull()) v.addProperty("privateType", -1);
        String id = J.s(b, "blogId");
        v.addProperty("praiseCount", store.where("blogPraises", "blogId", id).size());
        v.addProperty("commentedCount", comments(id).size());
        v.addProperty("transferedCount", forwards(id).size());
        v.addProperty("userId", J.s(b, "authorId"));
        v.addProperty("userName", J.s(b, "authorName"));
        return v;
    }

    private JsonObject viewWithResources(JsonObject b) {
        JsonObject v = view(b);
        v.add("resources", resources(b));
        return v;
    }

    /** A list item of the new form, for the viewer. */
    private JsonObject item(JsonObject b, JsonObject viewer) {
        String id = J.s(b, "blogId");
        String me = J.s(viewer, "userId");
        JsonObject subject = J.obj("blog", view(b));
        JsonObject base = J.b(b, "isForward") ? blog(J.s(b, "baseBlogId")) : null;
        if (base != null) subject.add("baseBlog", view(base));
        JsonObject res = new JsonObject();
        for (JsonElement e : resources(b)) {
            JsonObject r = e.getAsJsonObject();
            int type = J.i(r, "resourceType", 0);
            String key = type >= 0 && type < RES_KEYS.length ? RES_KEYS[type] : "others";
            if (!res.has(key)) res.add(key, new JsonArray());
            res.getAsJsonArray(key).add(r);
        }
        JsonArray praises = new JsonArray();
        for (JsonObject p : store.where("blogPraises", "blogId", id))
            praises.add(J.obj("userId", J.s(p, "userId"), "userName", J.s(p, "userName")));
        JsonArray forwards = new JsonArray();
        for (JsonObject f : forwards(id)) forwards.add(J.obj("userId", J.s(f, "authorId"), "userName", J.s(f, "authorName")));
        JsonArray comments = new JsonArray();
        for (JsonObject m : comments(id)) comments.add(view(m));
        String projectName = J.i(b, "privateType", -1) == 3 ? J.s(b, "privateFromName") : null;
        return J.obj("subjectContent", subject.toString(), "resourceList", res.toString(), "praiseList", praises.toString(),
                "forwardList", forwards.toString(), "commentList", comments.toString(), "isPraised", praise(id, me) != null ? 1 : 0,
                "isEssential", J.i(b, "isEssential", 0), "isFavor", favor(id, me) != null ? 1 : 0, "projectName", projectName);
    }
}
