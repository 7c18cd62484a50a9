/*
 * Turns app-market OData queries into model objects: each static method formats a query URL, sends
 * it as a GET through HttpRequestClient, reads the "results" array from the JSON reply and passes
 * each element to ModelHelper.fill with a fresh model. The single-app lookups return the first
 * result or null. The list methods return one model per result in server order, and getAppList and
 * getAppTopList drop models whose isHidden() is true. The comment lookup also returns the server's
 * "__count" total alongside the page. No state is shared between calls beyond the SUPPORT_PLAT
 * constant.
 */
package com.quaviro.link.business;

import android.net.Uri;
import android.text.TextUtils;

import com.quaviro.link.moel.AppCapturePictureModel;
import com.quaviro.link.moel.AppCommentModel;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBusiness {
    /**
     * Sent as the supportPlat query parameter by every lookup here except the screenshot and
     * comment queries, so changing it changes which apps the server returns to all of them.
     */
    public static final int SUPPORT_PLAT = 2;  //客户端支持平台
    /**
     * 获取远程APP
     * 
     * @param appCode 应用编码
     * @return
     * @throws Exception
     */
    public static AppModel getRemoteAppModel(String appCode) throws Exception {
        AppModel app = new AppModel();
        // Uses the market.getApp query, unlike getAppModel, which queries market.getApps; both
        // keep only the first result.
        String url = String.format("odata/$query?q=market.getApp&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appCode=%s",SUPPORT_PLAT,appCode);
        JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        // getJSONArray throws JSONException when the reply has no "results" key, and that
        // exception propagates to the caller through the throws clause.
        JSONArray results = jsonResult.getJSONArray("results");
        // The model is created before the request, so on an empty result it is replaced by null
        // and callers must null-check.
        if (results.length() == 0 ){
            app = null;
        }else{
            // Only the first result is used; any further matches are ignored.
            JSONObject jsonObject = results.getJSONObject(0);
            ModelHelper.fill(app, jsonObject);
        }
        
        return app;

    }

    /**
     * 获取单个app应用
     * 
     * @param appId appId服务端唯一
     * @param appCode 应用编码,本地唯一
     * @return
     */
    public static AppModel getAppModel(String appId, String appCode) throws Exception {
        AppModel app = null;
        //如果appId不为空，则按appId查询，否则按appCode查询
        String url;
        // appId takes priority, and appCode is sent only when appId is null or empty; if both are
        // empty the query still goes out with whatever appCode holds.
        if (!TextUtils.isEmpty(appId)) {
            url = String.format("odata/$query?q=market.getApps&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appId=%s",SUPPORT_PLAT,appId);
        }else{
            url = String.format("odata/$query?q=market.getApps&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appCode=%s",SUPPORT_PLAT,appCode);
        }
        JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        JSONArray results = jsonResult.getJSONArray("results");
        // Unlike getRemoteAppModel, the model is created only when a result exists, so the null
        // default needs no reset.
        if (results.length() > 0) {
            JSONObject jsonObject = results.getJSONObject(0);
            app = new AppModel();
            ModelHelper.fill(app, jsonObject);
        }
        return app;
    }

    /**
     * 获取应用截图列表
     * 
     * @param appId
     * @return
     * @throws Exception
     */
    public static List<AppCapturePictureModel> getAppCaptureList(String appId) throws Exception {
        List<AppCapturePictureModel> appCaptureList = new ArrayList<AppCapturePictureModel>();
        // No supportPlat is sent here, so screenshots are requested by appId alone.
        String url = "odata/$query?q=market.getAppCurrentVersionImagesByAppId&$inlinecount=allpages&x$verbose=1&appId=" + appId;
        JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        JSONArray results = jsonResult.getJSONArray("results");
        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppCapturePictureModel appCapturePicture = new AppCapturePictureModel();
            // The model is added before fill runs; if fill throws, the exception aborts the whole
            // call, so a partly filled list is never returned.
            appCaptureList.add(appCapturePicture);
            ModelHelper.fill(appCapturePicture, jsonObject);
        }
        return appCaptureList;
    }

    /**
     * 获取应用评论列表
     * 
     * @param appId 应用ID
     * @param maxCount 最大数量
     * @return
     * @throws Exception
     */
    public static Object[] getAppCommentList(String appId, int maxCount) throws Exception {
        List<AppCommentModel> dataList = new ArrayList<AppCommentModel>();

        // maxCount is sent twice, as top and as $top, to limit how many comments come back, and
        // $inlinecount=allpages asks the server for the total count.
        String url = String.format("odata/$query?q=market.getAppCurrentVersionCommentsByAppId&$inlinecount=allpages&x$verbose=1&top=%s&appId=%s&$top=%s",
                maxCount, appId,maxCount);
        JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        JSONArray results = jsonResult.getJSONArray("results");
        // __count is the server's total, which can exceed the number of comments returned; getInt
        // throws if the key is absent.
        int totalCount = jsonResult.getInt("__count");

        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppCommentModel appComment = new AppCommentModel();
            dataList.add(appComment);
            ModelHelper.fill(appComment, jsonObject);
        }
        // Returns a two-element array: index 0 is the List<AppCommentModel> and index 1 the boxed
        // Integer total, so callers cast each element; e.g. maxCount 5 with 12 comments gives a
        // list of five and 12.
        return new Object[] { dataList, totalCount };
    }

    /**
     * 应用分类检索应用
     * 
     * @param appCategoryId
     * @param top
     * @param skip
     * @return
     * @throws Exception
     */
    public static List<AppModel> getAppListByCategory(String appCategoryId, int top, int skip) throws Exception {
        List<AppModel> appList = new ArrayList<AppModel>();
        // top is the page size and skip the offset, e.g. top 20 and skip 40 ask for the third page
        // of twenty.
        String url = String.format("odata/$query?q=market.getAppsByAppCategoryId&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appCategoryId=%s&$top=%s&$skip=%s",
                SUPPORT_PLAT, appCategoryId, top, skip);
        // Uses the one-argument doRequest overload rather than the explicit GET form used by the
        // methods above.
        JSONObject jsonResult = HttpRequestClient.doRequest(url);
        JSONArray results = jsonResult.getJSONArray("results");
        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppModel app = new AppModel();
            ModelHelper.fill(app, jsonObject);
            appList.add(app);
        }
        return appList;
    }

    /**
     * 获取应用列表
     * 
     * @param top
     * @param skip
     * @return
     * @throws Exception
     */
    public static List<AppModel> getAppList(int top, int skip) throws Exception {
        List<AppModel> appList = new ArrayList<AppModel>();
        // No $inlinecount is sent here, so no total count is requested.
        String url = String.format("odata/$query?q=market.getApps&x$verbose=1&supportPlat=%s&$top=%s&$skip=%s",SUPPORT_PLAT, top, skip);
        JSONObject jsonResult = HttpRequestClient.doRequest(url);
        JSONArray results = jsonResult.getJSONArray("results");
        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppModel app = new AppModel();
            ModelHelper.fill(app, jsonObject);
            // Hidden apps are filtered on the client after the page is fetched, so a page can hold
            // fewer than top entries even when more apps exist.
            if (!app.isHidden())
                appList.add(app);
        }
        return appList;
    }

    /**
     * 获取按下载量从高到低排序的应用列表
     * @param top
     * @param skip
     * @return
     * @throws Exception
     */
    public static List<AppModel> getAppTopList(int top, int skip) throws Exception {
        List<AppModel> appList = new ArrayList<AppModel>();
        // The ordering comes from the server query, and the loop keeps that order while dropping
        // hidden apps.
        String url = String.format("odata/$query?q=market.getAppsOrderByDownloadNum&x$verbose=1&supportPlat=%s&$top=%s&$skip=%s", SUPPORT_PLAT,top, skip);
        JSONObject jsonResult = HttpRequestClient.doRequest(url);
        JSONArray results = jsonResult.getJSONArray("results");
        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppModel app = new AppModel();
            ModelHelper.fill(app, jsonObject);
            if (!app.isHidden())
                appList.add(app);
        }
        return appList;
    }

    /**
     * 根据关键字检索应用
     * 
     * @param keyword
     * @param top
     * @param skip
     * @return
     * @throws Exception
     */
    public static List<AppModel> getAppListByKeywords(String keyword, int top, int skip) throws Exception {
        List<AppModel> appList = new ArrayList<AppModel>();
        // Only the keyword goes through Uri.encode, so spaces or non-ASCII text survive in the
        // query string; these results are not filtered for hidden apps.
        String url = String.format("odata/$query?q=market.searchApps&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appName=%s&$top=%s&$skip=%s", SUPPORT_PLAT,Uri.encode(keyword), top, skip);
        JSONObject jsonResult = HttpRequestClient.doRequest(url);
        JSONArray results = jsonResult.getJSONArray("results");
        int len = results.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            AppModel app = new AppModel();
            ModelHelper.fill(app, jsonObject);
            appList.add(app);
        }
        return appList;
    }
}
