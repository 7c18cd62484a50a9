/*
 * Bridges a Cordova web page to the host app's native contact, messaging, discovery and image
 * features. execute saves the call's CallbackContext in a field and uses reflection to invoke the
 * protected method named after the action, passing the JSON arguments. Each handler answers
 * through that context, either directly or later from a pool thread, a listener, a broadcast or an
 * activity result. Contact selectors reply through onActivityResult, which uses the context saved
 * by the most recent execute. Instant messages from sendImMsg wait in a map until a send-result
 * broadcast carries their id, and exceptions thrown by handlers become error strings built by
 * wrapException.
 */
package bingo.touch.link;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.FileBrowseFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkPlugin extends CordovaPlugin {
    /**
     * Request codes passed when the selectors are launched; onActivityResult compares against them
     * to tell a single-selection result (0) from a multi-selection result (1).
     */
    public static final int RC_CONTACT_SINGLE_SELECTOR = 0;
    public static final int RC_CONTACT_MULIT_SELECTOR = 1;

    protected Semaphore lock = new Semaphore(0);
    /**
     * Context of the latest execute call; onActivityResult answers through it, so an action
     * started while a selector is still open takes over the selector's eventual reply.
     */
    protected CallbackContext callbackContext;
    /**
     * Pending sendImMsg callbacks keyed by the outgoing message; created in initialize and touched
     * under the receiver's monitor, which both the synchronized onReceive and sendImMsg's
     * synchronized block use.
     */
    protected HashMap<MessageModel, CallbackContext> imMsgCallbackContextMap;

    protected BroadcastReceiver imSendRepReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // the push client (LinkMessageClient.sendedResult) reports the sent message itself
            BaseMessageModel sent = intent.getParcelableExtra("msg_model");
            // A parcelled message model carries both id and status; without it the id comes from
            // the "data" string and the status from "sendResult", which defaults to 2 when absent.
            String msgId = sent != null ? sent.getMsgId() : intent.getStringExtra("data");
            int result = sent != null ? sent.getSendStatus() : intent.getIntExtra("sendResult", 2);
            try {
                MessageModel find = null;
                // Entries are matched by comparing msgId with each key's id, not by hashing the
                // model, so only the id has to agree.
                for(Map.Entry<MessageModel, CallbackContext> entry : imMsgCallbackContextMap.entrySet()) {
                    MessageModel msgModel = entry.getKey();
                    if(msgModel.getMsgId().equals(msgId)) {
                        CallbackContext callbackContext = entry.getValue();
                        find = msgModel;
                        // Only status 3 counts as sent; any other value answers with an error, so
                        // the default 2 yields "errorCode:2".
                        if (result == 3) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("errorCode:" + result);
                        }
                        break;
                    }
                }
                // Removal waits until the loop has broken out, so the map is not changed while its
                // entry set is being iterated, which would throw ConcurrentModificationException.
                if(find != null)
                    imMsgCallbackContextMap.remove(find);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Created before the receiver is registered so an early broadcast never meets a null map.
        imMsgCallbackContextMap = new HashMap<MessageModel, CallbackContext>();
        IntentFilter filter = new IntentFilter(CommonStatic.ACTION_MESSAGE_SEND_RESULT);
        // Registered both on the local broadcast channel and as a normal receiver, so a send
        // result posted on either route reaches onReceive; onDestroy unregisters both.
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(imSendRepReceiver, filter);
        CMBaseApplication.Instance.registerReceiver(imSendRepReceiver, filter);
    }

    @Override
    public void onDestroy() {
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(imSendRepReceiver);
        CMBaseApplication.Instance.unregisterReceiver(imSendRepReceiver);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Saved for onActivityResult, which receives no context of its own.
        this.callbackContext = callbackContext;
        Activity activity = cordova.getActivity();

        // Dispatch the action to the method of the same name via reflection
        try {
            // Looks up a method named after the action taking (JSONArray, CallbackContext); action
            // "getUserInfo" runs getUserInfo(args, callbackContext) on this plugin.
            Reflector.tryGet(this, action + "({0},{1})", new Object[]{args, callbackContext}, new Class<?>[] {JSONArray.class, CallbackContext.class});
        } catch (InvocationTargetException e){
            e.printStackTrace();
            callbackContext.error(wrapException(e.getTargetException()));
            Toast.makeText(activity, e.getTargetException().getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(wrapException(e));
        }
        // Returning true on every path means Cordova never treats an action as unknown; every
        // failure reaches the page through the callback instead.
        return true;
    }

    protected void updateTabBadge(JSONArray args, CallbackContext callbackContext) throws Exception {
        Activity activity = cordova.getActivity();
        String message = args.getString(0);
        // The badge API's boolean decides between success and the "更新失败" error.
        if(ModuleApiManager.getBingoTouchApi().updateTabBadge(activity, message)){
            callbackContext.success();
        }else{
            callbackContext.error("更新失败");
        }
    }

    protected void getThemeColor(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject result = new JSONObject();
        // Integer.toHexString keeps the alpha byte and drops leading zeros, so a colour value
        // 0xFF336699 is sent as "#ff336699".
        result.put("background_color", "#" + Integer.toHexString(ATCompileUtil.ATColor.COMMON_BG));
        callbackContext.success(result);
    }

    protected void isTabApp(JSONArray args, CallbackContext callbackContext) throws Exception {
        boolean isTabApp = cordova.getActivity() instanceof TabActivity;

        // Sent as the strings "true" or "false", not as a JSON boolean.
        callbackContext.success(isTabApp ? "true" : "false");
    }

    protected void launchLinkService(JSONArray args, CallbackContext callbackContext) throws Exception  {
        String actionParamsString = args.getString(0);
        Map<String, String> defaultParams = null;
        // A second argument becomes the "title" default; with a single argument null is passed as
        // the default map.
        if(args.length() > 1) {
            String title = args.getString(1);
            defaultParams = new HashMap<String, String>();
            defaultParams.put("title", title);
        }
        ModuleApiManager.getDiscoveryApi().invoke(cordova.getActivity(), actionParamsString, defaultParams);
    }

    protected void getUserIdWithLoginId(JSONArray args, CallbackContext callbackContext) throws Exception {
        String loginId = args.getString(0);
        // querySingle returns one matching row, or null when no user has that loginId.
        DUserModel userModel = new Select().from(DUserModel.class).where(
                DUserModel_Table.loginId.eq(loginId)
        ).querySingle();
        // Thrown rather than sent with error() so execute reports it and shows the toast.
        if (userModel == null) {
            throw new Exception("该用户不存在");
        }
        callbackContext.success(userModel.getUserId());
    }

    protected void getLoginInfo(JSONArray args, CallbackContext callbackContext) throws Exception{
        LoginInfo info = ModuleApiManager.getAuthApi().getLoginInfo();
        if(info == null){
            throw  new Exception("该用户不存在");
        }
        JSONObject resultObject = getUserJsoninfo(info.getUserModel());
        // The loginId from the login info overwrites the one getUserJsoninfo copied from the user
        // model.
        resultObject.put("loginId", ModuleApiManager.getAuthApi().getLoginInfo().getLoginId());
        callbackContext.success(resultObject);
    }

    protected void getUserInfo(JSONArray args, CallbackContext callbackContext) throws Exception {
        String userId = args.getString(0);
        // Answers with the same user JSON shape as the other user lookups.
        DUserModel userModel = DUserModel.getUserById(userId);
        if(userModel == null){
            throw  new Exception("该用户不存在");
        }
        callbackContext.success(getUserJsoninfo(userModel));
    }

    protected void getUserInfoByCellphoneOrEmail(JSONArray args, CallbackContext callbackContext) throws Exception {
        String keyword = args.getString(0);
        // Mobile is tried first, so a keyword that is one user's mobile and another's email
        // returns the mobile match.
        DUserModel userModel = DUserModel.getByMobile(keyword);
        if (userModel == null) {
            userModel = DUserModel.getByEMail(keyword);
            if (userModel == null) {
                // Answered with error() directly, so unlike the thrown not-found cases no toast
                // appears.
                callbackContext.error("该用户不存在");
                return;
            }
        }
        callbackContext.success(getUserJsoninfo(userModel));
    }

    /**
     * Builds the JSON shape shared by every user-returning action; loginId and db_loginId hold the
     * same value, and the current tgtToken from shared preferences is attached to each user.
     */
    protected JSONObject getUserJsoninfo(DUserModel userModel) throws Exception {
        JSONObject msgJson = new JSONObject();
        String pictureUrl = HttpRequestClient.getFileUrl(userModel.getAvatar());
        msgJson.put("loginId", userModel.getLoginId());
        msgJson.put("db_loginId", userModel.getLoginId());
        msgJson.put("userId", userModel.getUserId());
        msgJson.put("userName", userModel.getName());
        msgJson.put("telephone", userModel.getMobile());
        msgJson.put("sCode", userModel.getECode());
        msgJson.put("orgId", userModel.getOrgId());
        msgJson.put("orgName", userModel.getOrgName());
        msgJson.put("email", userModel.getEmail());
        msgJson.put("tgtToken", SharedPrefManager.getInstance(this.cordova.getActivity()).getTgtToken());
        msgJson.put("picture", HttpRequestClient.getFileUrl(userModel.getAvatar()));

        // picture_local is the cached avatar file path only when the avatar URL is non-empty and
        // the unlimited disk cache already holds that file; otherwise the key is present with JSON
        // null.
        if(TextUtils.isEmpty(pictureUrl)) {
            msgJson.put("picture_local", JSONObject.NULL);
        } else {
            File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(pictureUrl);
            if(file != null && file.exists()) {
                msgJson.put("picture_local", file.getPath());
            } else {
                msgJson.put("picture_local", JSONObject.NULL);
            }
        }
        return msgJson;
    }

    protected void execSyncService(final JSONArray args, final CallbackContext callbackContext) throws Exception{
        // Read before the work is queued so a non-integer argument fails synchronously inside
        // execute's error handling.
        final int syncType = args.getInt(0);
        // The sync runs on Cordova's thread pool, off the WebView thread, and replies from that
        // thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean sync = false;
                switch (syncType){
                    case 0: // userdata
                        sync = ModuleApiManager.getContactApi().syncUserData();
                        break;
                    case 1: // groupdata
                        sync = ModuleApiManager.getContactApi().syncGroupData();
                        break;
                    case 2: // organizationdata
                        sync = ModuleApiManager.getContactApi().syncOrganizationData();
                        break;
                    case 3: // accountdata
                        // Account sync first broadcasts a request to run the timer task, then
                        // syncs account data.
                        CMBaseApplication.Instance.sendLocalBroadcast(new Intent(
                                CommonStatic.ACTION_INVOKE_TIMER_TASK));
                        sync = ModuleApiManager.getContactApi().syncAccountData();
                        break;
                    case 4: // friend Companys
                        sync = ModuleApiManager.getContactApi().syncFriendCompanyData();
                        break;
                    case 5 :// favoritedServices
                        sync = ModuleApiManager.getDiscoveryApi().syncFavoritedService();
                        break;
                }
                // Reached for every syncType; an unlisted value leaves sync false, so the page
                // receives "false".
                LogPrint.debug(sync);
                callbackContext.success("" + sync);
            }
        });
    }

    protected void getDeptInfoByOrgId(JSONArray args, CallbackContext callbackContext) throws Exception {
        String orgId = args.getString(0);
        DOrganizationModel organizationModel = DOrganizationModel.getById(orgId);
        // The organization is rendered in the same JSON shape used for OrgList in
        // getChildListByOrgId.
        callbackContext.success(getOrgJson(organizationModel));
    }

    protected void getChildListByOrgId(JSONArray args, CallbackContext callbackContext) throws Exception{
        String orgId = args.getString(0);
        // pageSize -1, the default, disables paging; pageNum 2 with pageSize 20 reads rows 40 to
        // 59.
        int pageNum = args.optInt(1, 0);
        int pageSize = args.optInt(2, -1);
        // Users sort by orderNo, then name, both ascending.
        Where<DUserModel> query = new Select().from(DUserModel.class).where(
                DUserModel_Table.orgId.eq(orgId)
        ).orderBy(DUserModel_Table.orderNo, true).orderBy(DUserModel_Table.name, true);
        if(pageSize > -1) {
            query = query.offset(pageNum * pageSize).limit(pageSize);
        }
        List<DUserModel> userlist = query.queryList();
        JSONArray jsonArray = new JSONArray();
        for (DUserModel user:userlist){
            jsonArray.put(getUserJsoninfo(user));
        }

        // Child organizations are always returned in full; paging applies only to UserList.
        List<DOrganizationModel> organizationlist = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
        JSONArray jsonOrgArray = new JSONArray();
        for (DOrganizationModel organizationModel : organizationlist){
            jsonOrgArray.put(getOrgJson(organizationModel));
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("UserList", jsonArray);
        resultJson.put("OrgList", jsonOrgArray);

        callbackContext.success(resultJson);
    }

    protected void getUserListByOrgId(JSONArray args, CallbackContext callbackContext) throws Exception {
        String orgId = args.getString(0);
        // isChildInclude adds users of every descendant organization, collected depth first by
        // getUserModelList.
        boolean isChildInclude = args.optBoolean(1, false);
        int pageNum = args.optInt(2, 0);
        int pageSize = args.optInt(3, -1);

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (DUserModel userModel:getUserModelList(orgId, isChildInclude, pageNum, pageSize)){
            jsonArray.put(getUserJsoninfo(userModel));
        }
        // Only UserList is returned here; organizations are not listed.
        jsonObject.put("UserList",jsonArray);

        callbackContext.success(jsonObject);
    }

    /**
     * Collects the users of orgId ordered by orderNo, namePinYin and name, followed, when
     * isChildInclude is set, by each child's subtree in turn; limit -1 means unlimited and pageNum
     * counts pages of limit rows.
     */
    protected List<DUserModel> getUserModelList(String orgId, boolean isChildInclude, int pageNum, int limit){
        // A later page of a whole subtree cannot be reached with per-organization offsets, so the
        // first (pageNum + 1) * limit users are gathered from page 0 and the last page is cut out:
        // pageNum 2 and limit 10 fetch 30 and return items 20 to 29; a tree of 15 users gives an
        // empty list.
        if(isChildInclude && pageNum > 0 && limit > -1) {
            // The recursive call uses pageNum 0, so it never re-enters this branch.
            List<DUserModel> firstPages = getUserModelList(orgId, true, 0, (pageNum + 1) * limit);
            int from = Math.min(pageNum * limit, firstPages.size());
            return new ArrayList<DUserModel>(firstPages.subList(from, firstPages.size()));
        }
        Where<DUserModel> query =  new Select().from(DUserModel.class).where(
                DUserModel_Table.orgId.eq(orgId)
        ).orderBy(DUserModel_Table.orderNo, true).orderBy(DUserModel_Table.namePinYin, true).orderBy(DUserModel_Table.name, true);
        // Only this organization's own rows are offset and limited here; descendants are counted
        // against the remaining limit below.
        if(limit > -1) {
            query = query.offset(pageNum * limit).limit(limit);
        }
        List<DUserModel> datalist = query.queryList();

        List<DOrganizationModel> childList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
        for (DOrganizationModel child : childList) {
            // Children are visited only while room remains, and each gets the remaining limit:
            // limit 10 with 4 own users asks the first child for 6. With limit -1 the passed value
            // stays negative, so descendants stay unlimited; without isChildInclude nothing is
            // added.
            if(isChildInclude && (limit < 0 || datalist.size() < limit))
                datalist.addAll(getUserModelList(child.getOrgId(), isChildInclude, pageNum, limit - datalist.size()));
        }
        return datalist;
    }

    protected JSONObject getOrgJson(DOrganizationModel organizationModel) throws Exception {
        JSONObject orgMsg = new JSONObject();
        orgMsg.put("orgId", organizationModel.getOrgId());
        orgMsg.put("orgName", organizationModel.getName());
        orgMsg.put("fullName", organizationModel.getFullName());
        orgMsg.put("parentId", organizationModel.getParentId());
        orgMsg.put("description",organizationModel.getNotes());
        // The three counts come from the model's own count methods, not from the lists built by
        // the callers.
        orgMsg.put("memberCount",organizationModel.getChildOrgAndUserCount());
        orgMsg.put("childUserCount",organizationModel.getChildUserCount());
        orgMsg.put("childOrgCount",organizationModel.getChildOrgCount());
        orgMsg.put("telephone", organizationModel.getTelephone());
        orgMsg.put("email", organizationModel.getEmail());
        return orgMsg;
    }

    protected void getToken(JSONArray args, CallbackContext callbackContext) throws Exception{
        // The cookie store is the one used by the shared HTTP layer; the first cookie named
        // JSESSIONID, compared case-insensitively, is the one reported.
        CookieStore cooiesStore = HttpRequest.getCookieStore();

        for (Cookie cookie:cooiesStore.getCookies()){
            if(cookie.getName().equalsIgnoreCase("JSESSIONID")) {
                JSONObject info = new JSONObject();
                // The stored access token travels with the session cookie details.
                info.put("accessToken", SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
                info.put("name", cookie.getName());
                info.put("value", cookie.getValue());
                info.put("comment", cookie.getComment());
                info.put("commentUrl", cookie.getCommentURL());
                info.put("domain", cookie.getDomain());
                info.put("path", cookie.getPath());
                // expiryTime is in epoch milliseconds and is omitted for a cookie without an
                // expiry date.
                if(cookie.getExpiryDate() != null)
                    info.put("expiryTime", cookie.getExpiryDate().getTime());
                callbackContext.success(info);
                return;
            }
        }
        // Reached only when no JSESSIONID cookie exists.
        callbackContext.error("会话不存在");
    }

    protected void startProjectDetail(JSONArray args, CallbackContext callbackContext) throws Exception {
        String projectId = args.getString(0);

        ModuleApiManager.getMicroblogApi().goProjectDetailActivity(cordova.getActivity(), projectId);
    }

    protected void startUserCard(JSONArray args, CallbackContext callbackContext) throws Exception{
        String userId = args.getString(0);

        ModuleApiManager.getContactApi().startContactUserCardActivity(cordova.getActivity(), userId);
    }

    protected void startGroupCard(JSONArray args, CallbackContext callbackContext) throws Exception{
        String groupId = args.getString(0);
        ModuleApiManager.getContactApi().startContactGroupCardActivity(cordova.getActivity(), groupId);
    }

    protected void startUserChat(JSONArray args, CallbackContext callbackContext) throws Exception{
        String userId = args.getString(0);
        String userName = JsonUtil.getString(args, 1);
        String eCode = null;
        // eCode is optional: a failure reading index 2 is only logged, and eCode stays null.
        try{
            eCode = JsonUtil.getString(args, 2);
        }catch (Exception e){
            e.printStackTrace();
        }
        // An empty name falls back to the stored user's name; an unknown user leaves it empty and
        // the chat still opens.
        if(TextUtils.isEmpty(userName)){
            DUserModel userModel = DUserModel.getUserById(userId);
            if(userModel != null){
                userName = userModel.getName();
            }
        }

        // Chat type 1 is a user chat; startGroupChat passes 2 and startServiceAccountChat 5, the
        // same codes sendMessage uses for toType.
        ModuleApiManager.getMsgCenterApi()
                .goToActivityChat(cordova.getActivity(), eCode, userId, userName, 1);
    }

    protected void startGroupChat(JSONArray args, CallbackContext callbackContext) throws Exception{
        String groupId = args.getString(0);
        String groupName = JsonUtil.getString(args, 1);
        // The group must exist even when a name is supplied; the model is otherwise used only for
        // the name fallback.
        DGroupModel groupModel = DGroupModel.getById(groupId);
        if(groupModel == null){
            throw new Exception("该群组不存在");
        }
        if(TextUtils.isEmpty(groupName)){
            groupName = groupModel.getName();
        }
        ModuleApiManager.getMsgCenterApi()
                .goToActivityChat(cordova.getActivity(), null, groupId, groupName, 2);
    }

    protected void startServiceAccountChat(JSONArray args, CallbackContext callbackContext) throws Exception{
        String accountId = args.getString(0);
        String accountName = JsonUtil.getString(args, 1);
        if(TextUtils.isEmpty(accountName)){
            // The account is looked up only when no name is given, so an unknown id that comes
            // with a name still opens a chat.
            DAccountModel accountModel = DAccountModel.getById(accountId);
            if(accountModel == null){
                throw new Exception("该服务号不存在");
            }
            accountName = accountModel.getName();
        }
        ModuleApiManager.getMsgCenterApi()
                .goToActivityChat(cordova.getActivity(), null, accountId, accountName, 5);
    }

    protected void launchLinkServiceWithDictionary(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject object = args.getJSONObject(0);
        // The "code" value, "OpenBuiltIn" when missing, becomes the bracketed action header, e.g.
        // {"code":"Scan"} gives "[Scan]"; every key, code included, is also flattened into the
        // parameter map.
        ModuleApiManager.getDiscoveryApi().invoke(cordova.getActivity(), "[" + JsonUtil.getString(object, "code", "OpenBuiltIn") + "]", jsonObjectToMap(object), callbackContext);
    }

    protected void share(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject object = args.getJSONObject(0);
        // The object's own JSON is stored under "json" before flattening, so the handler gets each
        // field and the full text; toString runs before put, so "json" does not contain itself.
        object.put("json", object.toString());
        ModuleApiManager.getDiscoveryApi().invoke(cordova.getActivity(), "[OpenBuiltIn]\nkey=ShareContent", jsonObjectToMap(object), callbackContext);
    }

    protected void shareToMessage(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject object = args.getJSONObject(0);
        object.put("json", object.toString());
        ModuleApiManager.getDiscoveryApi().invoke(cordova.getActivity(), "[OpenBuiltIn]\nkey=ShareToMessage", jsonObjectToMap(object), callbackContext);
    }

    protected void shareToBlog(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject object = args.getJSONObject(0);
        object.put("json", object.toString());
        ModuleApiManager.getDiscoveryApi().invoke(cordova.getActivity(), "[OpenBuiltIn]\nkey=ShareToBlog", jsonObjectToMap(object), callbackContext);
    }

    /**
     * Flattens one level: each value is turned into a string with toString, so 3 becomes "3" and a
     * nested object or array becomes its JSON text.
     */
    public static HashMap<String, String> jsonObjectToMap(JSONObject data) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keyIter = data.keys();
        while(keyIter.hasNext()) {
            String key = keyIter.next();
            map.put(key, JsonUtil.get(data, key, "").toString());
        }
        return map;
    }

    protected void startMessageMain(JSONArray args, CallbackContext callbackContext) {
        ModuleApiManager.getMsgCenterApi().gotoMessageMain(cordova.getActivity());
    }

    protected void startContactSingleSelector(JSONArray args, CallbackContext callbackContext) throws Exception {
        String title = args.getString(0);
        int dataType = args.getInt(1);
        // Default: every data type flag except the disabled-user flag (0x40)
        if(dataType == 0)
            dataType = IContactApi.DATATYPE_ALL_WITHOUT_DISABLE;
        // With extra params the disabled-user bit is explicitly set or cleared, overriding
        // whatever the caller put in dataType; without them dataType is used as given.
        if(args.length() > 2) {
            JSONObject extraParams = args.getJSONObject(2);
            boolean isIncludeDisableUser = JsonUtil.getBoolean(extraParams, "isIncludeDisableUser");
            if(isIncludeDisableUser)
                dataType = dataType | IContactApi.DATATYPE_DISABLE_USER;
            else
                dataType = dataType & ~IContactApi.DATATYPE_DISABLE_USER;
        }
        // Makes this plugin the receiver of the selector's result, handled in onActivityResult
        // under RC_CONTACT_SINGLE_SELECTOR.
        cordova.setActivityResultCallback(this);
        ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(cordova.getActivity(), RC_CONTACT_SINGLE_SELECTOR, title, dataType, null);
    }

    protected void startContactMulitSelector(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Accepts array items either as bare id strings or as objects holding the id under key;
        // objects without that key are skipped, a null array yields an empty list, and any other
        // item type fails the cast and is reported by execute.
        Method.Func2E<JSONArray, String, ArrayList<String>> getIdFunc = new Method.Func2E<JSONArray, String, ArrayList<String>>(){
            @Override
            public ArrayList<String> invoke(JSONArray data, String key) throws Exception {
                ArrayList<String> result = new ArrayList<String>();
                if(data != null){
                    int len = data.length();
                    for(int i = 0; i < len; i++) {
                        Object value = data.get(i);
                        if(value instanceof String)
                            result.add((String) value);
                        else {
                            JSONObject jo = (JSONObject) value;
                            if (jo.has(key))
                                result.add(jo.getString(key));
                        }
                    }
                }
                return result;
            }
        };
        String title = args.getString(0);
        int dataType = args.getInt(1);
        JSONObject extraParams = args.getJSONObject(2);

        // Default: every data type flag except the disabled-user flag (0x40)
        if(dataType == 0)
            dataType = IContactApi.DATATYPE_ALL_WITHOUT_DISABLE;
        // Unlike the single selector, extra params are required here, and the disabled-user bit
        // can only be added, never cleared.
        boolean isIncludeDisableUser = JsonUtil.getBoolean(extraParams, "isIncludeDisableUser");
        if(isIncludeDisableUser)
            dataType = dataType | IContactApi.DATATYPE_DISABLE_USER;
        JSONArray userSelectedArray = JsonUtil.getJSONArray(extraParams, "userSelected");
        JSONArray groupSelectedArray = JsonUtil.getJSONArray(extraParams, "groupSelected");
        JSONArray organizationSelectedArray = JsonUtil.getJSONArray(extraParams, "organizationSelected");
        JSONArray accountSelectedArray = JsonUtil.getJSONArray(extraParams, "accountSelectedArray");
        JSONArray userIgnoreArray = JsonUtil.getJSONArray(extraParams, "userIgnore");
        JSONArray groupIgnoreArray = JsonUtil.getJSONArray(extraParams, "groupIgnore");
        JSONArray organizationIgnoreArray = JsonUtil.getJSONArray(extraParams, "organizationIgnore");
        JSONArray accountIgnoreArray = JsonUtil.getJSONArray(extraParams, "accountIgnore");
        JSONArray userInArray = JsonUtil.getJSONArray(extraParams, "userIn");
        JSONArray groupInArray = JsonUtil.getJSONArray(extraParams, "groupIn");
        JSONArray organizationInArray = JsonUtil.getJSONArray(extraParams, "organizationIn");
        JSONArray accountInArray = JsonUtil.getJSONArray(extraParams, "accountIn");
        ArrayList<String> userSelectedList = getIdFunc.invoke(userSelectedArray, "userId");
        ArrayList<String> groupSelectedList = getIdFunc.invoke(groupSelectedArray, "groupId");
        ArrayList<String> organizationSelectedList = getIdFunc.invoke(organizationSelectedArray, "orgId");
        ArrayList<String> accountSelectedList = getIdFunc.invoke(accountSelectedArray, "accountId");
        ArrayList<String> userIgnoreList = getIdFunc.invoke(userIgnoreArray, "userId");
        ArrayList<String> groupIgnoreList = getIdFunc.invoke(groupIgnoreArray, "groupId");
        ArrayList<String> organizationIgnoreList = getIdFunc.invoke(organizationIgnoreArray, "orgId");
        ArrayList<String> accountIgnoreList = getIdFunc.invoke(accountIgnoreArray, "accountId");
        ArrayList<String> userInList = getIdFunc.invoke(userInArray, "userId");
        ArrayList<String> groupInList = getIdFunc.invoke(groupInArray, "groupId");
        ArrayList<String> organizationInList = getIdFunc.invoke(organizationInArray, "orgId");
        ArrayList<String> accountInList = getIdFunc.invoke(accountInArray, "accountId");

        // Registered before launch; the activity is started directly with
        // RC_CONTACT_MULIT_SELECTOR, and Cordova then routes the result to this plugin's
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
        selectorParamContext.setDataType(dataType);
        selectorParamContext.setTitle(title);
        selectorParamContext.setUserSelectedList(userSelectedList);
        selectorParamContext.setGroupSelectedList(groupSelectedList);
        selectorParamContext.setOrganizationSelectedList(organizationSelectedList);
        selectorParamContext.setAccountSelectedList(accountSelectedList);
        selectorParamContext.setUserIgnoreList(userIgnoreList);
        selectorParamContext.setGroupIgnoreList(groupIgnoreList);
        selectorParamContext.setOrganizationIgnoreList(organizationIgnoreList);
        selectorParamContext.setAccountIgnoreList(accountIgnoreList);
        selectorParamContext.setUserInList(userInList);
        selectorParamContext.setGroupInList(groupInList);
        selectorParamContext.setOrganizationInList(organizationInList);
        selectorParamContext.setAccountInList(accountInList);
        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(cordova.getActivity(), selectorParamContext, null);
        cordova.getActivity().startActivityForResult(intent, RC_CONTACT_MULIT_SELECTOR);
    }

    protected void fileBrowse(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject jsonObject = args.getJSONObject(0);
        String name = JsonUtil.getString(jsonObject, "name");
        String uri = JsonUtil.getString(jsonObject, "uri");
        // Opens FileBrowseFragment inside the generic fragment host, passing the given name and
        // uri as extras.
        Intent intent = NormalFragmentActivity.makeIntent(cordova.getActivity(), FileBrowseFragment.class);
        intent.putExtra("name", name);
        intent.putExtra("uri", uri);
        cordova.getActivity().startActivity(intent);
    }

    protected void sendImMsg(JSONArray args, CallbackContext callbackContext) throws Exception{
        JSONObject params = args.getJSONObject(0);
        RandomGUID g = new RandomGUID();
        MessageModel msg = new MessageModel();
        // The MD5 form of a random GUID becomes the message id that onReceive later matches
        // against the send-result broadcast.
        msg.setMsgId(g.valueAfterMD5);
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        // Builds a private text message from the logged-in user to user toId; isReceived 0 and
        // isRead 1 mark it as outgoing and already seen.
        msg.setFromType(1);
        msg.setToId(JsonUtil.getString(params, "toId"));
        msg.setToName(JsonUtil.getString(params, "toName"));
        msg.setToType(1);
        msg.setTalkWithId(msg.getToId());
        msg.setTalkWithName(msg.getToName());
        msg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        msg.setContent(JsonUtil.getString(params, "content"));
        msg.setMsgType(BaseMessageModel.MSG_TYPE_TEXT);
        msg.setKeyword(MessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(0);
        msg.setIsRead(1);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        // Same monitor as the synchronized onReceive, so a result cannot be scanned while this
        // entry is being added.
        synchronized (imSendRepReceiver) {
            imMsgCallbackContextMap.put(msg, callbackContext);
        }
        // The reply arrives later through onReceive, not from this call.
        ModuleApiManager.getMsgCenterApi().sendImMsg(cordova.getActivity(), msg);
    }

    protected void getUnreadMessageCount(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Reports the second element of the array returned by getUnreadInfo.
        int count = ChatConversationManager.getInstance().getUnreadInfo()[1];
        callbackContext.success(count);
    }

    protected void getUnreadMessageCountById(JSONArray args, CallbackContext callbackContext) throws Exception {
        String talkWithId = args.getString(0);
        // Counts unread messages for one conversation partner id.
        int count = MessageOperateApi.getUnreadByTalkWithId(talkWithId);
        callbackContext.success(count);
    }

    protected void sendInviteMessage(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject jsonObject = args.getJSONObject(0);
        String icon = JsonUtil.getString(jsonObject, "icon");
        String title = JsonUtil.getString(jsonObject, "title");
        String desc = JsonUtil.getString(jsonObject, "desc");
        String actionParams = JsonUtil.getString(jsonObject, "action_params");
        // The four display fields are moved from the top level into a content object, with brief
        // copied from title.
        jsonObject.remove("icon");
        jsonObject.remove("title");
        jsonObject.remove("desc");
        jsonObject.remove("action_params");

        JSONObject content = new JSONObject();
        content.put("icon", icon);
        content.put("title", title);
        content.put("desc", desc);
        content.put("action_params", actionParams);
        content.put("brief", title);
        // content is stored as a JSON string, and msgType 11 replaces the default type 1 that
        // sendMessage would otherwise use.
        jsonObject.put("content", content.toString());
        jsonObject.put("msgType", 11);
        // sendMessage re-reads args.getJSONObject(0), the same object just changed, so it sees the
        // new content and msgType.
        sendMessage(args, callbackContext);
    }

    protected void sendMessage(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject jsonObject = args.getJSONObject(0);
        String toCompany = JsonUtil.getString(jsonObject, "toCompany");

        String toId = JsonUtil.getString(jsonObject, "toId");
        String toName = JsonUtil.getString(jsonObject, "toName");
        // toType and msgType both default to 1 when absent.
        int toType = JsonUtil.getInteger(jsonObject, "toType", 1);
        String content = JsonUtil.getString(jsonObject, "content");
        int msgType = JsonUtil.getInteger(jsonObject, "msgType", 1);
        // An empty name is looked up by toType: 1 user, 2 group, 4 organization, 5 service
        // account; other types keep it empty. A missing record makes getName fail, which is
        // reported as "找不到发送对象！".
        if (TextUtils.isEmpty(toName)) {
            try{
                if(toType == 1) {
                    toName = DUserModel.getUserById(toId).getName();
                } else if(toType == 2){
                    toName = DGroupModel.getById(toId).getName();
                } else if(toType == 4) {
                    toName = DOrganizationModel.getById(toId).getName();
                } else if(toType == 5) {
                    toName = DAccountModel.getById(toId).getName();
                }
            }catch (Exception e){
                e.printStackTrace();
                throw new Exception("找不到发送对象！");
            }
        }

        MessageModel msgModel = LinkMessageClient.createMsgModelStatic(toCompany, toId, toName, toType, msgType, content);

        // Saved to the local store before sending, so the message exists there whether or not the
        // send succeeds.
        msgModel.save();
        // The two actions answer the page when the client reports the send as succeeded or failed.
        MessageService.getClient().sendMessage(msgModel, new Method.Action() {
            @Override
            public void invoke() {
                callbackContext.success();
            }
        }, new Method.Action() {
            @Override
            public void invoke() {
                callbackContext.error("消息发送失败！");
            }
        });

        // The refresh broadcast goes out right after the send is started, not after it finishes.
        String[] msgList = {msgModel.getMsgId()};
        // 通知消息列表刷新
        Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        intent.putExtra("msg_list", msgList);
        intent.putExtra("isScrollBottom", true);
        CMBaseApplication.Instance.sendBroadcast(intent);
    }

    protected void getNetImage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        LogPrint.debug("getNetImage", " JSONArray args:" + args);
        JSONObject jsonObject = args.getJSONObject(0);
        String netUrl = JsonUtil.getString(jsonObject, "netUrl");
        final String extendData = JsonUtil.getString(jsonObject, "extendData");

        LogPrint.debug("getNetImage", "netUrl:" + netUrl);
        // An empty URL succeeds at once with an empty localUrl and never touches the cache.
        if (TextUtils.isEmpty(netUrl)) {
            JSONObject successReturn = new JSONObject();
            successReturn.put("netUrl", netUrl);
            successReturn.put("localUrl", "");
            successReturn.put("extendData", extendData);
            callbackContext.success(successReturn);
        } else {
            if (netUrl != null && !netUrl.startsWith("store://")) {
                netUrl = HttpRequestClient.getDiskUrl(netUrl);
            }

            File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(netUrl);
            if (imageRawFile.exists()) {
                JSONObject successReturn = new JSONObject();
                String localUrl = Uri.fromFile(imageRawFile).toString();
                successReturn.put("netUrl", netUrl);
                successReturn.put("localUrl", localUrl);
                successReturn.put("extendData", extendData);
                callbackContext.success(successReturn);
            } else {
                final String finalNetUrl = netUrl;
                // no view: a view nothing holds may be collected first, and the loader then cancels without an answer
                ImageLoader.getInstance().displayImage(netUrl, new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP), new EmptyImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);

                        // A failed load deletes any file left under that key, so a later call does
                        // not take it as a cached image.
                        File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(finalNetUrl);
                        if (imageRawFile.exists()) {
                            imageRawFile.delete();
                        }
                        JSONObject fail = new JSONObject();
                        try{
                            fail.put("netUrl", finalNetUrl);
                            fail.put("extendData", extendData);
                            // msg carries the name of the FailReason type.
                            fail.put("msg", failReason.getType().name());
                        }catch(JSONException exception){
                            try {
                                fail.put("msg", exception.toString());
                            }catch (JSONException e) {
                            }
                        }
                        if (callbackContext != null) {
                            callbackContext.error(fail);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        JSONObject successCallback = new JSONObject();
                        try {
                            successCallback.put("netUrl", finalNetUrl);
                            // The file URI is read from the disk cache after loading, not built
                            // from the decoded Bitmap.
                            File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(finalNetUrl);
                            if (imageRawFile.exists()) {
                                String localUrl = Uri.fromFile(imageRawFile).toString();
                                successCallback.put("localUrl", localUrl);
                                successCallback.put("extendData", extendData);
                            } else {
                                // If no cached file is found after loading, localUrl is the
                                // literal "不存在" and extendData is left out.
                                successCallback.put("localUrl", "不存在");
                            }
                        } catch (JSONException e) {
                            try{
                                successCallback.put("msg", e.toString());
                            }catch (JSONException e1){
                            }
                        }
                        if (callbackContext != null) {
                            callbackContext.success(successCallback);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load sends no reply to the page.
                        super.onLoadingCancelled(imageUri, view);
                    }
                });
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Answers through the callbackContext saved by execute; the request code tells which
            // selector has returned.
            if (requestCode == RC_CONTACT_SINGLE_SELECTOR) {
                if (resultCode == Activity.RESULT_OK) {
                    String id = intent.getStringExtra("id");
                    String name = intent.getStringExtra("name");
                    // type is 0 for a user, 1 for a group, 2 for an organization; any other model
                    // also gives 0.
                    int type = 0;
                    Serializable model = intent.getSerializableExtra("model");
                    if (model instanceof DUserModel) {
                        type = 0;
                    } else if (model instanceof DGroupModel) {
                        type = 1;
                    } else if (model instanceof DOrganizationModel) {
                        type = 2;
                    }
                    JSONObject result = new JSONObject();
                    result.put("id", id);
                    result.put("name", name);
                    result.put("type", type);
                    callbackContext.success(result);
                } else {
                    // A cancelled selection succeeds with no payload, so the page tells a cancel
                    // apart by the missing result.
                    callbackContext.success();
                }
            } else if (requestCode == RC_CONTACT_MULIT_SELECTOR) {
                if (resultCode == Activity.RESULT_OK) {
                    // Each list is cast from its extra and each raw model to its entity type; a
                    // missing extra or mismatched model throws and is reported as an error below.
                    ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) intent.getSerializableExtra("user");
                    ArrayList<SelectorModel> groupList = (ArrayList<SelectorModel>) intent.getSerializableExtra("group");
                    ArrayList<SelectorModel> orgList = (ArrayList<SelectorModel>) intent.getSerializableExtra("organization");
                    ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) intent.getSerializableExtra("account");
                    JSONObject result = new JSONObject();
                    JSONArray userJsonArray = new JSONArray();
                    JSONArray groupJsonArray = new JSONArray();
                    JSONArray organizationJsonArray = new JSONArray();
                    JSONArray accountJsonArray = new JSONArray();
                    // Each selected item is reduced to its id plus its name, under the id key that
                    // matches its kind.
                    for (SelectorModel selectorModel : userList) {
                        DUserModel userModel = (DUserModel) selectorModel.getRaw();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userId", userModel.getUserId());
                        jsonObject.put("name", userModel.getName());
                        userJsonArray.put(jsonObject);
                    }
                    for (SelectorModel selectorModel : groupList) {
                        DGroupModel groupModel = (DGroupModel) selectorModel.getRaw();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("groupId", groupModel.getGroupId());
                        jsonObject.put("name", groupModel.getName());
                        groupJsonArray.put(jsonObject);
                    }
                    for (SelectorModel selectorModel : orgList) {
                        DOrganizationModel organizationModel = (DOrganizationModel) selectorModel.getRaw();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("orgId", organizationModel.getOrgId());
                        jsonObject.put("name", organizationModel.getName());
                        organizationJsonArray.put(jsonObject);
                    }
                    for (SelectorModel selectorModel : accountList) {
                        DAccountModel accountModel = (DAccountModel) selectorModel.getRaw();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("accountId", accountModel.getAccountId());
                        jsonObject.put("name", accountModel.getName());
                        accountJsonArray.put(jsonObject);
                    }
                    result.put("user", userJsonArray);
                    result.put("group", groupJsonArray);
                    result.put("organization", organizationJsonArray);
                    result.put("account", accountJsonArray);
                    callbackContext.success(result);
                } else {
                    callbackContext.success();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            callbackContext.error(wrapException(e));
        }
    }

    /**
     * Class name, then ":" and the message when there is one: new Exception("x") gives
     * "java.lang.Exception:x", and a NullPointerException without a message gives
     * "java.lang.NullPointerException".
     */
    protected String wrapException(Throwable e){
        String msg = e.getClass().getName();

        if(e.getMessage() != null) msg += ":" + e.getMessage();

        return msg;
    }
}
