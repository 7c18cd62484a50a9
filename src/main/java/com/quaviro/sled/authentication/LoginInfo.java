/*
 * Holds one user's session details: user id, login id, password, admin flag and a user model that
 * is loaded on demand and cached. Static helpers keep a persisted login flag in a private
 * preferences file named "LoginInfo" and decide whether another user shares the current enterprise
 * code or is a friend.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

public class LoginInfo {
    protected String userId;
    protected String loginId;
    protected String passWord;
    protected boolean isAdmin;
    protected BlogAccountModel blogAccountModel;
    /**
     * Opened lazily by `getSp`; shared by all instances.
     */
    protected static SharedPreferences sp;
    protected DUserModel userModel;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String user_id) {
        this.userId = user_id;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * The flag is also written to `SharedPrefManager`, which is where
     * `AuthManager.loginSuccess(true)` reads it back when restoring a session.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
        SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        spm.setIsAdmin(admin);
    }

    /**
     * Looks up the enterprise by the user's code and compares its owner id with this user's id. It
     * reads the `userModel` field directly. If that field is not loaded yet, or the lookup fails,
     * the exception is caught and false is returned.
     */
    public boolean isOwner(){
        boolean isOwner = false;
        try {
            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(userModel.getECode());
            if(userModel.getUserId().equals(model.getOwnerId())){
                isOwner = true;
            }
            return isOwner;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the model by `userId` on first use and caches it. A null result is not cached, so the
     * next call queries again.
     */
    public DUserModel getUserModel() {
        if(userModel == null)
            userModel = DUserModel.getUserById(userId);
        return userModel;
    }

    public  void setUserModel(DUserModel model) {
        userModel = model;
    }
    /**
     * Drops the cached model so the next read comes from the database.
     */
    public  DUserModel reloadUserModel() {
        resetUserModel();
        return getUserModel();
    }

    public  void resetUserModel() {
        userModel =  null;
    }

    /**
     * Queries the account again on every call and needs a non-null user model for the name.
     */
    public BlogAccountModel getBlogAccountModel() {
        blogAccountModel = MicroblogOperateApi.getCurrentMicroblogAccount(userId,getUserModel().getName(),0);
        return blogAccountModel;
    }

    protected static SharedPreferences getSp() {
        if (sp == null)
            sp = CMBaseApplication.Instance.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        return sp;
    }

    public static void setIsLogin(boolean isLogin) {
        LogPrint.debug("LoginInfo", "setIsLogin:"+isLogin);
        // `commit` writes synchronously before returning.
        getSp().edit().putBoolean("isLogin", isLogin).commit();
    }


    /**
     * False when the flag was never written (nobody has logged in yet). This differs from
     * AuthManager.isLogin, which checks the in-memory session.
     */
    public static boolean isLogin() {
        boolean isLogin = getSp().getBoolean("isLogin", false);
        LogPrint.debug("LoginInfo", "getIsLogin:" + isLogin);
        return isLogin;
    }

    /**
     * With no current code, this is true only when the target has none either. When both codes are
     * set, they must be equal. A current code with an empty target gives true, e.g. "A" against ""
     * returns true.
     */
    public static boolean isSameCompany(String targetECode) {
        String curECode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
        if(TextUtils.isEmpty(curECode)) {
            return TextUtils.isEmpty(targetECode);
        }
        else if(!TextUtils.isEmpty(curECode) && !TextUtils.isEmpty(targetECode)) {
            return curECode.equals(targetECode);
        }
        return true;
    }

    public static boolean isSameCompanyOrIsFriend(DUserModel targetUser) {
        return isSameCompanyOrIsFriend(targetUser, false);
    }

    /**
     * A null user returns `defaultReturn`. Otherwise a friend counts, as does a user in the same
     * company by `isSameCompany`.
     */
    public static boolean isSameCompanyOrIsFriend(DUserModel targetUser, boolean defaultReturn) {
        if(targetUser != null) {
            return targetUser.isFriend() || isSameCompany(targetUser.getECode());
        }
        return defaultReturn;
    }
}
