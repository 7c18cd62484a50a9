/*
 * Implements the contact module's public API. The main work is a full contact sync under one
 * static lock: users, groups, organizations, accounts and friend companies run in sequence,
 * followed by recommendations, favorited services, fields and an optional disk group id. Success
 * is recorded per user in a private preferences file that hasBaseData reads back. The remaining
 * methods hand photo and avatar work to ContactHelper or ContactAvatarManager, or build Intents
 * that host a fragment class, passing arguments as extras. Selector listeners never travel inside
 * the Intent; they are pushed onto a static stack on the selector screen class before the Intent
 * is returned.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Delete;
import com.quaviro.contact.selector.ContactSelectorFragment;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.ContactRecommendDialog;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactGroupHelper;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteDatabaseType;
import com.quaviro.sled.fragment.BulletinDetailFragment;
import com.quaviro.sled.fragment.BulletinListFragment;
import com.quaviro.sled.fragment.BulletinPictureEditFragment;
import com.quaviro.sled.fragment.BulletinSelectorFragment;
import com.quaviro.sled.fragment.BulletinSendFragment;
import com.quaviro.sled.fragment.BulletinTextEditFragment;
import com.quaviro.sled.fragment.BulletinVoiceEditFragment;
import com.quaviro.sled.fragment.ContactAccountAttentFragment;
import com.quaviro.sled.fragment.ContactAccountCardFragment;
import com.quaviro.sled.fragment.ContactAccountMainFragment;
import com.quaviro.sled.fragment.ContactApplyFriendListFragment;
import com.quaviro.sled.fragment.ContactCompanyGroupFragment;
import com.quaviro.sled.fragment.ContactFriendUsersFragment;
import com.quaviro.sled.fragment.ContactGroupCardFragment;
import com.quaviro.sled.fragment.ContactGroupJoinFragment;
import com.quaviro.sled.fragment.ContactGroupMainFragment;
import com.quaviro.sled.fragment.ContactInviteFragment;
import com.quaviro.sled.fragment.ContactMainFragment;
import com.quaviro.sled.fragment.ContactOrganizationCardFragment;
import com.quaviro.sled.fragment.ContactOrganizationMainFragment;
import com.quaviro.sled.fragment.ContactServiceCategoryFragment;
import com.quaviro.sled.fragment.ContactStartAddFriendFragment;
import com.quaviro.sled.fragment.ContactStartChatFragment;
import com.quaviro.sled.fragment.ContactUserCardFragment;
import com.quaviro.sled.fragment.CreateOrJoinCompanyFragment;
import com.quaviro.sled.fragment.EnterpriseInviteFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.ContactRecommendModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DictModel;
import com.quaviro.sled.selectorold.CSGroupUserActivity;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.UserListItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Holds no per-call state apart from the preferences handle, so all instances share the same flag
 * store and the same static lock.
 */
public class ContactApi implements IContactApi
{
    /**
     * Log tag shared by the sync steps below, so the HTTP and database timings of one sync can be
     * filtered together.
     */
    public static final String CONTACT_SYNC_TAG = "CONTACT_SYNC_TAG";
    /**
     * Static monitor taken by syncData(listener), so only one full sync runs at a time across
     * every ContactApi instance. The single-entity sync methods further down do not take it.
     */
    public static final Object SYNC_LOCK = new Object();
    /**
     * Preferences file keyed by user id. The value is set to true only at the end of a fully
     * successful syncData for that user.
     */
    protected SharedPreferences baseDataSharedPreferences;

    public ContactApi()
    {
        // Reads the application singleton, so CMBaseApplication.Instance must already be set when
        // this object is constructed.
        baseDataSharedPreferences = CMBaseApplication.Instance.getSharedPreferences("has_basedata", Context.MODE_PRIVATE);
    }

