/*
 * Stand-in for the app's backend (not the real server): app market, discovery services, launcher picture and the
 * user's settings (SERVER.md 4.7, 4.8), written from the app's calls (AppUtil/AppBusiness market queries,
 * AppVersionChecker, ServiceCategoryListView, DcServiceListView, DiscoveryApi, LauncherSync, UserSettingUtil,
 * SettingBusiness.Feedback):
 *  $query market.getApp, market.getApps, market.getAppsByAppCategoryId, market.getAppsOrderByDownloadNum,
 *  market.searchApps, market.getAppRecommends, market.getAppCategorys, market.getAppCurrentVersionImagesByAppId,
 *  market.getAppCurrentVersionCommentsByAppId; odata getAppsVersion, getEsCategoryList, getEsServiceList,
 *  getEsFavoriteList, addEsFavorite, cancelEsFavorite, getCurAdvert, getCurColor, getUserSetts, setUserSetts, Feedback.
 * Screenshot rows (appImages) and recommended apps that name no picture get a plain generated one when it starts.
 */
package com.quaviro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

final class Apps {
    private final Store store;

    Apps(StubServer server) {
        this.store = server.store;
        for (JsonObject a : store.live("apps"))
            if (J.b(a, "isRecommend") && J.s(a, "imagePath", "").isEmpty())
                a.addProperty("imagePath", picture(J.s(a, "appCode") + "_banner.png", 720, 300, new Color(0x1E6FD9)));
        for (JsonObject i : store.live("appImages"))
            if (J.s(i, "bigImagePath", "").isEmpty())
                i.addProperty("bigImagePath", picture(J.s(i, "appId") + "_shot.png", 320, 480, new Color(0x3D8BE8)));

        server.query("market.getApp", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return apps(c, "appCode", c.p("appCode"));
            }
        });
        server.query("market.getApps", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                if (c.p("appId") != null) return apps(c, "appId", c.p("appId"));
                return c.p("appCode") != null ? apps(c, "appCode", c.p("appCode")) : apps(c, null, null);
            }
        });
        server.query("market.getAppsByAppCategoryId", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return apps(c, "appCategoryId", c.need("appCategoryId"));
            }
        });
        server.query("market.getAppsOrderByDownloadNum", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                List<JsonObject> list = apps(c, null, null);
                Collections.sort(list, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(J.l(b, "downloadNum", 0), J.l(a, "downloadNum", 0));
                    }
                });
                return list;
            }
        });
        server.query("market.searchApps", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String k = c.p("appName", "").toLowerCase();
                List<JsonObject> out = new ArrayList<JsonObject>();
                for (JsonObject a : apps(c, null, null)) if (J.s(a, "appName", "").toLowerCase().contains(k)) out.add(a);
                return out;
            }
        });
        server.query("market.getAppRecommends", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                List<JsonObject> out = new ArrayList<JsonObject>();
                for (JsonObject a : apps(c, null, null)) if (J.b(a, "isRecommend")) out.add(a);
                return out;
            }
        });
        server.query("market.getAppCategorys", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.live("appCategorys"));
            }
        });
        server.query("market.getAppCurrentVersionImagesByAppId", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.where("appImages", "appId", c.need("appId")));
            }
        });
        server.query("market.getAppCurrentVersionCommentsByAppId", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return J.arr(store.where("appComments", "appId", c.need("appId")));
            }
        });
        // d.getAppsVersion is the plain JSON array (no DataResult) of the named apps
        server.odata("getAppsVersion", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                List<String> codes = Arrays.asList(c.p("appCodes", "").split(","));
                JsonArray r = new JsonArray();
                for (JsonObject a : store.live("apps")) if (codes.contains(J.s(a, "appCode"))) r.add(a);
                return r.toString();
            }
        });

        // ---- discovery services
        server.odataDr("getEsCategoryList", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject cat : store.live("serviceCategories")) {
                    JsonObject v = cat.deepCopy();
                    v.addProperty("serviceCount", store.where("services", "categoryId", J.s(cat, "id")).size());
                    r.add(v);
                }
                return r;
            }
        });
        server.odataDr("getEsServiceList", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject s : store.live("services")) {
                    if (c.p("categoryId") != null && !c.p("categoryId").equals(J.s(s, "categoryId"))) continue;
                    JsonObject v = s.deepCopy();
                    v.addProperty("isFavorite", favorite(StubServer.uid(c), J.s(s, "id")) != null);
                    r.add(v);
                }
                return r;
            }
        });
        // the user's favourite services, with the fields of getEsServiceList
        server.odataDr("getEsFavoriteList", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject f : store.where("serviceFavorites", "userId", StubServer.uid(c))) {
                    JsonObject s = store.find("services", "id", J.s(f, "serviceId"));
                    if (s == null) continue;
                    JsonObject v = s.deepCopy();
                    v.addProperty("isFavorite", true);
                    r.add(v);
                }
                return r;
            }
        });
        server.odataDr("addEsFavorite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String id = c.need("esServiceID");
                if (store.find("services", "id", id) == null) throw new Fail("服务不存在");
                if (favorite(StubServer.uid(c), id) == null)
                    store.table("serviceFavorites").add(J.obj("userId", StubServer.uid(c), "serviceId", id, "createdDate", store.now()));
                return "";
            }
        });
        server.odataDr("cancelEsFavorite", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject f = favorite(StubServer.uid(c), c.need("esServiceID"));
                if (f != null) store.remove("serviceFavorites", f);
                return "";
            }
        });

        // ---- launcher picture and theme colour: the newest entry of that kind, or r = null when there is none
        server.odataDr("getCurAdvert", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return latest("adverts", c.p("advertising", "StartPage"));
            }
        });
        server.odataDr("getCurColor", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                return latest("themeColors", c.p("advertising", "StartPage"));
            }
        });

        // ---- the user's own settings
        server.odataDr("getUserSetts", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonArray r = new JsonArray();
                for (JsonObject s : store.where("userSettings", "userId", StubServer.uid(c)))
                    if (c.p("settType") == null || c.p("settType").equals(J.s(s, "dataType")))
                        r.add(J.obj("dataType", J.s(s, "dataType"), "dataKey", J.s(s, "dataKey"), "value", J.s(s, "value")));
                return J.str(r); // read as text (DataResult<String>) and parsed by the client
            }
        });
        server.odataDr("setUserSetts", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                String type = c.need("settType"), key = c.need("key");
                JsonObject row = null;
                for (JsonObject s : store.where("userSettings", "userId", StubServer.uid(c)))
                    if (type.equals(J.s(s, "dataType")) && key.equals(J.s(s, "dataKey"))) row = s;
                if (row == null) {
                    row = J.obj("userId", StubServer.uid(c), "dataType", type, "dataKey", key);
                    store.table("userSettings").add(row);
                }
                row.addProperty("value", c.p("value", ""));
                return "";
            }
        });
        server.odataDr("Feedback", new StubServer.Fn() {
            @Override
            public Object apply(Call c) {
                JsonObject f = J.obj("id", store.newId("fb"), "userId", StubServer.uid(c), "fbType", c.p("fbType"),
                        "fbSource", c.p("fbSource"), "fbInfo", c.need("fbInfo"), "fbStatus", c.p("fbStatus"), "createdDate", store.now());
                store.table("feedbacks").add(f);
                return J.s(f, "id");
            }
        });
    }

    /** Live apps for the platform asked (supportPlat 2 = Android), optionally where field = value. */
    private List<JsonObject> apps(Call c, String field, String value) {
        String plat = c.p("supportPlat", "2");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject a : store.live("apps")) {
            if (J.b(a, "isHidden") || !J.s(a, "supportPlat", "2").equals(plat)) continue;
            if (field != null && (value == null || !value.equals(J.s(a, field)))) continue;
            out.add(a);
        }
        return out;
    }

    /** A plain picture of one colour, kept as a file the download route serves; returns its path. */
    private String picture(String name, int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store.putBlob(name, "image/png", out.toByteArray(), "").id;
    }

    private JsonObject favorite(String userId, String serviceId) {
        for (JsonObject f : store.where("serviceFavorites", "userId", userId)) if (serviceId.equals(J.s(f, "serviceId"))) return f;
        return null;
    }

    private JsonObject latest(String table, String kind) {
        JsonObject best = null;
        for (JsonObject a : store.where(table, "advertising", kind))
            if (best == null || J.l(a, "lastUpdatedDate", 0) > J.l(best, "lastUpdatedDate", 0)) best = a;
        return best;
    }
}
