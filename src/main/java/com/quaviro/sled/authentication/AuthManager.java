/*
 * Keeps the app-wide login session in static state: the preference manager `spm` and the in-memory
 * `currentLoginInfo`. On first use the class tries to restore the last session from saved
 * preferences. A login runs through `loginSuccess` into `setCurrentUser`. When the user changes,
 * that method swaps the ActiveAndroid/DBFlow database for the new user, copies recent messages
 * from an older per-user database file if one exists, starts the HTTP retry thread and builds a
 * new `LoginInfo`; an ordered `ACTION_LOGIN_SUCCESS` broadcast follows. `logout` undoes this: it
 * turns off auto-login, may open the login screen, sends a local logout broadcast, clears the
 * session, disposes the databases and stops the retry thread.
 */
package com.quaviro.sled.authentication;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.DatabaseHelper;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.CMActiveAndroidListener;
import com.quaviro.sled.db.MyDatabaseHolder;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.HttpRetry;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.config.FlowLog;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AuthManager{
    /**
     * Saved login state read and written across this class: the auto-login flag, user id, login
     * name, password, admin flag and last login time.
     */
    protected static SharedPrefManager spm;
    static {
        // `currentLoginInfo` is declared below without an initializer, so a session that
        // `tryAutoLogin` sets here is not reset when that declaration is reached.
        spm = SharedPrefManager.getInstance(CMBaseApplication.Instance);
        // With false, a failed restore logs out without opening the login screen.
        tryAutoLogin(false);
    }
    protected static LoginInfo currentLoginInfo;

    /**
     * Takes one of two branches. If a forced relogin is set and `getCurVerCount()` is 0,
     * auto-login is switched off and the server URLs are saved, leaving no session. Otherwise,
     * when the flag is "1" and a user id is stored, the session is rebuilt from preferences, then
     * dropped again if the user has no model or no base data. Any Throwable during the restore
     * leads to `logout(false)`, with a further failure only printed.
     */
    public static void tryAutoLogin(boolean isNeedBackLoginActivity) {
        if(ATCompileUtil.ATGlobal.MUST_RELOGIN && AppSharedPreferences.getCurVerCount() == 0) {
            spm.setLoginAutoLogin("0");
            ServerSetting.saveUrls();
        }
        else if("1".equals(spm.getLoginAutoLogin())
           && !TextUtils.isEmpty(spm.getLoginUserId())) {
            try{
                loginSuccess(true);
                if(getLoginInfo().getUserModel() == null
                    || !hasBaseData(spm.getLoginUserId()))
                    logout(isNeedBackLoginActivity);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                try {
                    logout(false);
                }catch (Throwable dd) {
                    dd.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks only the in-memory session; `LoginInfo.isLogin` reads the persisted flag.
     */
    public static boolean isLogin() {
        return currentLoginInfo != null;
    }

    public static LoginInfo getLoginInfo() {
        return currentLoginInfo;
    }
    
    public static void setLoginInfo(LoginInfo loginInfo) {
        currentLoginInfo = loginInfo;
    }

    /**
     * Updates only the stored password; the `passWord` of the current `LoginInfo` keeps its old
     * value.
     */
    public static void setPassword(String password) {
        SharedPrefManager.getInstance(BaseApplication.Instance).setLoginPwd(password);
    }

    /**
     * Unlike `loginSuccess(boolean)`, this leaves the auto-login flag and last login time
     * untouched. It sends the broadcast through `currentActivity`, so that field must not be null
     * here.
     */
    public static void loginSuccess(String user_id,  String loginName, String loginPwd, boolean isAdmin){
        setCurrentUser(user_id, loginName, loginPwd, isAdmin);
        Intent intent = new Intent(CommonStatic.ACTION_LOGIN_SUCCESS);
        CMBaseApplication.currentActivity.sendOrderedBroadcast(intent, null);
    }

    /**
     * Always records the time and turns auto-login on. Only when `is_send` is true does it rebuild
     * the session from the stored values and broadcast through the application object.
     */
    public static void loginSuccess(boolean is_send) {
        spm.setLoginLastDate(""+ System.currentTimeMillis());
        spm.setLoginAutoLogin("1");
        if(is_send){
            setCurrentUser(spm.getLoginUserId(), spm.getLoginName(), spm.getLoginPwd(), spm.isAdmin());
            Intent intent = new Intent(CommonStatic.ACTION_LOGIN_SUCCESS);
            CMBaseApplication.Instance.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * The database switch runs only when there is no session or the user id differs. A repeat
     * login by the same user just refreshes the `LoginInfo` and the steps after the switch.
     */
    protected static void setCurrentUser(String user_id, String login_name, String login_pwd, boolean isAdmin) {
        if(!isLogin() || !getLoginInfo().getUserId().equals(user_id)) {
            // The previous user's database and the DBFlow setup are released first, so the
            // listener below sets DBFlow up again against the new user's file.
            if(com.activeandroid.ActiveAndroid.isInitialized()) {
                com.activeandroid.ActiveAndroid.dispose();
                FlowManager.destroy();
            }
            // The database name is built from the user id, so each user gets a separate file.
            com.activeandroid.ActiveAndroid.initialize(BaseApplication.Instance,
                    SQLiteDatabaseCompat.DEFAULT_TYPE,
                    SQLiteDatabaseCompat.getDbNameByType(user_id, SQLiteDatabaseCompat.DEFAULT_TYPE),
                    1024, true, new CMActiveAndroidListener() {
                // Stays null until the first database callback; it belongs to this listener only.
                MyDatabaseHolder databaseHolder;

                @Override
                public void onCreate(SQLiteDatabaseCompat db) {
                    super.onCreate(db);
                    checkInitDbFlow(db);
                    databaseHolder.onCreate();
                }

                @Override
                public void onOpen(SQLiteDatabaseCompat db) {
                    super.onOpen(db);
                    checkInitDbFlow(db);
                    databaseHolder.onOpen();
                }

                @Override
                public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
                    super.onUpgrade(db, oldVersion, newVersion);
                    checkInitDbFlow(db);
                    databaseHolder.onUpgrade(oldVersion, newVersion);
                }

                // Whichever of onCreate, onOpen or onUpgrade fires first sets up DBFlow with the
                // database ActiveAndroid just opened. Later callbacks reuse the same holder, so
                // FlowManager is initialized only once per login switch.
                protected void checkInitDbFlow(SQLiteDatabaseCompat db) {
                    if(databaseHolder == null) {
                        FlowManager.initContext(BaseApplication.Instance);
                        databaseHolder = new MyDatabaseHolder(db);
                        FlowManager.init(databaseHolder);
                        FlowLog.setMinimumLoggingLevel(FlowLog.Level.D);
                    }
                }
            });
            // Opens the new user's database before the copy below goes through FlowManager model
            // adapters.
            Cache.openDatabase();
            // An older database named after the user id with a "-jm" suffix is copied and then
            // deleted, so this copy runs at most once per file.
            File oldDbFile = BaseApplication.Instance.getDatabasePath(user_id + "-jm");
            if(oldDbFile.exists()) {
                // The callbacks are empty so the old file is opened as it is, with no schema
                // created or upgraded.
                SQLiteOpenHelperCompat helper = new SQLiteOpenHelperCompat(CMBaseApplication.Instance,
                        oldDbFile.getAbsolutePath() , DatabaseHelper.getDbVersion(CMBaseApplication.Instance)) {
                    @Override
                    public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
                        // do nothing
                    }

                    @Override
                    public void onCreate(SQLiteDatabaseCompat db) {

                    }
                    @Override
                    public void onOpen(SQLiteDatabaseCompat db) {
                    }
                };
                SQLiteDatabaseCompat db = helper.getWritableDatabase();
                // Returns one row per `talk_with_id`, which yields one entry for each
                // conversation, leaving out messages whose `msg_type` is -1.
                String sqlString = "select * from new_message where msg_type!=-1 GROUP BY talk_with_id";
                Cursor cr = db.rawQuery(sqlString,null);
                // The conversations are collected and the cursor closed before the
                // per-conversation queries reuse `cr`.
                List<DMessageModel> groupbyData = new ArrayList<DMessageModel>();

                while(cr.moveToNext()){
                    DMessageModel groupbyModel = FlowManager.getModelAdapter(DMessageModel.class)
                            .loadFromCursor(cr);
                    groupbyData.add(groupbyModel);
                }
                cr.close();
                // For each conversation, up to 20 of the newest messages are marked visible and
                // saved into the new user's database. A conversation with 50 messages keeps its
                // latest 20; the rest are lost when the old file is deleted.
                for(DMessageModel groupbyModel : groupbyData) {
                    // quotes in the id are doubled so the literal stays intact
                    sqlString = "select * from new_message where msg_type!=-1"
                            + " and talk_with_id='" + String.valueOf(groupbyModel.getTalkWithId()).replace("'", "''") + "'"
                            + " order by send_time desc limit 20";
                    cr = db.rawQuery(sqlString,null);
                    while(cr.moveToNext()){
                        DMessageModel msgModel = FlowManager.getModelAdapter(DMessageModel.class)
                                .loadFromCursor(cr);
                        msgModel.setVisible(true);
                        msgModel.save();
                    }
                    cr.close();
                }
                helper.close();
                // Deleted only after the helper is closed.
                oldDbFile.delete();
            }
        }

        // From here on, the steps run on every call, including a repeat login by the same user.
        SharedPrefManager.getInstance(CMBaseApplication.Instance).setLastLoginName(login_name);
        // `logout` stops this thread.
        HttpRetry.startRetryThread(user_id);
        currentLoginInfo = new LoginInfo();
        currentLoginInfo.setUserId(user_id);
        currentLoginInfo.setLoginId(login_name);
        currentLoginInfo.setPassWord(login_pwd);
        currentLoginInfo.setAdmin(isAdmin);
        // Keeps the persisted flag in line with the in-memory session.
        LoginInfo.setIsLogin(true);
        EnterpriseUtil.reloadDiskUrl();
    }

    /**
     * Delegates to the contact module; `tryAutoLogin` logs out when this is false.
     */
    public static boolean hasBaseData(String userId) {
       return ModuleApiManager.getContactApi().hasBaseData(userId);
    }

    public static void logout() {
        logout(true);
    }

    /**
     * With false, the login screen is never opened.
     */
    public static void logout(boolean isNeedBackLoginActivity) {
        new Throwable().getStackTrace();
        HttpRequestClient.logout();

        ModuleApiManager.getDiskApi().resetDiskUtil();
        spm.setLoginAutoLogin("0");
        // The login screen opens only in the main process (the one whose name equals the package
        // name) and only when `LoginActivity` is not already showing. A null `currentActivity`
        // counts as not showing.
        String curProcessName = Util.getCurProcessName(CMBaseApplication.Instance);
        if (isNeedBackLoginActivity
                && curProcessName.equals(AppGlobal.packageName)
                && (CMBaseApplication.currentActivity == null
                || !CMBaseApplication.currentActivity.getClass().getSimpleName().equals("LoginActivity"))) {
            ModuleApiManager.getAuthApi().goLoginActivity(CMBaseApplication.Instance);
        }
        // Login sends an ordered application broadcast; logout sends a local broadcast instead.
        Intent sintent = new Intent(CommonStatic.ACTION_LOGOUT);
        CMBaseApplication.Instance.sendLocalBroadcast(sintent);
        currentLoginInfo = null;
        LoginInfo.setIsLogin(false);
        // Releasing the database here means the next `setCurrentUser` initializes a fresh one,
        // even for the same user id.
        if(com.activeandroid.ActiveAndroid.isInitialized()) {
            com.activeandroid.ActiveAndroid.dispose();
            FlowManager.destroy();
        }
        HttpRetry.stopRetryThread();
    }
}