    /**
     * Loads recommended users once per logged-in user. If the per-user flag is already set, it
     * returns true with no network call. Otherwise it fetches the list, replaces every
     * ContactRecommendModel row, and sets the flag. It returns false on any exception, which
     * leaves the flag unset so the next call tries again. It synchronizes on the class monitor,
     * which is a different lock from SYNC_LOCK.
     */
    public static synchronized boolean initContactRecommend()
    {
        // Dereferences the login info directly, so a user must be logged in; syncData checks this
        // before it gets here. Including the user id in the key gives each account its own
        // once-only flag.
        String key = "ContactRecommendDataInited_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        SharedPreferences sp = ContactHelper.getContactFirstSharedPreferences(CMBaseApplication.Instance);
        boolean result = true;
        if(!sp.getBoolean(key, false))
        {
            try
            {
                LogPrint.error(CONTACT_SYNC_TAG, "RECOMMEND");
                long http_start_time = System.currentTimeMillis();
                LogPrint.error(CONTACT_SYNC_TAG, "HTTP_BEGIN:" + System.currentTimeMillis());
                // A getJSONArray failure (for example, no "results" key) throws here, before any
                // local rows are touched.
                JSONObject d = HttpRequestClient.doRequest("odata/$query?q=getRecommendMarkedUsers&$inlinecount=allpages&x$verbose=1");
                JSONArray results = d.getJSONArray("results");
                long http_end_time = System.currentTimeMillis();
                LogPrint.error(CONTACT_SYNC_TAG, "HTTP_END:" + System.currentTimeMillis());
                LogPrint.error(CONTACT_SYNC_TAG, "HTTP_TIME:" + (http_end_time - http_start_time));
                // The old rows are removed before beginTransaction, so this delete is not part of
                // the transaction that wraps the inserts below.
                new Delete().from(ContactRecommendModel.class).execute();
                try
                {
                    long db_start_time = System.currentTimeMillis();
                    LogPrint.error(CONTACT_SYNC_TAG, "DB_BEGIN:" + System.currentTimeMillis());
                    // Wrapping every save in one transaction batches the inserts. endTransaction
                    // in the finally block commits only if setTransactionSuccessful was reached;
                    // any other path rolls back the inserts.
                    ActiveAndroid.beginTransaction();
                    for(int i=0,len=results.length();i<len;i++) {
                        JSONObject jsonObject = results.getJSONObject(i);
                        ContactRecommendModel contactRecommendModel = new ContactRecommendModel();
                        // Each array element fills one new model and is saved as one row. An empty
                        // array leaves the table empty and still marks the data as loaded.
                        contactRecommendModel.loadFromJSONObject(jsonObject);
                        contactRecommendModel.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    long db_end_time = System.currentTimeMillis();
                    LogPrint.error(CONTACT_SYNC_TAG, "DB_END:" + System.currentTimeMillis());
                    LogPrint.error(CONTACT_SYNC_TAG, "DB_TIME:" + (db_end_time - db_start_time));
                    // The once-only flag is written only after the inserts succeed. commit()
                    // writes synchronously, so a failure here counts as a failed load.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(key, true);
                    editor.commit();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = false;
                }
                finally
                {
                    ActiveAndroid.endTransaction();
                }
            }
            catch (Exception e)
            {
                // Catches network and JSON failures from the outer block. The flag stays false in
                // that case.
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    //是否有基础数据
    @Override
    public boolean hasBaseData(String userId)
    {
        // Returns the flag that syncData writes on success. It is false for any user id never
        // synced, and false after resetHasBaseDataFlag.
        return baseDataSharedPreferences.getBoolean(userId, false);
    }
    @Override
    public void resetHasBaseDataFlag(String userId)
    {
        // Clears the flag so hasBaseData reports false until the next fully successful syncData
        // for this user.
        baseDataSharedPreferences.edit().putBoolean(userId, false).commit();
    }
    /**
     * Checks the data directly rather than the flag. It returns true only when the database file
     * for this user and type exists and its Organization table has at least one row. A missing
     * file returns false without creating a database.
     */
    protected boolean hasBaseData(String userId, SQLiteDatabaseType dbType)
    {
        boolean hasCount = false;
        String db_name = SQLiteDatabaseCompat.getDbNameByType(userId, dbType);
        File dbFile = BaseApplication.Instance.getDatabasePath(db_name);
        if(dbFile.exists())
        {
            DatabaseHelper databaseHelper = new DatabaseHelper(BaseApplication.Instance, dbType, db_name);
            // getWritableDatabase opens through the helper, which may run its create or upgrade
            // logic. The cursor is closed before the helper, and both are closed before the count
            // is inspected.
            Cursor cr = databaseHelper.getWritableDatabase().rawQuery("select count(*) from Organization", null);
            // count(*) always yields exactly one row, so moving to the first row and reading
            // column 0 gives the count, which may be 0.
            cr.moveToFirst();
            int count = cr.getInt(0);
            cr.close();
            databaseHelper.close();
            if(count > 0) {
                hasCount = true;
            }
        }
        return  hasCount;
    }

    @Override
    public boolean syncData()
    {
        // A null listener is allowed because DataSyncListener checks for a null action before
        // forwarding messages.
        return syncData(null);
    }

    @Override
    public boolean syncData(Method.Action1<String> listener)
    {
        // Wrapping the callback lets every sync step call onChanged without its own null check.
        DataSyncListener listenerWrap = new DataSyncListener(listener);
        synchronized (SYNC_LOCK)
        {
            boolean result = true;
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            // With no login info or no user id, nothing is synced and the flag is left untouched.
            if(authApi.getLoginInfo() == null || authApi.getLoginInfo().getUserId() == null)
                return false;
            // The user id is captured up front. The later steps compare against it and run only
            // while the same user is still logged in, so a logout or account switch mid-sync stops
            // them.
            String user_id = authApi.getLoginInfo().getUserId();
            // Each step runs only if every earlier step succeeded, because && short-circuits. For
            // example, if group sync returns false, then organization, account and friend-company
            // sync are skipped and result stays false.
            if (result && ContactUserSync.syncUserData(listenerWrap))
                result = true;
            else
                result = false;
            if (result && ContactGroupSync.syncGroupData(listenerWrap))
                result = true;
            else
                result = false;
            if (result && ContactOrganizationSync.syncOrganizationData(listenerWrap))
                result = true;
            else
                result = false;
            if (result && ContactAccountSync.syncAccountData(listenerWrap))
                result = true;
            else
                result = false;
            if (result && ContactFriendCompanySync.syncFriendCompanyData(listenerWrap))
                result = true;
            else
                result = false;
            // A failed login check skips a step without setting result to false. If the user logs
            // out after friend-company sync, every remaining block, including the flag write, is
            // skipped, yet the method still returns true.
            if (result && authApi.isLogin() && authApi.getLoginInfo().getUserId().equals(user_id))
            {
                // Recommendations load once per user, so on later syncs this step returns true
                // without a network call.
                if (result && initContactRecommend())
                    result = true;
                else
                    result = false;
            }

            if (result && authApi.isLogin() && authApi.getLoginInfo().getUserId().equals(user_id))
            {
                // This step does not change result, so its outcome never fails the sync.
                ModuleApiManager.getDiscoveryApi().syncFavoritedService();
            }

            if (result && authApi.isLogin() && authApi.getLoginInfo().getUserId().equals(user_id))
            {
                // Field sync is the last step that can turn result false.
                if (result && ContactFieldsSync.syncFieldsData())
                    result = true;
                else
                    result = false;
            }

            // Runs only when compile-time flags enable the disk feature and select the older disk
            // service. Any exception in the request is printed and ignored, so this step never
            // affects result.
            if(result && authApi.isLogin() && authApi.getLoginInfo().getUserId().equals(user_id) && ATCompileUtil.DISK_ENABLED && !ATCompileUtil.IS_NEW_DISK) {
                try
                {
                    JSONObject diskId = HttpRequestClient.doRequest(PathUtil.combine(ATCompileUtil.DISK_URL, "openapi/1/blog/getid"));
                    String diskGroupId = diskId.getString("hash");
                    // Stores the "hash" value from the response under the DISK_GROUP_ID key for
                    // later lookup.
                    DictModel.setValue("DISK_GROUP_ID", diskGroupId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (result && authApi.isLogin() && authApi.getLoginInfo().getUserId().equals(user_id))
            {
                // Written last, so hasBaseData turns true only after every counted step succeeded
                // and the same user is still logged in.
                baseDataSharedPreferences.edit().putBoolean(authApi.getLoginInfo().getUserId(), true).commit();
            }

            return  result;
        }
    }

    @Override
    public boolean syncUserData()
    {
        // Runs outside SYNC_LOCK, so it can overlap a full sync. It passes null as the listener
        // where syncGroupData passes an empty DataSyncListener.
        return ContactUserSync.syncUserData(null);
    }

    @Override
    public boolean syncGroupData()
    {
        // An empty DataSyncListener ignores all progress messages.
        return ContactGroupSync.syncGroupData(new DataSyncListener());
    }

    @Override
    public boolean syncOrganizationData()
    {
        return ContactOrganizationSync.syncOrganizationData(null);
    }

    @Override
    public boolean syncAccountData()
    {
        return ContactAccountSync.syncAccountData(new DataSyncListener());
    }

    @Override
    public boolean syncFriendCompanyData()
    {
        return ContactFriendCompanySync.syncFriendCompanyData(null);
    }

    @Override
    public DAccountModel syncAccountData(String accountId) throws Exception
    {
        // Unlike the boolean sync methods, exceptions reach the caller here.
        return ContactAccountSync.syncAccountData(accountId);
    }

    @Override
    public boolean syncGroupData(String groupId)
    {
        return ContactGroupSync.syncGroupData(groupId);
    }

    @Override
    public boolean syncFieldsData()
    {
        return ContactFieldsSync.syncFieldsData();
    }

    @Override
    public void removeImageCache(int talkWithType, String id)
    {
        // Removes the cached avatar for this type and id from the shared ContactAvatarManager
        // instance.
        ContactAvatarManager.getInstance().remove(talkWithType, id);
    }

    @Override
    public void setUserPhoto(ImageView photoView, String userId, int round)
    {
        // The photo setters below each forward unchanged to the ContactHelper method of the same
        // shape.
        ContactHelper.setUserPhoto(photoView, userId, round);
    }

    @Override
    public void setUserPhoto(ImageView photoView, String userId)
    {
        ContactHelper.setUserPhoto(photoView, userId);
    }

    @Override
    public void setUserPhoto(ImageView photoView, DUserModel userModel)
    {
        ContactHelper.setUserPhoto(photoView, userModel);
    }

    @Override
    public void setGroupPhoto(ImageView photoView, String groupId)
    {
        ContactHelper.setGroupPhoto(photoView, groupId);
    }

    @Override
    public void setGroupPhoto(ImageView photoView, DGroupModel groupModel)
    {
        ContactHelper.setGroupPhoto(photoView, groupModel);
    }

    @Override
    public void setOrganizationPhoto(ImageView photoView, String orgId)
    {
        ContactHelper.setOrganizationPhoto(photoView, orgId);
    }

    @Override
    public void setOrganizationPhoto(ImageView photoView, DOrganizationModel organizationModel)
    {
        ContactHelper.setOrganizationPhoto(photoView, organizationModel);
    }

    @Override
    public void setAccountPhoto(ImageView photoView, String accountId)
    {
        ContactHelper.setAccountPhoto(photoView, accountId);
    }

    @Override
    public void setAccountPhoto(ImageView avatarView, DAccountModel accountModel)
    {
        ContactHelper.setAccountPhoto(avatarView, accountModel);
    }

    @Override
    public void startContactMainActivity(Context context)
    {
        // NormalFragmentActivity.makeIntent builds an Intent that hosts the given fragment class.
        // The start methods then launch it from the supplied context.
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactMainFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId)
    {
        // The short overload shows the chat button by default. The group, organization and account
        // card overloads use the same default.
        startContactUserCardActivity(context, userId, true);
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId, boolean isShowChatButton)
    {
        Intent intent = getContactUserCardIntent(context, userId, isShowChatButton);
        context.startActivity(intent);
    }

    @Override
    public Intent getContactUserCardIntent(Context context, String userId, boolean isShowChatButton)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactUserCardFragment.class);
        // The card fragment reads these extras by these exact key names, so renaming a key breaks
        // the screen.
        intent.putExtra("userId", userId);
        intent.putExtra("isShowChatButton", isShowChatButton);
        return intent;
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId)
    {
        startContactGroupCardActivity(context, groupId, true);
    }

    @Override
    public void startContactGroupCardActivity(Context context,String groupId, boolean isShowChatButton) {
        // Builds its Intent inline, while the user card shares getContactUserCardIntent so callers
        // can also get the Intent without starting it.
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactGroupCardFragment.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("isShowChatButton", isShowChatButton);
        context.startActivity(intent);
    }

    @Override
    public Intent makeContactGroupListIntent(Context context)
    {
        return NormalFragmentActivity.makeIntent(context, ContactGroupMainFragment.class);
    }

    @Override
    public void startFriendUsersActivity(Context context,String title)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactFriendUsersFragment.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public void startContactInviteActivity(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactInviteFragment.class);
        context.startActivity(intent);
    }

    @Override
    public Intent makeContactCompanyGroupListIntent(Context context)
    {
        return NormalFragmentActivity.makeIntent(context, ContactCompanyGroupFragment.class);
    }

    @Override
    public void startContactGroupJoinActivity(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactGroupJoinFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void joinGroup(Context context,String sCode, String groupId)
    {
        // Forwards to ContactGroupHelper with null as its last argument.
        ContactGroupHelper.joinGroup(context, sCode, groupId, null);
    }

    @Override
    public Intent makeContactOrganizationListIntent(Context context)
    {
        return NormalFragmentActivity.makeIntent(context, ContactOrganizationMainFragment.class);
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String orgId)
    {
        startContactOrganizationCardActivity(context, orgId, true);
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String orgId, boolean isShowChatButton)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactOrganizationCardFragment.class);
        intent.putExtra("orgId", orgId);
        intent.putExtra("isShowChatButton", isShowChatButton);
        context.startActivity(intent);
    }

    @Override
    public void startContactAccountListActivity(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactAccountMainFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void startContactAccountCardActivity(Context context, String accountId)
    {
        startContactAccountCardActivity(context, accountId, true);
    }

    @Override
    public void startContactAccountCardActivity(Context context, String accountId, boolean isShowChatButton)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactAccountCardFragment.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("isShowChatButton", isShowChatButton);
        context.startActivity(intent);
    }

    @Override
    public void startContactAccountCardActivityByCode(Context context, String accountCode)
    {
        startContactAccountCardActivityByCode(context, accountCode, true);
    }

    @Override
    public void startContactAccountCardActivityByCode(Context context, String accountCode, boolean isShowChatButton)
    {
        // Opens the same account card fragment as the id variant, but passes the account under the
        // "code" key instead of "accountId".
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactAccountCardFragment.class);
        intent.putExtra("code", accountCode);
        intent.putExtra("isShowChatButton", isShowChatButton);
        context.startActivity(intent);
    }

    @Override
    public void startContactAccountAddActivity(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactAccountAttentFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void intoMain(BaseActivity activity)
    {
        // Entering the main screen runs the contact recommendation dialog on the given activity.
        new ContactRecommendDialog(activity).run();
    }

    @Override
    public void startChatActivity(BaseActivity activity)
    {
        // Uses the resizing host activity, as the contact selector does, instead of
        // NormalFragmentActivity.
        Intent intent = ResizeNormalFragmentActivity.makeIntent(activity, ContactStartChatFragment.class);
        activity.startActivity(intent);
    }

    @Override
    public Intent makeCreateGroupIntent(Context context, Properties applyContext)
    {
        return ContactGroupHelper.makeCreateGroupIntent(context, applyContext);
    }

    @Override
    public void createGroup(Context context, boolean isThirdGroup, Properties applyContext, Method.Action1<JSONObject> groupAction)
    {
        ContactGroupHelper.createGroup(context, isThirdGroup, applyContext, groupAction);
    }

    @Override
    public boolean postUser(DUserModel user, JSONObject newValues)
    {
        // Turns any exception from ContactHelper into a false return after printing it.
        // initPassword does the same.
        try
        {
            ContactHelper.postUser(user, newValues);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean initPassword(String Newpassword, int Type)
    {
        try
        {
            ContactHelper.initPassword(Newpassword, Type);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void initSettings(DUserModel userModel, String key)
    {
        // Failures are printed and swallowed; the caller gets no signal.
        try
        {
            ContactHelper.initSettings(userModel, key);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener onSingleSelectedListener)
    {
        // The short form passes null for all four ignore lists, which makes the selector apply no
        // exclusions.
        startContact2SingleSelectorActivity(activity, requestCode, title, dataType, onSingleSelectedListener, null, null, null, null);
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener onSingleSelectedListener, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList)
    {
        Intent intent = makeContact2SingleSelectorIntent(activity, title, dataType, onSingleSelectedListener, userIgnoreList, groupIgnoreList, organizationIgnoreList, accountIgnoreList);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, String title, int dataType, OnSingleSelectedListener onSingleSelectedListener, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList)
    {
        // Packs the loose arguments into a SelectorParamContext. Anything not set here, such as
        // the in-lists and fixed selections, keeps its default.
        SelectorParamContext selectorParamContext = new SelectorParamContext();
        selectorParamContext.setTitle(title);
        selectorParamContext.setDataType(dataType);
        selectorParamContext.setUserIgnoreList(userIgnoreList);
        selectorParamContext.setGroupIgnoreList(groupIgnoreList);
        selectorParamContext.setOrganizationIgnoreList(organizationIgnoreList);
        selectorParamContext.setAccountIgnoreList(accountIgnoreList);
        return makeContact2SingleSelectorIntent(context, selectorParamContext, onSingleSelectedListener);
    }

    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext selectorParamContext, OnSingleSelectedListener onSingleSelectedListener)
    {
        // The listener reaches the selector through this static stack, not through the Intent.
        // Each call pushes one entry, whether or not the returned Intent is ever started.
        ContactSelectorFragment.onSelectedListenerStack.add(onSingleSelectedListener);

        Intent intent = makeContact2SelectorIntent(context, selectorParamContext);
        // The extra key is spelled isMulitSelectMode; the single and multi variants differ only in
        // this value and in the listener type.
        intent.putExtra("isMulitSelectMode", false);

        return intent;
    }

    @Override
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String groupId, SelectorParamContext selectorParamContext, OnSingleSelectedListener onSingleSelectedListener)
    {
        // The group-member picker uses the separate CSGroupUserActivity and its own listener
        // stack. From the param context it carries only the title and the user ignore list;
        // dataType and the other lists are not passed.
        CSGroupUserActivity.onSelectedListenerStack.add(onSingleSelectedListener);

        Intent intent = new Intent(context, CSGroupUserActivity.class);
        intent.putExtra("title", selectorParamContext.getTitle());
        intent.putExtra("groupId", groupId);
        intent.putStringArrayListExtra("userIgnoreList", selectorParamContext.getUserIgnoreList());
        intent.putExtra("isMulitSelectMode", false);

        return intent;
    }

    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener onMulitSelectedListener)
    {
        // Passes null for all four selected lists and all four ignore lists.
        startContact2MulitSelectorActivity(activity, requestCode, title, dataType, onMulitSelectedListener, null, null, null, null, null, null, null, null);
    }

    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener onMulitSelectedListener, ArrayList<String> userSelectedList, ArrayList<String> groupSelectedList, ArrayList<String> organizationSelectedList, ArrayList<String> accountSelectedList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList)
    {
        Intent intent = makeContact2MulitSelectorIntent(activity, title, dataType, onMulitSelectedListener, userSelectedList, groupSelectedList, organizationSelectedList, accountSelectedList, userIgnoreList, groupIgnoreList, organizationIgnoreList, accountIgnoreList);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType, OnMulitSelectedListener onMulitSelectedListener, ArrayList<String> userSelectedList, ArrayList<String> groupSelectedList, ArrayList<String> organizationSelectedList, ArrayList<String> accountSelectedList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList)
    {
        SelectorParamContext selectorParamContext = new SelectorParamContext();
        selectorParamContext.setTitle(title);
        selectorParamContext.setDataType(dataType);
        selectorParamContext.setUserSelectedList(userSelectedList);
        selectorParamContext.setGroupSelectedList(groupSelectedList);
        selectorParamContext.setOrganizationSelectedList(organizationSelectedList);
        selectorParamContext.setAccountSelectedList(accountSelectedList);
        selectorParamContext.setUserIgnoreList(userIgnoreList);
        selectorParamContext.setGroupIgnoreList(groupIgnoreList);
        selectorParamContext.setOrganizationIgnoreList(organizationIgnoreList);
        selectorParamContext.setAccountIgnoreList(accountIgnoreList);
        return makeContact2MulitSelectorIntent(context, selectorParamContext, onMulitSelectedListener);
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext selectorParamContext, OnMulitSelectedListener onMulitSelectedListener)
    {
        // Pushes the multi-select listener onto the same static stack used by the single-select
        // path.
        ContactSelectorFragment.onSelectedListenerStack.add(onMulitSelectedListener);

        Intent intent = makeContact2SelectorIntent(context, selectorParamContext);
        intent.putExtra("isMulitSelectMode", true);

        return intent;
    }

    /**
     * Shared builder for both selector modes. Scalar options, in-lists, ignore lists and fixed
     * lists go into the Intent as given. Selected lists are converted from ids to model objects
     * first.
     */
    protected Intent makeContact2SelectorIntent(Context context, SelectorParamContext selectorParamContext)
    {
        Intent intent = ResizeNormalFragmentActivity.makeIntent(context, ContactSelectorFragment.class);
        intent.putExtra("title", selectorParamContext.getTitle());
        intent.putExtra("dataType", selectorParamContext.getDataType());
        intent.putExtra("hasSelfEnterprise", selectorParamContext.isHasSelfEnterprise());
        intent.putExtra("onlySelfEnterpriseUser", selectorParamContext.isOnlySelfEnterpriseUser());

        intent.putExtra("userInList", selectorParamContext.getUserInList());
        intent.putExtra("groupInList", selectorParamContext.getGroupInList());
        intent.putExtra("organizationInList", selectorParamContext.getOrganizationInList());
        intent.putExtra("accountInList", selectorParamContext.getAccountInList());

        intent.putExtra("userIgnoreList", selectorParamContext.getUserIgnoreList());
        intent.putExtra("groupIgnoreList", selectorParamContext.getGroupIgnoreList());
        intent.putExtra("organizationIgnoreList", selectorParamContext.getOrganizationIgnoreList());
        intent.putExtra("accountIgnoreList", selectorParamContext.getAccountIgnoreList());

        // A null list adds no extra at all. Ids with no local record are dropped. For example,
        // ["u1","u2"] with only u1 stored locally yields a one-element list.
        if(selectorParamContext.getUserSelectedList() != null)
        {
            ArrayList<DUserModel> list = new ArrayList<DUserModel>();
            for(String userId : selectorParamContext.getUserSelectedList())
            {
                DUserModel userModel = DUserModel.getUserById(userId);
                if(userModel != null)
                    list.add(userModel);
            }
            intent.putExtra("userSelectedList", list);
        }

        if(selectorParamContext.getGroupSelectedList() != null)
        {
            // Same lookup for groups: unknown ids are dropped, and an empty input list produces an
            // empty extra.
            ArrayList<DGroupModel> list = new ArrayList<DGroupModel>();
            for(String groupId : selectorParamContext.getGroupSelectedList())
            {
                DGroupModel groupModel = DGroupModel.getById(groupId);
                if(groupModel != null)
                    list.add(groupModel);
            }
            intent.putExtra("groupSelectedList", list);
        }

        if(selectorParamContext.getOrganizationSelectedList() != null)
        {
            // The loop variable is named groupId, but it holds the entries of the organization
            // selected list, which are looked up as DOrganizationModel.
            ArrayList<DOrganizationModel> list = new ArrayList<DOrganizationModel>();
            for(String groupId : selectorParamContext.getOrganizationSelectedList())
            {
                DOrganizationModel organizationModel = DOrganizationModel.getById(groupId);
                if(organizationModel != null)
                    list.add(organizationModel);
            }
            intent.putExtra("organizationSelectedList", list);
        }

        if(selectorParamContext.getAccountSelectedList() != null)
        {
            // Accounts are resolved the same way through DAccountModel.getById.
            ArrayList<DAccountModel> list = new ArrayList<DAccountModel>();
            for(String accountId : selectorParamContext.getAccountSelectedList())
            {
                DAccountModel accountModel = DAccountModel.getById(accountId);
                if(accountModel != null)
                    list.add(accountModel);
            }
            intent.putExtra("accountSelectedList", list);
        }

        // Fixed selections are passed as the raw values from the context, without the id-to-model
        // lookup used for the selected lists.
        intent.putExtra("userFixSelectedList", selectorParamContext.getUserFixSelectedList());
        intent.putExtra("groupFixSelectedList", selectorParamContext.getGroupFixSelectedList());
        intent.putExtra("organizationFixSelectedList", selectorParamContext.getOrganizationFixSelectedList());
        intent.putExtra("accountFixSelectedList", selectorParamContext.getAccountFixSelectedList());
        return intent;
    }

    @Override
    public void startBulletinListActivity(Context context, String groupId)
    {
        // The group must exist locally. If it does not, a short toast is shown and no screen
        // starts.
        DGroupModel groupModel = DGroupModel.getById(groupId);
        if(groupModel == null)
            Toast.makeText(context, "该群组不存在", Toast.LENGTH_SHORT).show();
        else {
            Intent intent = NormalFragmentActivity.makeIntent(context, BulletinListFragment.class);
            intent.putExtra("groupId", groupId);
            context.startActivity(intent);
        }
    }

    @Override
    public Intent makeBulletinDetailActivityIntent(Context context, String bulletinId) {
        // Builds the same Intent as startBulletinDetailActivity, for callers that need it without
        // starting it.
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinDetailFragment.class);
        intent.putExtra("bulletinId", bulletinId);
        return intent;
    }

    @Override
    public void startBulletinDetailActivity(Context context, String bulletinId)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinDetailFragment.class);
        intent.putExtra("bulletinId", bulletinId);
        context.startActivity(intent);
    }

    @Override
    public void startBulletinSendActivity(Context context, String groupId, BulletinModel bulletinModel)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinSendFragment.class);
        intent.putExtra("groupId",groupId);
        // The bulletin model is passed whole under the "model" key; it may be null.
        intent.putExtra("model", bulletinModel);
        context.startActivity(intent);
    }


    @Override
    public View getUserListItemView(Context context, View view, String imUserId)
    {
        // If no local user has this id, the lookup yields null, and that null is handed to
        // UserListItemView as is.
        return UserListItemView.getView(context, view, DUserModel.getUserById(imUserId));
    }

    @Override
    public void startBulletinVoiceActivity(Context context, String accountId, int defaultReceiveScope)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinVoiceEditFragment.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("defaultReceiveScope", defaultReceiveScope);
        context.startActivity(intent);
    }

    @Override
    public void startBulletinEditActivity(Context context, String accountId)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinTextEditFragment.class);
        intent.putExtra("accountId", accountId);
        context.startActivity(intent);
    }

    @Override
    public void startBulletinPicActivity(Context context, String accountId)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinPictureEditFragment.class);
        intent.putExtra("accountId", accountId);
        context.startActivity(intent);
    }

    @Override
    public void startBulletinSelectorActivity(Context context, String accountId)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, BulletinSelectorFragment.class);
        intent.putExtra("accountId",accountId);
        context.startActivity(intent);
    }

    @Override
    public Intent makeServiceCategoryActivityIntent(Context context, String categoryName)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactServiceCategoryFragment.class);
        intent.putExtra("title", categoryName);
        return intent;
    }

    @Override
    public Observable<DUserModel> rxGetUserById(final String userId)
    {
        return ContactHelper.rxGetUserById(userId);
    }

    @Override
    public void setAvatar(ImageView view, int type, String id, String name)
    {
        // The short overload uses a fixed 150 by 150 size.
        ContactAvatarManager.getInstance().setAvatar(view, type, id, name, 150, 150);
    }

    @Override
    public void setAvatar(ImageView view, int type, String id, String name, int width, int height)
    {
        ContactAvatarManager.getInstance().setAvatar(view, type, id, name, width, height);
    }

    @Override
    public void startAddFriend(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactStartAddFriendFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void startFriendApplyList(Context context)
    {
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactApplyFriendListFragment.class);
        context.startActivity(intent);
    }

    @Override
    public Intent makeCreateOrJoinCompanyFragmentIntent(Context context)
    {
        return NormalFragmentActivity.makeIntent(context, CreateOrJoinCompanyFragment.class);
    }
    @Override
    public Intent makeEnterpriseInviteFragmentIntent(Context context)
    {
        return NormalFragmentActivity.makeIntent(context, EnterpriseInviteFragment.class);
    }

    @Override
    public DEnterpriseModel getSelfEnterpriseSync(String eCode) throws Exception
    {
        return ContactEnterpriseSync.getSelfEnterpriseSync(eCode);
    }

    @Override
    public void goOnlineServicerChat(final Context context)
    {
        // Without a network, it posts a toast and returns before any dialog or request.
        if(!NetworkUtil.networkIsAvailable(context)) {
            BaseApplication.Instance.postToast("当前网络不可用，请检查你的网络设置。", Toast.LENGTH_SHORT);
            return;
        }
        // A one-element array lets the anonymous callbacks assign and read the dialog, because
        // captured locals must be effectively final.
        final ProgressDialog[] progressDialogs = new ProgressDialog[1];
        // In RxJava 1, the subscribeOn closest to the source wins, so getServicer runs on the io
        // scheduler. The later subscribeOn(mainThread) controls where the doOnSubscribe action
        // runs, so the dialog is created on the UI thread. observeOn then delivers every callback
        // on the UI thread.
        ContactService.Instance.getServicer().subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progressDialogs[0] = new ProgressDialog(context);
                        progressDialogs[0].setCancelable(false);
                        progressDialogs[0].setMessage("请稍候...");
                        progressDialogs[0].show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A TimeoutException shows the no-network message. Any other error shows
                        // the generic failure message on the dialog.
                        if(e instanceof TimeoutException && progressDialogs[0] != null) {
                            progressDialogs[0].error("当前网络不可用，请检查你的网络设置。", null);
                        } else {
                            progressDialogs[0].error("获取在线客服信息失败", null);
                        }
                    }

                    @Override
                    public void onNext(final DataResult<Object> stringDataResult) {
                        LogPrint.debug("getServicer", stringDataResult);
                        // There are three branches. Success with a dialog shows a success message
                        // and then opens the chat in its callback. Failure with a dialog shows the
                        // server's message from getM(). Success with no dialog opens the chat
                        // directly. A failure with no dialog does nothing.
                        if(stringDataResult.isS() && progressDialogs[0] != null) {
                            progressDialogs[0].success("正在跳转...", new Method.Action() {
                                @Override
                                public void invoke() {
                                    try {
                                        // The result object is re-parsed from its string form, and
                                        // its "id" and "name" fields select the chat. Casting
                                        // context to Activity requires an Activity; a
                                        // ClassCastException lands in the catch and is only
                                        // printed.
                                        JSONObject json = new JSONObject(stringDataResult.getR().toString());
                                        ModuleApiManager.getMsgCenterApi().goToActivityChat((Activity) context, null, JsonUtil.getString(json, "id"),
                                                JsonUtil.getString(json, "name"), 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if(!stringDataResult.isS() && progressDialogs[0] != null) {
                            progressDialogs[0].error(stringDataResult.getM(), null);
                        } else if(stringDataResult.isS()){
                            try {
                                JSONObject json = new JSONObject(stringDataResult.getR().toString());
                                ModuleApiManager.getMsgCenterApi().goToActivityChat((Activity)context, null, JsonUtil.getString(json, "id"),
                                        JsonUtil.getString(json, "name"), 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Plain holder of user attributes with protected fields and no behavior beyond the empty
     * constructor. Being nested, protected and static, it is reachable from this package and from
     * subclasses.
     */
    protected static class ExportUserModel
    {
        public ExportUserModel()
        {

        }

        protected String loginId;

        protected int status;

        protected String name;

        protected String namePY;

        protected String namePinYin;

        protected int sex;

        protected int secretLevel;

        protected String postDescription;

        protected String telephone;

        protected String mobile;

        protected String email;

        protected String picture;

        protected Date birthday;

        protected String description;

        protected String sID;

        protected String password;

        protected String diskQuota;

        protected String lastUpdatedBy;

        protected Date lastUpdatedDate;

        protected String orgId;

        protected String orgName;

        protected int type;

        protected String mobile2;

        protected String mobile3;

        protected String orgNamePY;

        protected String orgNamePinYin;

        protected boolean isFriend;

        protected String homeTelephone;

        protected int rank;

        protected int orderNo;

        protected int orgType;

        protected String firstAlphabet;

        protected String MoRenXingBiao;
        protected String userNum;
        protected String createdBy;
        protected Date createdDate;
        protected boolean isDeleted;
        protected String domain;
        protected String im;
        protected String fullName;
        protected String appPassword;
        protected String id;
        protected String sCode;
    }

    /**
     * Adapter passed to the sync steps for progress messages. It holds an optional callback, and
     * onChanged forwards each message to it when one is set.
     */
    public static class DataSyncListener
    {
        protected Method.Action1<String> action;

        /**
         * With no callback, every onChanged call is a no-op. syncGroupData and syncAccountData
         * rely on this.
         */
        public DataSyncListener()
        {

        }

        public DataSyncListener(Method.Action1<String> action)
        {
            this.action = action;
        }

        /**
         * Called by the sync steps with a message string. A null action makes the call do nothing.
         */
        public void onChanged(String message)
        {
            if(action != null)
                action.invoke(message);
        }
    }
}
