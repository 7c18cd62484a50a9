/*
 * Static helpers for the microblog feature: they call the server's OData endpoints, turn JSON
 * replies into BlogModel, BlogAccountModel and related records, keep a local ActiveAndroid cache
 * of blogs, and tell the UI about changes through local broadcasts. Most network helpers block the
 * calling thread and turn any exception into null or false. The ones that take a Context or
 * Activity start their own thread, async task or Rx pipeline instead, show a ProgressDialog, and
 * report back through a Method callback. Parsed blogs go from parseJsonToBlog into
 * saveBlogToCache, which tags each row with a DisplayType dataKey. getBlogListFromCache,
 * clearBlogWithTag and clearOldest then read and prune rows by those tags and by publish time, and
 * DisplayType ties each feed's endpoint and cache tag together.
 */
package com.quaviro.link.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BlogService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResultWithD2;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.RetrofitResponseChecker;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.extension.DropboxObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MicroblogBusiness {

    /**
     * Distinct int codes for the three blog edit modes: forward, comment and new post.
     */
    public static final int BLOG_EDIT_TYPE_FORWARD = 0;
    public static final int BLOG_EDIT_TYPE_COMMENT = 1;
    public static final int BLOG_EDIT_TYPE_TWEET = 2;

    /**
     * Relative publish endpoint; forward posts to it and reads the reply under the publishBlog
     * key.
     */
    public static final String URL_TWEET_MICROBLOG = "odata/publishBlog?$format=json";

    /**
     * Broadcast action names are prefixed with the app package name so they stay distinct from
     * other apps' actions, and all three are sent through CMBaseApplication's local broadcast.
     * SEND_BLOG_SUCCESS_ACTION carries the affected BlogModel in the "blog" extra, while the
     * forward and comment actions are sent with no extras.
     */
    public static final String SEND_BLOG_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_SUCCESS_ACTION";
    public static final String SEND_BLOG_FORWARD_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_FORWARD_SUCCESS_ACTION";
    public static final String SEND_BLOG_COMMENT_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_COMMENT_SUCCESS_ACTION";

    /**
     * Maximum blog thumbnail size: 70 by 100 dip, converted to pixels once at class load with the
     * application instance. The int cast drops any fractional pixel.
     */
    public static final int BLOG_IMAGE_MAX_IMAGE_WIDTH = (int)UnitConverter.applyDimension(CMBaseApplication.Instance,TypedValue.COMPLEX_UNIT_DIP, 70);
    public static final int BLOG_IMAGE_MAX_IMAGE_HEIGHT = (int)UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 100);

    public static void addNewBlogModel(BlogModel blogModel){

    }

    /**
     * Sends SEND_BLOG_SUCCESS_ACTION with the published blog under the "blog" extra; the intent
     * carries nothing else.
     */
    public static void sendBlogSuccess(String oldBlogId,String id,BlogModel blog){
        Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
        intent.putExtra("blog", blog);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    public static void sendForwardSuccess(BlogModel srcBlogModel){
        sendForwardSuccess(null, srcBlogModel);
    }

    /**
     * The source blog's forward count is raised in memory before anything is broadcast, for
     * example from 4 to 5, so a receiver holding the same object already sees the new count. Two
     * broadcasts follow in order: first the bare forward action, then the success action carrying
     * the new forward blog. Through the one-argument overload that blog is null.
     */
    public static void sendForwardSuccess(BlogModel blogModel, BlogModel srcBlogModel){
        srcBlogModel.setTransferedCount(srcBlogModel.getTransferedCount() + 1);
        CMBaseApplication.Instance.sendLocalBroadcast(new Intent(SEND_BLOG_FORWARD_SUCCESS_ACTION));

        Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
        intent.putExtra("blog", blogModel);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);

    }

    /**
     * Same order as sendForwardSuccess, but for comments: the source blog's comment count goes up
     * by one, then the comment action is sent, then the success action. The success intent carries
     * srcBlogModel rather than the new comment's blogModel, so receivers refresh the commented
     * post.
     */
    public static void sendCommentSuccess(BlogModel blogModel, BlogModel srcBlogModel){

        srcBlogModel.setCommentedCount(srcBlogModel.getCommentedCount() + 1);
        CMBaseApplication.Instance.sendLocalBroadcast(new Intent(SEND_BLOG_COMMENT_SUCCESS_ACTION));

        Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
        //广播通知刷新当前动态
        intent.putExtra("blog", srcBlogModel);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    public static void sendBlogRefreshBroadcast(BlogModel blogModel){
        Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
        //广播通知刷新当前动态
        intent.putExtra("blog", blogModel);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Chooses the cloud disk group whose images the blog may show. A blog that is not private
     * always uses the shared public group. A private blog picks its group by account type as
     * marked below, and any other type yields null.
     */
    public static String getDiskGroupId(BlogModel blogModel){
        if(blogModel.getIsPrivate() == 1)
        {
            switch (blogModel.getAccountType())
            {
                case 0: //群
                    return  blogModel.getPrivateGroup();
                case 1: //组织
                    return blogModel.getPrivateDepartment();
                case 2: //公号
                    return CommonStatic.getDiskPublicGroupId();
                default:
                    return null;
            }
        }
        else{
            return CommonStatic.getDiskPublicGroupId();
        }
    }

    /**
     * A null or empty group id gives null instead of display options, so callers must handle
     * having no option set.
     */
    public static DisplayImageOptions createDisplayImageOptions(BlogModel blogModel){
        String groupId = getDiskGroupId(blogModel);
        return TextUtils.isEmpty(groupId) ? null : DropboxObject.createDropboxDisplayImageOption(groupId);
    }

    /**
     * Follows an account behind a non-cancelable dialog. The request runs on a new thread, always
     * with account type 0, and the outcome is posted to the UI handler. The action receives true
     * or false only from the callback handed to the dialog's success or error call.
     */
    public static void attentAccount(final Context context, final String accountId, final Method.Action1<Boolean> action){
        final com.quaviro.sled.view.ProgressDialog progressDialog = new com.quaviro.sled.view.ProgressDialog(context);
        progressDialog.setMessage("关注中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            // Starts false and stays false if attention throws; it is set before the UI post that
            // reads it.
            boolean successFlag = false;
            public void run() {
                try{
                    successFlag = attention(accountId, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    successFlag = false;
                }
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(successFlag)
                        {
                            progressDialog.success("关注成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    if(action != null)
                                        action.invoke(true);
                                }
                            });
                        }
                        else{
                            progressDialog.error("关注失败！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    if(action != null)
                                        action.invoke(false);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs fun on a new thread and hands its boolean to callback on the UI thread. The dialog is
     * shown only when processText is not blank, and with a null fun the result stays false. Both
     * the UI Runnable and the worker check isShowing before dismissing, so whichever gets there
     * first closes the dialog.
     */
    public static void doTask(final Activity activity, String processText, final Method.Func<Boolean> fun, final Method.Action1<Boolean> callback){
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        if(!StringUtil.isNullOrWhiteSpace(processText)) {
            progressDialog.setMessage(processText);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        new Thread(){
            boolean successFlag = false;
            public void run() {
                if(fun != null)
                    successFlag = fun.invoke();
                // callback is optional; when it is null, only the worker's own dismiss below
                // closes the dialog.
                if(callback != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog.isShowing())
                                progressDialog.dismiss();
                            callback.invoke(successFlag);
                        }
                    });

                }
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }.start();
    }
    
    /**
     * Sends praise or cancel-praise for one blog and mirrors the result in the model. isPraised
     * picks both the endpoint and the response key to read. On s == 1 the model's flag is flipped
     * and the count moved to match: a model at isPraised 0 with count 5 ends at 1 and 6, and one
     * at 1 with 6 ends at 0 and 5. Any exception leaves the model unchanged and returns false.
     */
    public static boolean praise(boolean isPraised, BlogModel blogModel){
        boolean success = false;
        try {
            JSONObject params = new JSONObject();
            params.put("blogId", blogModel.getBlogId());

            JSONObject result = HttpRequestClient.doRequest(
                isPraised ? "odata/praiseBlog?$format=json" : "odata/cancelBlogPraise?$format=json"
                , HttpRequest.HttpType.POST
                , params
                , null);

                if(isPraised) {
                    JSONObject dataResult = new JSONObject(result.getString("praiseBlog"));
                    success = dataResult.getInt("s") == 1;
                }
                else{
                    JSONObject dataResult = new JSONObject(result.getString("cancelBlogPraise"));
                    success = dataResult.getInt("s") == 1;
                }

                if(success) {
                    // The flip reads the model's current flag, not the isPraised argument, so the
                    // model must still hold the state from before the request.
                    blogModel.setIsPraised(blogModel.getIsPraised() != 1?1:0);
                    int praiseCount = blogModel.getPraiseCount();
                    praiseCount += blogModel.getIsPraised() == 1 ? 1 : -1;
                    blogModel.setPraiseCount(praiseCount);
                }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 发布评论
     * @param accountModel
     * @param srcBlogModel
     * @param blogCommentModel
     */

    public static void comment(BlogAccountModel accountModel,BlogModel srcBlogModel,BlogCommentModel blogCommentModel,String replyId,final Method.Action1<String> action){
        // Posts a comment and reports through action: the new comment's blogId on success, and
        // null on a server failure or any exception. The request is blocking, so action runs on
        // the calling thread. When accountModel is null, the stored account chosen by
        // getCurrAccount is used; if none is stored, the resulting exception lands in the catch
        // and action gets null.
        String url = "odata/publishBlogComment?$format=json";
        if(null == accountModel){
            accountModel = getCurrAccount();
        }

        try {
            JSONObject jo = new JSONObject();
            // blogId is sent only when the comment model already carries one.
            if (!TextUtils.isEmpty(blogCommentModel.getBlogId())){
                jo.put("blogId", blogCommentModel.getBlogId());
            }
            jo.put("accountType", accountModel.getAccountType());
            jo.put("accountInstanceId", accountModel.getAccountInstanceId());
            jo.put("content",blogCommentModel.getContent());
            // srcBlogId is the blog being commented on; baseBlogId is the root blog that source
            // carries.
            jo.put("srcBlogId",srcBlogModel.getBlogId());
            jo.put("baseBlogId",srcBlogModel.getBaseBlogId());

            // replyCommentBlogId is added only for a non-blank replyId.
            if(!StringUtil.isNullOrWhiteSpace(replyId))
                jo.put("replyCommentBlogId",replyId);

            // Collects mentioned account ids from the content. The first group of each
            // LINK_AT_PATTERN match is parsed as JSON and its "id" is taken; a match that does not
            // parse or has no id is logged and skipped. The array is opened on the first match
            // only, so content with no mentions sends no atAccountIds at all, while mentions of
            // ids a and b give ["a","b"].
            JSONStringer jsonStringer = null;
            Matcher m = PatternUtil.LINK_AT_PATTERN.matcher(blogCommentModel.getContent());
            while (m.find()) {
                if(jsonStringer == null)
                    jsonStringer =  new JSONStringer().array();
                try {
                    JSONObject joTemp = new JSONObject(m.group(1));
                    String accountId = joTemp.getString("id");
                    jsonStringer.value(accountId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // info and atAccountIds are sent as JSON text inside the params object, not as nested
            // objects.
            JSONObject params = new JSONObject();
            params.put("info",jo.toString());
            if(jsonStringer != null) {
                // The stringer must be closed with endArray before toString; this happens only
                // here, after every match has been added.
                jsonStringer.endArray();
                params.put("atAccountIds", jsonStringer.toString());
            }
            LogPrint.debug("params", params);



            JSONObject publishBlogCommentResult = HttpRequestClient.doRequest
                    (
                            url,
                            HttpRequest.HttpType.POST,
                            params,
                            null,
                            3,
                            null,
                            true);
            // The reply holds the publishBlogComment result, which is wrapped in a DataResult; on
            // success the payload's blogId is what action receives.
            DataResult<JSONObject> result = new DataResult<JSONObject>(publishBlogCommentResult.getString("publishBlogComment"));
            if(result.isS()) {
                if(action != null)
                    action.invoke(result.getR().getString("blogId"));
            }
            else{
                if(action != null)
                    action.invoke(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(action != null)
                action.invoke(null);
        }
    }

    /**
     * 发表工作
     * @param projModel
     * @return
     */
    public static String createProject(BlogProjectTopicModel projModel){
        // Creates a project topic and returns the new topicId on success. When the server rejects
        // the name as a duplicate, the server's message text itself is returned, so callers must
        // compare against that string to tell it apart from an id. Any other failure or exception
        // returns null.
        if(projModel == null)
            return null;

        try {
            ArrayList<String>  participant = projModel.getBlogAccount();
            String url = "/odata/createProject?$format=json";
            JSONObject param = new JSONObject();
            param.put("title", projModel.getTitle());
            param.put("topicDescription", projModel.getTopicDescription());
            JSONArray participantPar = new JSONArray();
            // Every participant is sent with accountType 0 and its id from the model's account
            // list; an empty list sends "[]".
            for(int i = 0; i < participant.size(); i++){
                JSONObject participantJson = new JSONObject();
                participantJson.put("accountType",0);
                participantJson.put("accountInstanceId",participant.get(i));
                participantPar.put(participantJson);
            }
            param.put("participant",participantPar.toString());
            JSONObject d= HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            LogPrint.debug(d.toString());
            String updateProject = d.getString("createProject");
            JSONObject objectAccount = new JSONObject(updateProject);
            LogPrint.debug(objectAccount.toString());
            int state = objectAccount.getInt("s");
            if(state == 1){
                String result = objectAccount.getString("r");
                JSONObject jsonResult = new JSONObject(result);
                return jsonResult.getString("topicId");
            }else if(objectAccount.has("m")){
                String msg = objectAccount.getString("m");
                if (msg.equals("项目名重复")){
                    return "项目名重复";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Checks whether the current user follows an account. A locally stored system account counts
     * as followed without any request. Otherwise only an isFollow value of "1" returns true; a
     * missing key, any other value or any exception gives false.
     */
    public static boolean isAttention(String accountInstanceId,int accountType){

        DAccountModel accountModel = DAccountModel.getById(accountInstanceId);
        if(accountModel != null){
            if(accountModel.isSystem())
                return true;
        }
        try {

            String url = "/odata/isFollowAccount?$format=json";
            JSONObject param = new JSONObject();
            param.put("accountType", accountType);
            param.put("accountInstanceId", accountInstanceId);
            JSONObject resultJson = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            if (resultJson != null){
                JSONObject followJson = new JSONObject(resultJson.getString("isFollowAccount"));
                try {
                    int result = Integer.valueOf(followJson.getString("isFollow"));
                    if (result == 1){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Follows an account and returns true only when the reply's s parses to 1. When throwException
     * is set and the server sends a non-empty m, that text is thrown as a RuntimeException after
     * the try block, so the catch does not swallow it. Network or parse failures leave the message
     * null and simply return false.
     */
    public static boolean attention(String accountInstanceId, int accountType, boolean throwException){
        String url = "/odata/followAccount?$format=json";
        String exceptionMsg = null;
        try {
            JSONObject param = new JSONObject();
            param.put("accountType", accountType);
            param.put("accountInstanceId", accountInstanceId);
            JSONObject resultJson = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            if (resultJson != null){
                JSONObject followJson = new JSONObject(resultJson.getString("followAccount"));
                try {
                    int result = Integer.valueOf(followJson.getString("s"));
                    if (result == 1){
                        return true;
                    }
                    else if(throwException
                            && followJson.has("m")
                            && !TextUtils.isEmpty(followJson.getString("m"))){
                        exceptionMsg = followJson.getString("m");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(throwException && !TextUtils.isEmpty(exceptionMsg)){
            throw new RuntimeException(exceptionMsg);
        }
        return false;
    }

    /**
     * Variant that never throws: every failure becomes false.
     */
    public static boolean attention(String accountInstanceId,int accountType){
        return attention(accountInstanceId, accountType, false);
    }

    /**
     * Unfollows an account with the same rules as attention: true on s == 1, and the server's m is
     * thrown only when throwException is set. The reply is read under cancelFollowAccount.
     */
    public static boolean cancelAttention(String accountInstanceId,int accountType,boolean throwException){
        String url = "/odata/cancelFollowAccount?$format=json";
        String exceptionMsg = null;
        try {

            JSONObject param = new JSONObject();
            param.put("accountType", accountType);
            param.put("accountInstanceId", accountInstanceId);
            JSONObject resultJson = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            if (resultJson != null){
                try {
                    JSONObject followJson = new JSONObject(resultJson.getString("cancelFollowAccount"));
                    int result = Integer.valueOf(followJson.getString("s"));
                    if (result == 1){
                        return true;
                    }
                    else if(throwException
                        && followJson.has("m")
                        && !TextUtils.isEmpty(followJson.getString("m"))){
                        exceptionMsg = followJson.getString("m");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(throwException && !TextUtils.isEmpty(exceptionMsg)){
            throw new RuntimeException(exceptionMsg);
        }
        return false;
    }

    /**
     * Variant that never throws: every failure becomes false.
     */
    public static boolean cancelAttention(String accountInstanceId,int accountType){
        return cancelAttention(accountInstanceId, accountType, false);
    }

    /**
     * Lists the accounts that accountInstanceId follows. The subscriber writes into an OObject
     * holder, and the holder is read as soon as subscribe returns, so a list comes back only when
     * the service emits on the calling thread. The reply holds JSON text under
     * getAttentionAccounts, which Gson parses again into a DataResult of accounts.
     */
    public static List<BlogAccountModel> getAttentionAccount(String accountInstanceId, int accountType, int followAccountType){
        final OObject<List<BlogAccountModel>> result = new OObject<>();
        BlogService.Instance.getAttentionAccounts(accountInstanceId).subscribe(new Action1<DataResultWithD2<JsonObject>>() {
            @Override
            public void call(DataResultWithD2<JsonObject> jsonObjectDataResultWithD2) {
                String jsonString = jsonObjectDataResultWithD2.getD().get("getAttentionAccounts").getAsString();
                DataResult<List<BlogAccountModel>> d = GsonFactory.getGson().fromJson(jsonString, new TypeToken<DataResult<List<BlogAccountModel>>>(){}.getType());
                result.set(d.getR());
            }
        }, new EmptyThrowableAction());
        return result.get();
    }

    /**
     * 获取动态帐号
     * @param accountName
     * @param accountInstanceId
     * @param accountType
     * @param accountNameLike
     * @return
     */
    public static BlogAccountModel getBlogAccountModel(String accountName, String accountInstanceId, Integer accountType, String accountNameLike){
        // An instance id takes precedence: when one is given, the account name is dropped from the
        // query.
        if(!TextUtils.isEmpty(accountInstanceId))
            accountName = null;

        // A type of -1 means no type filter and is sent as null.
        if(accountType != null && accountType == -1)
            accountType = null;

        // Uses the same holder pattern as getAttentionAccount: the account is returned only if the
        // service emits before subscribe returns.
        final OObject<BlogAccountModel> result = new OObject<>();

        BlogService.Instance.getUnitAccount(accountInstanceId, accountName, accountType, accountNameLike)
                .subscribe(new Action1<DataResult<BlogAccountModel>>() {
            @Override
            public void call(DataResult<BlogAccountModel> model) {
                result.set(model.getR());
            }
        }, new EmptyThrowableAction());
        return result.get();
    }

    /**
     * Parses a server list whose accounts sit under "results". An item that resolveBlogAccountJson
     * cannot read is added as a null entry. On a JSON error the items parsed so far are returned,
     * so unreadable input gives an empty list.
     */
    public static List<BlogAccountModel> getBlogAccountData(String jsonStr){
        List<BlogAccountModel> data = new ArrayList<>();
        try {
            JSONObject resultJson = new JSONObject(jsonStr);
            if (resultJson != null){
                JSONArray array =resultJson.getJSONArray("results");
                for (int i=0;i<array.length();i++) {
                    BlogAccountModel model = resolveBlogAccountJson(array.getJSONObject(i));
                    data.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取帐号的所有粉丝
     * @return
     */
    public static List<BlogAccountModel> getAllFansAccount(BlogAccountModel model){
        // Lists the fans of the given account. Fetching and parsing work as in
        // getAttentionAccount, but through getFollowAccounts, and the same holder rule decides
        // whether a list comes back.
        final OObject<List<BlogAccountModel>> result = new OObject<>();
        BlogService.Instance.getFollowAccounts(model.getAccountInstanceId()).subscribe(new Action1<DataResultWithD2<JsonObject>>() {
            @Override
            public void call(DataResultWithD2<JsonObject> jsonObjectDataResultWithD2) {
                String jsonString = jsonObjectDataResultWithD2.getD().get("getFollowAccounts").getAsString();
                DataResult<List<BlogAccountModel>> d = GsonFactory.getGson().fromJson(jsonString, new TypeToken<DataResult<List<BlogAccountModel>>>(){}.getType());
                result.set(d.getR());
            }
        }, new EmptyThrowableAction());
        return result.get();
    }

    /**
     * 获取单条blog
     * @param blogId
     * @return
     */
    public static JSONObject getBlogInfo(String blogId){
        // Fetches the forwards of a blog through the generic $query endpoint, appending blogId to
        // the URL as given. Returns the raw reply, or null on any exception.
        JSONObject jsonObject = null;
        String url = "/odata/$query?q=blog.getForwardBlogByBlogId&$inlinecount=allpages&x$verbose=1&blogId="+blogId;
        try {
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same as getBlogInfo, but queries the comment records of the blog.
     */
    public static JSONObject getBlogCommentRecord(String blogId){
        JSONObject jsonObject = null;
        String url = "/odata/$query?q=blog.getCommentBlogByBlogId&$inlinecount=allpages&x$verbose=1&blogId=" + blogId;
        try {
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * 获取自己未读评论和提醒信息数目
     */
    public static JSONObject getSelfNotReadCount(){
        // Asks for the current user's unread comment and mention counts with a POST that has no
        // parameters. Returns the raw reply, or null on any exception.
        JSONObject jsonObject = null;
        String url = "/odata/getMyNotReadMsgCount?$format=json";
        try {
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *获取@我的动态
     * @param accountId
     * @return
     */
    public static JSONObject getMentionMeBlog(String accountId){
        // Fetches up to 10 posts that mention accountId. Putting null into an org.json object
        // removes the key, so lastQueryTime is not sent and only accountId and top reach the
        // server.
        JSONObject jsonObject = null;
        String url = "/odata/getMentionMeBlogByAccountId?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("accountId",accountId);
            param.put("lastQueryTime",null);
            param.put("top",10);
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *设置@我的消息为已读
     * @return
     */
    public static JSONObject setMentionMeBlogIsRead(BlogAccountModel model){
        // Marks the account's mention messages as read, naming the account by type and instance
        // id. As above, lastQueryTime is dropped and top is 10. Returns the raw reply, or null on
        // any exception.
        JSONObject jsonObject = null;
        String url = "/odata/readMentionMeBlogByAccount?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("accountType",model.getAccountType());
            param.put("accountInstanceId",model.getAccountInstanceId());
            param.put("lastQueryTime",null);
            param.put("top",10);
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *设置@我的消息为已读
     * @return
     */
    public static boolean setMentionMeBlogRead(BlogAccountModel model){
        // Reduces setMentionMeBlogIsRead to a boolean: true only when the reply's
        // readMentionMeBlogByAccount object has s == 1.
        JSONObject jsonObject = setMentionMeBlogIsRead(model);
        if (jsonObject != null){
            try {
                JSONObject resultObj = new JSONObject(jsonObject.getString("readMentionMeBlogByAccount"));
                int result = resultObj.getInt("s");
                if (result == 1){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     *获取评论我的动态
     * @return
     */
    public static JSONObject getCommentMeBlog(BlogAccountModel model){
        // Fetches posts that commented on the given account, naming it by type and instance id. No
        // top value is sent, and lastQueryTime is dropped as above.
        JSONObject jsonObject = null;
        String url = "/odata/getCommentMeBlogByAccount?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("accountType",model.getAccountType());
            param.put("accountInstanceId",model.getAccountInstanceId());
            param.put("lastQueryTime",null);
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *设置评论我的消息为已读
     * @return
     */
    public static JSONObject setCommentMeBlogIsRead(BlogAccountModel model){
        // Marks the account's comment messages as read; the request is built like the one in
        // getCommentMeBlog.
        JSONObject jsonObject = null;
        String url = "/odata/readCommentMeBlogByAccount?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("accountType",model.getAccountType());
            param.put("accountInstanceId",model.getAccountInstanceId());
            param.put("lastQueryTime",null);
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *设置评论我的消息为已读
     * @return
     */
    public static boolean setCommentMeBlogRead(BlogAccountModel model){
        // True only when readCommentMeBlogByAccount holds an s that converts to 1; here s is read
        // as text and converted with Integer.valueOf.
        JSONObject jsonObject = setCommentMeBlogIsRead(model);
        if (jsonObject != null){
            try {
                JSONObject resultObj = new JSONObject(jsonObject.getString("readCommentMeBlogByAccount"));
                int result = Integer.valueOf(resultObj.getString("s"));
                if (result == 1){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     *删除动态评论
     * @return
     */
    public static boolean deleteCommentMeBlog(String blogId){
        // Deletes a comment through delBlog. A null reply, a missing key or any other failure ends
        // in the catch and returns false.
        JSONObject jsonObject = null;
        String url = "/odata/delBlog?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("blogId",blogId);
            // The delBlog endpoint uses these flags to choose between deleting a comment and
            // deleting a blog.
            param.put("isComment","1"); //1刪除评论  0刪除动态
            jsonObject = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            JSONObject resultObj = new JSONObject(jsonObject.getString("delBlog"));
            int result = Integer.valueOf(resultObj.getString("s"));
            if (result == 1){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up an account asynchronously. The request runs on the io scheduler, and action1 is
     * called on the main thread with the account, or with null on error. With an empty id nothing
     * is requested and action1 is never called.
     */
    public static void getBlogAccountModel(final String accountInstanceId, final boolean isSelf, final boolean isSave, final Method.Action1<BlogAccountModel> action1) {
        if (!TextUtils.isEmpty(accountInstanceId)) {
            BlogService.Instance.getUnitAccount(accountInstanceId, null, null, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DataResult<BlogAccountModel>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (action1 != null) {
                                action1.invoke(null);
                            }
                        }

                        @Override
                        public void onNext(DataResult<BlogAccountModel> model) {
                            BlogAccountModel blogAccountModel = model.getR();
                            // isSelf is set from the argument before any save, so the stored row
                            // carries it.
                            blogAccountModel.setIsSelf(isSelf ? 1 : 0);
                            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                            if (isSave) {
                                // Before the logged-in user's own account is saved, the old self
                                // row with that user id, name and type 0 is deleted, so the table
                                // keeps one such row.
                                if (isSelf && loginInfo != null) {
                                    new com.activeandroid.query.Delete().from(BlogAccountModel.class)
                                            .where("isSelf=1 and accountInstanceId=? and accountName=? and accountType=?",
                                                    loginInfo.getUserId(), loginInfo.getUserModel().getName(), 0)
                                            .execute();
                                }
                                blogAccountModel.save();
                            }
                            if (action1 != null) {
                                action1.invoke(blogAccountModel);
                            }
                        }
                    });
        }
    }

    /**
     * Blocking lookup by id alone, through the holder-based four-argument overload.
     */
    public static BlogAccountModel getBlogAccountModel(String accountId) {
        return getBlogAccountModel(null, accountId,(Integer) null, null);
    }

    /**
     * Blocking lookup by account type and id; a type of -1 is turned into no filter by the
     * overload.
     */
    public static BlogAccountModel getBlogAccountModel(int accountType,String id){
        return getBlogAccountModel(null, id, accountType, null);
    }

    /**
     * Replaces the logged-in user's stored self accounts with those under "result". All old ones
     * are deleted first, then each parsed account is saved with isSelf 1, and nothing changes when
     * no one is logged in. A JSON error midway leaves the old rows deleted and only the earlier
     * new ones saved.
     */
    public static void saveBlogAccountModelData(Context context,JSONObject object){
        try {
            JSONArray jsonArray = object.getJSONArray("result");
            if (jsonArray != null){
                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                if (loginInfo != null){
                    MicroblogOperateApi.deleteSelfMicroblogAccount(context, loginInfo.getUserId());
                    for (int i=0;i < jsonArray.length();i++) {
                        JSONObject temp = jsonArray.getJSONObject(i);
                        BlogAccountModel model = resolveBlogAccountJson(temp);
                        LogPrint.debug("model: " + model);
                        if (model != null) {
                            model.setIsSelf(1);
                            MicroblogOperateApi.saveMicroblogAccount(model);
                            LogPrint.debug("成功！");
                        }
                    }
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stores unread comment and mention counts for each account in shared preferences. The key
     * joins instance id and account type as text, so id "u7" with type "0" becomes "u70", and a
     * count of "" or "null" is stored as 0. A missing key throws a JSONException that ends the
     * loop and returns false, with earlier entries already written. The method returns true only
     * after the whole array is processed.
     */
    public static boolean saveMicroblogNotReadData(Context context,JSONObject object ){
        boolean result = false;
        SharedPrefManager spm = SharedPrefManager.getInstance(context);
        try {
            JSONArray jsonArray = object.getJSONArray("result");
            if (jsonArray != null){
                for (int i=0;i < jsonArray.length();i++) {
                    JSONObject temp = jsonArray.getJSONObject(i);
                    if (temp.getString("commentMeCount") != null && !temp.getString("commentMeCount").equals("") && !temp.getString("commentMeCount").equals("null")){
                        spm.setDynamicCommentNum(temp.getString("accountInstanceId")+temp.getString("accountType"),Integer.valueOf(temp.getString("commentMeCount")));
                    }else{
                        spm.setDynamicCommentNum(temp.getString("accountInstanceId")+temp.getString("accountType"),0);
                    }

                    if (temp.getString("mentionMeCount") != null && !temp.getString("mentionMeCount").equals("") && !temp.getString("mentionMeCount").equals("null")){
                        spm.setDynamicMentionNum(temp.getString("accountInstanceId")+temp.getString("accountType"),Integer.valueOf(temp.getString("mentionMeCount")));
                    }else{
                        spm.setDynamicMentionNum(temp.getString("accountInstanceId")+temp.getString("accountType"),0);
                    }
                }
                result = true;
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a BlogAccountModel from one JSON account. accountName, accountInstanceId and
     * accountType are required; if any is missing, the JSONException is caught and null is
     * returned. The three counts fall back to 0 when absent, empty or the text "null", while
     * isFollow is left untouched in that case. Background and image default to an empty string.
     */
    public static BlogAccountModel resolveBlogAccountJson(JSONObject jsonObject) {
        BlogAccountModel model = new BlogAccountModel();
        try {
            model.setAccountName(jsonObject.getString("accountName"));
            model.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
            // accountType arrives as text and goes through Integer.valueOf; a non-numeric value
            // throws NumberFormatException, which only the JSONException catch here would not
            // handle.
            model.setAccountType(Integer.valueOf(jsonObject.getString("accountType")));
            if (jsonObject.has("funsCount") && jsonObject.getString("funsCount") != null && !jsonObject.getString("funsCount").equals("") && !jsonObject.getString("funsCount").equals("null")){
                model.setFunsCount(Integer.valueOf(jsonObject.getString("funsCount")));
            }else{
                model.setFunsCount(0);
            }

            if (jsonObject.has("followCount") && jsonObject.getString("followCount") != null && !jsonObject.getString("followCount").equals("") && !jsonObject.getString("followCount").equals("null")){
                model.setFollowCount(Integer.valueOf(jsonObject.getString("followCount")));
            }else{
                model.setFollowCount(0);
            }

            if (jsonObject.has("blogCount") && jsonObject.getString("blogCount") != null && !jsonObject.getString("blogCount").equals("") && !jsonObject.getString("blogCount").equals("null")){
                model.setBlogCount(Integer.valueOf(jsonObject.getString("blogCount")));
            }else{
                model.setBlogCount(0);
            }

            if (jsonObject.has("isFollow")){
                if (jsonObject.getString("isFollow") != null && !jsonObject.getString("isFollow").equals("") && !jsonObject.getString("isFollow").equals("null")){
                    model.setIsFollow(jsonObject.getInt("isFollow"));
                }
            }
            model.setAccountBackground(jsonObject.has("accountBackground") ? jsonObject.getString("accountBackground") : "");
            model.setAccountImage(jsonObject.has("accountImage")?jsonObject.getString("accountImage"):"");
            return model;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Undoes JSON-style escaping: first a double backslash becomes one, then a backslash-slash
     * pair becomes a plain slash. The order matters: x\\/y becomes x\/y after the first replace
     * and x/y after the second, and a\/b becomes a/b.
     */
    public static String StrChange(String str){
        return  str.replace("\\\\","\\").replace("\\/","/");
    }

    /**
     * Builds the publish request for a forward: info carries the forward's fields as JSON text,
     * and atAccountIds the mentioned ids. baseBlogId always points at the root of the chain.
     * Forwarding a plain blog B gives base B, and forwarding a forward F of B still gives base B.
     */
    protected static JSONObject generateForwardJson(BlogAccountModel accountModel, BlogModel baseBlogModel, String content){
        JSONObject result = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            json.put("isComment", 0);
            json.put("isForward", 1);
            json.put("isPrivate",0);
            json.put("content",content);
            json.put("srcBlogId", baseBlogModel.getBlogId());
            if(baseBlogModel.getBaseBlogId() != null)
                json.put("baseBlogId", baseBlogModel.getBaseBlogId());
            else
                json.put("baseBlogId", baseBlogModel.getBlogId());

            // The account id comes from accountModel, and with a null model the key is dropped
            // because org.json removes keys put with null. accountType is copied from the
            // forwarded blog, not from accountModel.
            json.put("accountInstanceId",accountModel == null ? null : accountModel.getAccountInstanceId());
            json.put("accountType", baseBlogModel.getAccountType());
            json.put("blogFromType",0);
            JSONArray atAccountIds = new JSONArray();
            // A mention is kept only if its group parses as JSON with both id and name; otherwise
            // it is skipped. atAccountIds is rewritten after every kept id, so the last write
            // holds the full list, and with no kept mention the key is absent.
            Matcher m = PatternUtil.LINK_AT_PATTERN.matcher(content);
            while (m.find()) {
                try {
                    String json_value = m.toMatchResult().group(1);
                    JSONObject jo = new JSONObject(json_value);
                    String accountId = jo.getString("id");
                    jo.getString("name");
                    atAccountIds.put(accountId);
                    if(atAccountIds.length() > 0)
                        result.put("atAccountIds",atAccountIds.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result.put("info",json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Forwards a blog behind a non-cancelable dialog. A worker thread posts the forward, and on s
     * == 1 it shows success, gives action the raw r text, parses r into a BlogModel and saves that
     * to the ATTENTION cache. action is called on the worker thread.
     */
    public static void forward(final Context context, final BlogAccountModel accountModel, final BlogModel baseBlogModel, final String content, final Method.Action1<String> action){
        final com.quaviro.sled.view.ProgressDialog progressDialog = new com.quaviro.sled.view.ProgressDialog(context);
        progressDialog.setMessage("动态发送中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            // Records that success was already reported, so a later failure while parsing or
            // caching neither shows the failure message nor calls action with null.
            boolean invoked = false;
            @Override
            public void run() {
                try
                {
                    {
                        JSONObject param = generateForwardJson(accountModel, baseBlogModel, content);
                        JSONObject jsonObject =  HttpRequestClient.doRequest(URL_TWEET_MICROBLOG, HttpRequest.HttpType.POST, param, null);
                        LogPrint.debug("Tweet microblog param: " + param + "; result: " + jsonObject.toString());
                        JSONObject jsonResult = new JSONObject(jsonObject.getString("publishBlog"));
                        if(jsonResult.getInt("s") == 1) {
                            progressDialog.success("转发成功！", null);
                            invoked = true;

                            if(action != null)
                                action.invoke(jsonResult.getString("r"));
                            BlogModel blog = parseJsonToBlog(jsonResult.getJSONObject("r"));
                            saveBlogToCache(DisplayType.ATTENTION, blog);


                        }
                        else{
                            // A refused forward updates the dialog only when the server sends m;
                            // action is not called on this path.
                            if(jsonResult.has("m")){
                                String msg = jsonResult.getString("m");
                                progressDialog.error(msg, null);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A failure before success is shown on the UI handler, and action then gets
                    // null.
                    if(!invoked) {
                        BaseApplication.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.error("转发失败！", null);
                            }
                        });
                        if(action != null)
                            action.invoke(null);
                    }
                }
            }
        }.start();
    }

    /**
     * Picks the stored own account whose instance id equals the logged-in user id, so from [X, U]
     * with user U it returns U. With no match it returns the first stored account, and with none
     * stored it returns null.
     */
    private static BlogAccountModel getCurrAccount(){
        List<BlogAccountModel> accountModels = MicroblogOperateApi.getSelfMicroblogAccount();

        if (accountModels != null && accountModels.size() > 0){
            String userId =  ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            for (int i = 0;i < accountModels.size();i++){
                if (accountModels.get(i).getAccountInstanceId().equals(userId)){
                    return accountModels.get(i);
                }
            }
            //没有当前用户的帐号时返回第一个帐号
            return accountModels.get(0);
        }
        return null;
    }

    /**
     * Deletes a whole blog (isBlog 1, isComment 0) through an async task behind a non-cancelable
     * dialog. A reply whose delBlog s is not 1, including one that cannot be read, is routed to
     * handleFail, so a server refusal and a failed request show the same error and give action
     * false. On success, action gets true from the dialog's success callback.
     */
    public static void delete(Context context, BlogModel model, final Method.Action1<Boolean> action){
        try {
            final com.quaviro.sled.view.ProgressDialog progressDialog = new com.quaviro.sled.view.ProgressDialog(context);
            progressDialog.setMessage("正在删除...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            String url = "odata/delBlog?$format=json";
            JSONObject param = new JSONObject();
            param.put("blogId",model.getBlogId());
            param.put("isBlog", "1");
            param.put("isComment", "0");

            (new HttpRequestClient.HttpRequestClientAsyncTask(
                    url,
                    HttpRequest.HttpType.POST,
                    param){
                @Override
                public void handleSuccess(final JSONObject result) {
                    super.handleSuccess(result);
                    boolean successFlag = false;
                    try {
                        successFlag = new JSONObject(result.getString("delBlog")).getInt("s") == 1;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(successFlag){
                        progressDialog.success("删除成功！",new Method.Action() {
                            @Override
                            public void invoke() {
                                if(action != null)
                                    action.invoke(true);
                            }
                        });
                    }
                    else {
                        // Routing to handleFail reuses the failure path, so the error message and
                        // the false callback come from one place.
                        handleFail(null);
                    }
                }

                @Override
                public void handleFail(Exception ex) {
                    super.handleFail(ex);
                    progressDialog.error("删除失败！", null);
                    if(action != null)
                        action.invoke(false);
                }
            }).execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up a cached blog by id; a blank id returns null without touching the database.
     */
    public static BlogModel getBlogModelById(String blogId){
        return StringUtil.isNullOrWhiteSpace(blogId)
                ? null
                : new Select().from(BlogModel.class).where("blogId = ?", blogId).executeSingle();
    }

    /**
     * Turns one blog detail record into a BlogModel. subjectContent, resourceList and the three
     * lists arrive as JSON text and are parsed again. The cached row with the same blogId is
     * reused, so a later save updates it instead of adding a row, and a forward's base blog is
     * linked the same way. Stored resources and comments for the blog are cleared and rebuilt from
     * the reply, and the praise and forward lists are deduped by user id.
     */
    public static BlogModel parseJsonToBlog(JSONObject jsonObject) throws Exception {

        JSONObject subjectContent = new JSONObject(JsonUtil.getString(jsonObject, "subjectContent"));
        JSONObject blog = JsonUtil.getJSONObject(subjectContent, "blog");
        JSONObject baseBlog = JsonUtil.getJSONObject(subjectContent, "baseBlog");
        JSONObject resourceList = new JSONObject(JsonUtil.getString(jsonObject, "resourceList"));
        JSONArray praiseList = new JSONArray(JsonUtil.getString(jsonObject, "praiseList"));
        JSONArray forwardList = new JSONArray(JsonUtil.getString(jsonObject, "forwardList"));
        JSONArray commentList = new JSONArray(JsonUtil.getString(jsonObject, "commentList"));

        BlogModel blogModel = MicroblogBusiness.getBlogModelById(blog.getString("blogId"));
        if(blogModel == null)
            blogModel = new BlogModel();

        blogModel.loadFromJSONObject(blog);

        // Only the group private type fills privateGroup from privateTargetId; getDiskGroupId
        // returns that value for private blogs of account type 0.
        if(blogModel.getIsPrivate() == 1){//云盘目录Id
            switch (blogModel.getPrivateType()){
                case TweetInfo.PRIVATE_TYPE_GROUP:
                    blogModel.setPrivateGroup(blog.getString("privateTargetId"));
                    break;

            }
        }

        // The viewer's own flags and the project name come from the outer record, not from the
        // blog object; missing flags default to 0.
        blogModel.setIsPraised(JsonUtil.getInteger(jsonObject, "isPraised", 0));
        blogModel.setIsEssential(JsonUtil.getInteger(jsonObject, "isEssential", 0));
        blogModel.setIsFavor(JsonUtil.getInteger(jsonObject, "isFavor", 0));
        blogModel.setProjectName(JsonUtil.getString(jsonObject, "projectName"));

        // For a forward, the base blog is loaded into its cached row or a new one, and its id and
        // model are linked on the forward.
        if(baseBlog != null) {
            String baseId = baseBlog.getString("blogId");
            BlogModel baseBlogModel = MicroblogBusiness.getBlogModelById(baseId);
            if(baseBlogModel == null)
                baseBlogModel = new BlogModel();

            baseBlogModel.loadFromJSONObject(baseBlog);
            blogModel.setBaseBlogId(baseId);
            blogModel.setBaseBlogModel(baseBlogModel);
        }

        // Stored resources for this blog are cleared before the new ones are appended to the
        // model's resource list.
        BlogResourceModel.clearResource(blogModel.getBlogId());

        if(resourceList != null && resourceList.length() > 0) {
            List<BlogResourceModel> resourceModelList = blogModel.getResourceList();
            List<String> keys = new ArrayList<>();
            Iterator<String> keysIterator = resourceList.keys();
            while (keysIterator.hasNext()){
                keys.add(keysIterator.next());
            }

            // When both exist, pictures is moved to just after videos. Keys [pictures, files,
            // videos] become [files, videos] and then [files, videos, pictures].
            if(keys.contains("pictures") && keys.contains("videos")){
                keys.remove("pictures");
                int videosIndex = keys.indexOf("videos");
                keys.add(videosIndex + 1, "pictures");
            }

            for(String key : keys) {
                JSONArray resArrayWithType = JsonUtil.getJSONArray(resourceList, key);
                for(int j = 0,jlen = resArrayWithType.length();j < jlen;j++) {
                    JSONObject item = resArrayWithType.getJSONObject(j);
                    BlogResourceModel resourceModel = new BlogResourceModel();
                    resourceModel.loadFromJSONObject(item);

                    resourceModelList.add(resourceModel);
                }
            }

            blogModel.setResourceList(resourceModelList);
        }

        if(praiseList != null && praiseList.length() > 0){
            List<BlogPraiseModel> praiseModelList = new ArrayList<>();
            String praisedStr = "";
            int len = praiseList.length();
            // This builds a comma-joined id string and skips repeated users. A comma is added only
            // before each kept id after the first. For example, users A, A, B give "A,B". The
            // repeat check compares whole ids in the joined string.
            for(int index = 0; index < len; index++){
                JSONObject item = praiseList.getJSONObject(index);
                BlogPraiseModel praiseModel = new BlogPraiseModel();
                ModelHelper.fill(praiseModel, item);

                if(!("," + praisedStr + ",").contains("," + praiseModel.getUserId() + ",")) {
                    praiseModelList.add(praiseModel);
                    if(praisedStr.length() > 0) praisedStr += ",";
                    praisedStr += praiseModel.getUserId();
                }
            }

            blogModel.setPraiseList(praiseModelList);
            blogModel.setPraisedStr(praisedStr);
        }
        else{
            // With no praises, praisedStr is reset to empty.
            blogModel.setPraisedStr("");
        }

        if(forwardList != null && forwardList.length() > 0){
            List<BlogPraiseModel> forwardModelList = new ArrayList<>();
            String forwardStr = "";
            int len = forwardList.length();
            // This follows the same dedupe and comma rule as the praise list above, using
            // forwardStr.
            for(int index = 0; index < len; index++){
                JSONObject item = forwardList.getJSONObject(index);
                BlogPraiseModel forwardMoel = new BlogPraiseModel();
                ModelHelper.fill(forwardMoel, item);

                if(!("," + forwardStr + ",").contains("," + forwardMoel.getUserId() + ",")) {
                    forwardModelList.add(forwardMoel);
                    if (forwardStr.length() > 0) forwardStr += ",";
                    forwardStr += forwardMoel.getUserId();
                }
            }

            blogModel.setForwardList(forwardModelList);
            blogModel.setForwardStr(forwardStr);
        }
        else{
            // With no forwards, forwardStr is reset to empty.
            blogModel.setForwardStr("");
        }

        // Stored comments for this blog are cleared first; each new comment then reuses a cached
        // row by its own blogId when one exists.
        BlogCommentModel.clearComment(blogModel.getBlogId());
        if(commentList != null && commentList.length() > 0) {
            List<BlogCommentModel> commentModelList = new ArrayList<>();
            for(int j = 0,jlen = commentList.length();j < jlen;j++){
                JSONObject item = commentList.getJSONObject(j);
                BlogCommentModel commentModel = BlogCommentModel.getById(item.getString("blogId"));
                if(commentModel == null)
                    commentModel = new BlogCommentModel();
                ModelHelper.fill(commentModel, item);

                commentModelList.add(commentModel);
            }
            blogModel.setCommentList(commentModelList);
        }

        return blogModel;
    }

    /**
     * Loads one blog's details on a new thread. First the logged-in user's own account is fetched
     * and saved with isSelf 1, and a failure there is ignored. Then the detail reply is checked,
     * and a failed status becomes a CustomException carrying the server message. action gets the
     * parsed blog, or null on any failure, on the UI thread in both cases.
     */
    public static void loadBlogDetail(final Activity activity, final String id, final Method.Action1<BlogModel> action){
        new Thread() {
            public void run() {

                try
                {
                    BlogAccountModel blogAccountModel = getBlogAccountModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    if(blogAccountModel != null){
                        blogAccountModel.setIsSelf(1);
                        blogAccountModel.save();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                String url = "odata/getBlogDetailsByBlogId?$format=json";
                try {

                    JSONObject param = new JSONObject();
                    param.put("blogId", id);

                    JSONObject d= HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, param, null);
                    DataResult<JSONObject> dataResult = new DataResult<JSONObject>(d.getString("getBlogDetailsByBlogId"));
                    if(!dataResult.isS())
                        throw new CustomException(dataResult.getM());

                    JSONObject blogObject = dataResult.getR();
                    final BlogModel blogModel = parseJsonToBlog(blogObject);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            action.invoke(blogModel);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            action.invoke(null);
                        }
                    });
                }
            }
        }.start();
    }


    //region 缓存
    public static void saveBlogToCache(DisplayType displayType, BlogModel saveBlogModel){

        // Only ATTENTION and ALL blogs are saved; other types are ignored. tag lists the feeds
        // holding the row, joined with " , ", so a row tagged getBrowsingBlogs that is saved for
        // ATTENTION becomes "getBrowsingBlogs , getMyVisibleBlogs". The check is a substring test,
        // so a key already present is not added twice.
        if(displayType == DisplayType.ATTENTION
                || displayType == DisplayType.ALL){
            String tag = saveBlogModel.getTag();
            if(StringUtil.isNullOrWhiteSpace(tag))
                tag = displayType.dataKey;
            else{
                if(!tag.contains(displayType.dataKey))
                    tag += " , " + displayType.dataKey;
            }
            saveBlogModel.setTag(tag);
            saveBlogModel.save();
        }
    }

    /**
     * Reads the newest size cached blogs for a feed. OWN filters by author id, TOPIC by #key# in
     * the content, GROUP by group id among rows with privateType 0, and ALL returns every row. Any
     * other type matches its dataKey inside tag. For example, TOPIC with key news matches content
     * containing #news#.
     */
    public static List<BlogModel> getBlogListFromCache(DisplayType displayType, String key, int size){
        return displayType == DisplayType.OWN
                ? new Select().from(BlogModel.class).where("accountInstanceId = ?", key).orderBy("publishTime desc").limit(size).execute()
                : displayType == DisplayType.TOPIC
                ? new Select().from(BlogModel.class).where("content like ?", "%#" + key + "#%").orderBy("publishTime desc").limit(size).execute()
                : displayType == DisplayType.GROUP
                ? new Select().from(BlogModel.class).where("privateType = 0 and privateGroup = ?", key).orderBy("publishTime desc").limit(size).execute()
                : displayType == DisplayType.ALL
                ? new Select().from(BlogModel.class).orderBy("publishTime desc").limit(size).execute()
                : new Select().from(BlogModel.class).where("tag like ?", "%" + displayType.getDataKey() + "%").orderBy("publishTime desc").limit(size).execute();
    }

    /**
     * Removes one feed's key from every tagged row and deletes rows left with no tag. Tags are
     * split on commas and trimmed, matching the " , " separator that saveBlogToCache writes.
     * "getBrowsingBlogs , getMyVisibleBlogs" cleared for ATTENTION is saved back as
     * "getBrowsingBlogs". Any error stops the pass and is logged.
     */
    public static void clearBlogWithTag(final DisplayType displayType) {
        try {
            List<BlogModel> list = new Select().from(BlogModel.class).where("tag like ?", "%" + displayType.dataKey + "%").execute();
            for(BlogModel blogModel : list){
                if(blogModel.getTag().contains(displayType.dataKey)){
                    ArrayList<String> tags = new ArrayList<>();
                    for(String tag : blogModel.getTag().split(",")){
                        tags.add(tag.trim());
                    }
                    tags.remove(displayType.dataKey);
                    if(tags.size() == 0)
                        blogModel.delete();
                    else{
                        String newTag = ArrayUtil.join(tags, " , ");

                        blogModel.setTag(newTag);
                        blogModel.save();
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Trims the cache once it holds more than 200 blogs. The publishTime at offset 200 in
     * newest-first order belongs to the 201st newest row, and only rows strictly older than it are
     * deleted, so about 201 rows stay, more when several share that time. With 250 rows, rows 202
     * to 250 go unless they tie with row 201.
     */
    public static void clearOldest(){
        try {
            if(new Select().from(BlogModel.class).count() > 200) {
                Date maxPublishTime = Util.getDate(new Select("publishTime").from(BlogModel.class).orderBy("publishTime desc").limit(1).offset(200).executeScalar());
                new Delete().from(BlogModel.class).where("publishTime<?", maxPublishTime.getTime()).execute();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion


    public static boolean syncBlogAccountData(String userId){
        // Downloads the accounts the user manages and saves each with isSelf 1, without deleting
        // existing rows. The Retrofit call is executed synchronously and blocks the calling
        // thread. Returns false only when the server reports failure or an empty list; when no one
        // is logged in, nothing is fetched and true is returned.
        boolean success = true;
        if(ModuleApiManager.getAuthApi().isLogin()){

            try {
                LogPrint.error("MyTest", "sync==begin==syncBlogAccountData");
                Response<DataResult<JsonArray>> response = BlogService.Instance.getContextManagedAccount().execute();
                LogPrint.error("MyTest", "sync==end==syncBlogAccountData");
                RetrofitResponseChecker.check(response);
                DataResult<JsonArray> dataResult = response != null ? response.body() : null;
                if (dataResult != null) {
                    if (dataResult.isS()) {
                        JsonArray jsonArray = dataResult.getR();
                        if (jsonArray.size() > 0) {
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject temp = jsonArray.get(i).getAsJsonObject();
                                // Each Gson element is turned into text and parsed again with
                                // org.json, because resolveBlogAccountJson takes an org.json
                                // object.
                                BlogAccountModel blogAccountModel = resolveBlogAccountJson(new JSONObject(temp.toString()));
                                if (blogAccountModel != null) {
                                    blogAccountModel.setIsSelf(1);
                                    MicroblogOperateApi.saveMicroblogAccount(blogAccountModel);
                                }
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Shows the long-press menu for a blog. Copy appears only for non-empty content, and favorite
     * or unfavorite follows the current flag. The essence options appear only when the logged-in
     * blog account is a blog manager, chosen by the current essence flag. The click handler
     * matches on the same label strings added to opList, so a label changed in one place must
     * change in both.
     */
    public static void showBlogLongClickOperations(final BlogItemView blogItemView, final BlogModel blogModel)  {
        if(blogModel != null){
            BlogAccountModel blogAccountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
            CommonPopupWindow commonPopupWindow = new CommonPopupWindow(blogItemView.getContext());
            final ArrayList<String> opList = new ArrayList<>();
            if(!TextUtils.isEmpty(blogModel.getContent())) opList.add("复制动态");
            if(blogModel.getIsFavor()) opList.add("取消收藏");
            else opList.add("收藏动态");
            if(blogModel.getIsEssential() == 1 && blogAccountModel != null && blogAccountModel.getIsBlogManager()) opList.add("取消精华");
            else if(blogModel.getIsEssential() == 0 && blogAccountModel != null && blogAccountModel.getIsBlogManager()) opList.add("设为精华");
            commonPopupWindow.showPopupWindow(blogItemView, null, opList.toArray(new String[opList.size()]), new CommonPopupWindow.PopupWindowItemClickListener() {
                @Override
                public void itemClick(int index) {
                    String opName = opList.get(index);
                    if("复制动态".equals(opName)){
                        ClipboardManagerUtil.saveToClipboardCore(blogItemView.getContext(), blogModel.getContent());
                    }
                    else if("取消收藏".equals(opName)){
                        setBlogFavor(false, blogModel, true, blogItemView);
                    }
                    else if("收藏动态".equals(opName)){
                        setBlogFavor(true, blogModel, true, blogItemView);
                    }
                    else if("取消精华".equals(opName)){
                        setBlogEssential(false, blogModel, true, blogItemView);
                    }
                    else if("设为精华".equals(opName)) {
                        setBlogEssential(true, blogModel, true, blogItemView);
                    }
                }
            });
        }
    }

    /**
     * Sets or clears the essence mark. The service call runs on io, the reply map is turned into a
     * JSONObject, and results arrive on the main thread. The reply's d object holds either
     * setEssential or cancelEssential. The success branch also requires the dialog, so with
     * showProgressDialog false or a null view a successful reply neither updates nor saves the
     * model.
     */
    public static void setBlogEssential(final boolean isEssential, final BlogModel blogModel, boolean showProgressDialog, final BlogItemView blogItemView){
        Observable<LinkedTreeMap<String, Object>> observable = null;
        if(isEssential) observable = (Observable) BlogService.Instance.setBlogEssential(blogModel.getBlogId(), "json");
        else  observable = (Observable) BlogService.Instance.cancelBlogEssential(blogModel.getBlogId(), "json");

        // A one-element array lets the anonymous observer reach the dialog, which is assigned only
        // when shown.
        final ProgressDialog[] mProgressDialog = {null};

        if(showProgressDialog && blogItemView != null) {
            ProgressDialog progressDialog = new ProgressDialog(blogItemView.getContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage((isEssential ? "正在设为精华动态" : "正在取消精华动态") +",请稍候...");
            progressDialog.show();
            mProgressDialog[0] = progressDialog;
        }


        // A map that org.json cannot wrap becomes null, which onNext reports as a failure.
        observable.map(new Func1<LinkedTreeMap<String, Object>, JSONObject>() {
            @Override
            public JSONObject call(LinkedTreeMap<String, Object> o) {
                JSONObject tempO = null;
                try {
                    tempO = new JSONObject(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return tempO;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A TimeoutException shows a timeout message; other errors are formatted by
                // CustomException with a fallback text.
                if(e instanceof TimeoutException && mProgressDialog[0] != null){
                    mProgressDialog[0].error("网络超时",null);
                }
                else if(mProgressDialog[0] != null){
                    String errorMsg = CustomException.formatMessage(e, isEssential ? "设置失败" : "取消失败");
                    mProgressDialog[0].error(errorMsg, null);
                }
            }

            @Override
            public void onNext(JSONObject o) {
                LogPrint.debug("setBlogEssential", "o:" + o);
                if(o == null && mProgressDialog[0] != null){
                    mProgressDialog[0].error(isEssential ? "设置失败" : "取消失败",null);
                }
                else{
                    JSONObject dObj = JsonUtil.getJSONObject(o, "d");
                    if(dObj == null && mProgressDialog[0] != null){
                        mProgressDialog[0].error(isEssential ? "设置失败" : "取消失败",null);
                    }
                    else{
                        JSONObject resultObj = JsonUtil.getJSONObject(dObj, "setEssential");
                        if(resultObj == null) resultObj = JsonUtil.getJSONObject(dObj, "cancelEssential");

                        // Only statuses 1 and 0 act below; any other status leaves the dialog as
                        // it is.
                        int responseStatus = JsonUtil.getInteger(resultObj, "s");
                        String responseMsg = JsonUtil.getString(resultObj, "m");

                        // On success the server's message, when present, replaces the default
                        // text. The model is then updated and saved, and the item view's essence
                        // badge is switched to match.
                        if (responseStatus == 1 && mProgressDialog[0] != null) {
                            mProgressDialog[0].success(TextUtils.isEmpty(responseMsg) ?  (isEssential ? "设置成功" : "取消成功") : responseMsg, null);
                            blogModel.setIsEssential(isEssential ? 1 : 0);
                            blogModel.save();
                            blogItemView.setEssentialImageVisibility(isEssential);
                        }
                        else if(responseStatus == 0 && mProgressDialog[0] != null){
                            mProgressDialog[0].error(TextUtils.isEmpty(responseMsg) ? (isEssential ? "设置失败" : "取消失败") : responseMsg, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets or clears the favorite flag with the same flow as setBlogEssential, reading favorBlog
     * or cancelFavorBlog from d. On success the flag is saved and the item's listener is told
     * through onFavorBlog. As there, success needs a shown dialog.
     */
    public static void setBlogFavor(final boolean isFavor, final BlogModel blogModel, boolean showProgressDialog, final BlogItemView blogItemView){
        Observable<LinkedTreeMap<String, Object>> observable = null;
        if(isFavor) observable = (Observable) BlogService.Instance.favorBlog(blogModel.getBlogId(), "json");
        else  observable = (Observable) BlogService.Instance.cancelFavorBlog(blogModel.getBlogId(), "json");

        final ProgressDialog[] mProgressDialog = {null};

        if(showProgressDialog && blogItemView != null) {
            ProgressDialog progressDialog = new ProgressDialog(blogItemView.getContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage((isFavor ? "正在收藏动态" : "正在取消收藏") +",请稍候...");
            progressDialog.show();
            mProgressDialog[0] = progressDialog;
        }


        observable.map(new Func1<LinkedTreeMap<String, Object>, JSONObject>() {
            @Override
            public JSONObject call(LinkedTreeMap<String, Object> o) {
                JSONObject tempO = null;
                try {
                    tempO = new JSONObject(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return tempO;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if(e instanceof TimeoutException && mProgressDialog[0] != null){
                    mProgressDialog[0].error("网络超时",null);
                }
                else if(mProgressDialog[0] != null){
                    String errorMsg = CustomException.formatMessage(e, isFavor ? "收藏失败" : "取消失败");
                    mProgressDialog[0].error(errorMsg, null);
                }
            }

            @Override
            public void onNext(JSONObject o) {
                LogPrint.debug("setBlogFavor", "o:" + o);
                if(o == null && mProgressDialog[0] != null){
                    mProgressDialog[0].error(isFavor ? "收藏失败" : "取消失败",null);
                }
                else{
                    JSONObject dObj = JsonUtil.getJSONObject(o, "d");
                    if(dObj == null && mProgressDialog[0] != null){
                        mProgressDialog[0].error(isFavor ? "收藏失败" : "取消失败",null);
                    }
                    else{
                        JSONObject resultObj = JsonUtil.getJSONObject(dObj, "favorBlog");
                        if(resultObj == null) resultObj = JsonUtil.getJSONObject(dObj, "cancelFavorBlog");

                        int responseStatus = JsonUtil.getInteger(resultObj, "s");
                        String responseMsg = JsonUtil.getString(resultObj, "m");

                        if (responseStatus == 1 && mProgressDialog[0] != null) {
                            mProgressDialog[0].success(TextUtils.isEmpty(responseMsg) ?  (isFavor ? "收藏成功" : "取消成功") : responseMsg, null);
                            blogModel.setIsFavor(isFavor ? 1 : 0);
                            blogModel.save();
                            blogItemView.getOnBlogItemListener().onFavorBlog();

                        }
                        else if(responseStatus == 0 && mProgressDialog[0] != null){
                            mProgressDialog[0].error(TextUtils.isEmpty(responseMsg) ? (isFavor ? "收藏失败" : "取消失败") : responseMsg, null);
                        }
                    }
                }
            }
        });
    }


    /**
     * A feed kind. name is the lookup id, text the tab title, url the list endpoint, dataKey the
     * cache tag that matches the endpoint's method name, and httpType the request method. The nine
     * built-in kinds all use GET.
     */
    public static class DisplayType{
        public static DisplayType ALL = new DisplayType("ALL", "全部", "odata/getBrowsingBlogs?$format=json", "getBrowsingBlogs", HttpRequest.HttpType.GET);
        public static DisplayType ATTENTION = new DisplayType("ATTENTION", "关注", "odata/getMyVisibleBlogs?$format=json", "getMyVisibleBlogs", HttpRequest.HttpType.GET);
        public static DisplayType ESSENCE = new DisplayType("ESSENCE", "精华", "odata/getEssentialBlogs?$format=json", "getEssentialBlogs", HttpRequest.HttpType.GET);
        public static DisplayType SOCIAL = new DisplayType("SOCIAL", "分享", "odata/getSocialBlogs?$format=json", "getSocialBlogs", HttpRequest.HttpType.GET);
        public static DisplayType PROJECT = new DisplayType("PROJECT", "工作", "odata/getProjectBlogs?$format=json", "getProjectBlogs", HttpRequest.HttpType.GET);

        public static DisplayType OWN = new DisplayType("OWN", "个人动态", "odata/getTaProfileBlogs?$format=json", "getTaProfileBlogs", HttpRequest.HttpType.GET);
        public static DisplayType GROUP = new DisplayType("GROUP", "群组动态", "odata/getGroupInternalBlogs?$format=json", "getGroupInternalBlogs", HttpRequest.HttpType.GET);
        public static DisplayType TOPIC = new DisplayType("TOPIC", "话题", "odata/getTopicBlogs?$format=json", "getTopicBlogs", HttpRequest.HttpType.GET);

        public static DisplayType FAVOR = new DisplayType("FAVOR", "收藏", "odata/getFavorBlog?$format=json", "getFavorBlog", HttpRequest.HttpType.GET);

        protected String text;
        protected String name;
        protected String url;
        protected String dataKey;
        protected HttpRequest.HttpType httpType;
        /**
         * Filled by the static block below, which runs after the constants above because static
         * initializers run in textual order; getTypeByKey and getTypeByName search only this list.
         */
        protected static ArrayList<DisplayType> displayTypes = new ArrayList<>();
        static {
            displayTypes.add(ALL);
            displayTypes.add(ATTENTION);
            displayTypes.add(ESSENCE);
            displayTypes.add(SOCIAL);
            displayTypes.add(PROJECT);
            displayTypes.add(OWN);
            displayTypes.add(GROUP);
            displayTypes.add(TOPIC);
            displayTypes.add(FAVOR);
        }

        /**
         * Public constructor for other feed kinds. These default to POST and are not added to
         * displayTypes, so the lookups below never return them.
         */
        public DisplayType(String name, String text, String url, String dataKey){
            this.text = text;
            this.name = name;
            this.url = url;
            this.dataKey = dataKey;
            this.httpType = HttpRequest.HttpType.POST;
        }

        DisplayType(String name, String text, String url, String dataKey, HttpRequest.HttpType httpType){
            this.name = name;
            this.text = text;
            this.url = url;
            this.dataKey = dataKey;
            this.httpType = httpType;
        }

        public String getTitle(){
            return text;
        }
        public HttpRequest.HttpType getHttpType(){
            return httpType;
        }
        public String getUrl(){
            return url;
        }
        public String getName(){
            return  name;
        }
        public String getDataKey(){
            return  dataKey;
        }

        /**
         * Returns the first built-in kind whose dataKey equals the argument, or null for an empty
         * or unknown key; for example, getMyVisibleBlogs gives ATTENTION.
         */
        public static DisplayType getTypeByKey(String dataKey){
            if(TextUtils.isEmpty(dataKey)) return  null;

            for(DisplayType displayType : displayTypes){
                String tempDataKey = displayType.getDataKey();
                if(dataKey.equals(tempDataKey)){
                    return displayType;
                }
            }

            return null;
        }

        /**
         * Same search, but by name: "TOPIC" gives TOPIC, and the comparison is case-sensitive.
         */
        public static DisplayType getTypeByName(String name){
            if(TextUtils.isEmpty(name)) return  null;

            for(DisplayType displayType : displayTypes){
                String tempName = displayType.getName();
                if(name.equals(tempName)){
                    return displayType;
                }
            }

            return null;
        }
    }
}
