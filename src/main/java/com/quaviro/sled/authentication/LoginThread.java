/*
 * Logs a user in with a name and password on a worker thread. It clears the old session, logs in
 * over HTTP, checks the device binding and fetches the current user. It then saves the credentials
 * and the user record, refreshes the enterprise record, and reports through the empty hooks
 * onSuccess, onError and onCancel, which subclasses override and which run on this thread. A
 * static counter, curLoginNumId, numbers each login: a newer LoginThread or cancel() bumps it, and
 * checkLoginNum between steps aborts the superseded login. The catch block then routes that abort
 * to onCancel instead of onError.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.sso.client.android.AuthenticationException;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.net.UnknownHostException;

import org.json.JSONObject;

public class LoginThread extends Thread {
    //当前登录编号
    protected static volatile int curLoginNumId;

    protected Context context;
    protected String userName;
    protected String passWord;
    /** 登录编号 */
    protected int loginNum;
    protected boolean saveLoginInfo;

    public LoginThread(Context context, String userName, String passWord, boolean saveLoginInfo){
        ++curLoginNumId;
        this.context = context;
        this.userName = userName;
        this.passWord = passWord;
        loginNum = curLoginNumId;
        this.saveLoginInfo = saveLoginInfo;
    }

    /**
     * Bumps the counter without interrupting the thread, so the running login only stops at its
     * next checkLoginNum and then reports through onCancel.
     */
    public static void cancel(){
        ++curLoginNumId;
    }

    @Override
    public void run() {
        super.run();
        try {
            // The refuse flag, the previous session and the cookie store are all reset before
            // login, so no state from an earlier user carries into this request.
            HttpRequestClient.isServerRefuse = false;

            HttpRequestClient.logout();

            // The remembered name is stored before the login attempt, so it is kept even if the
            // login then fails.
            if(saveLoginInfo) {
                SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
                spm.setRememberName(userName);
            }

            HttpRequest.setCookieStore(null);
            boolean loginSuc = HttpRequestClient.login(userName, passWord, false);
            // A plain Exception is not one of the types getErrorMsg unwraps, so the user sees the
            // default sync-failure text.
            if(!loginSuc)
                throw new Exception("login fail!");
            checkLoginNum();
            OObject<String> bindFlag = new OObject<String>();
            bindDeviceStatus(bindFlag);
            checkLoginNum();

            // These are read before saveLoginData overwrites them. If the app was already logged
            // in as this same user but the enterprise code changed (compared ignoring case), the
            // code switches enterprise, logs out and fails the login.
            boolean isLoginingBeforeRequest = ModuleApiManager.getAuthApi().isLogin();
            String userIdBeforeRequest = SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId();
            String beforeECode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
            String beforeEName = SharedPrefManager.getInstance(CMBaseApplication.Instance).getEName();

            DUserModel userModel = getContextUser();
            if(isLoginingBeforeRequest && userModel.getUserId().equals(userIdBeforeRequest)
                    && !StringUtil.isEqualsNoCaseEmptyOrNull(beforeECode, userModel.getECode())){
                EnterpriseUtil.changeEnterpriseAndLogout(userModel.getECode(), userModel.getEName(), beforeEName);
                throw new Exception("enterprise changed!");
            }

            // Reads currUserJson, which getContextUser has just replaced with this user's JSON.
            boolean isAdmin = JsonUtil.getBoolean(CommonStatic.currUserJson, "isAdmin");

            // The flag is empty when device security is off or no bind happened, so nothing is
            // stored then.
            if(!TextUtils.isEmpty(bindFlag.get())){
                SharedPrefManager.getInstance(context).setLoginFlag(userModel.getUserId(), bindFlag.get());
            }
            checkLoginNum();
            AuthManager.loginSuccess(userModel.getUserId(), userName, passWord, isAdmin);
            saveLoginData(userModel, isAdmin);
            // The user row is only inserted when no local record exists for this userId; an
            // existing row is left as it is.
            if(!DUserModel.isExists(userModel.getUserId()))
                userModel.save();

            // The enterprise refresh has its own try, so a failure here is only printed and the
            // login still succeeds.
            try {
                if(!"sole.com".equals(userModel.getECode())){
                    DEnterpriseModel enterpriseModel = ModuleApiManager.getContactApi().getSelfEnterpriseSync(userModel.getECode());
                    if(enterpriseModel != null){
                        // Deleting first and then saving leaves a single stored enterprise row for
                        // this code. The following update copies the enterprise name onto every
                        // stored user with the same code.
                        DEnterpriseModel.delEnterpriseByECode(userModel.getECode());
                        enterpriseModel.setECode(userModel.getECode());
                        enterpriseModel.save();
                        if((!TextUtils.isEmpty(userModel.getECode())) && (!TextUtils.isEmpty(enterpriseModel.getName()))){
                            new Update<>(DUserModel.class)
                                    .set(DUserModel_Table.eName.eq(enterpriseModel.getName()))
                                    .where(DUserModel_Table.eCode.eq(userModel.getECode()))
                                    .execute();
                        }
                        EnterpriseUtil.reloadDiskUrl();
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }

            onSuccess(loginNum, userModel);
        }catch (Exception e){
            e.printStackTrace();
            if(loginNum == curLoginNumId)
                onError(getErrorMsg(e));
            else
                onCancel();
        }
    }

    private void saveLoginData(DUserModel userModel, boolean isAdmin){
        SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);

        spm.setLoginName(userName);
        spm.setLoginUserId(userModel.getUserId());
        spm.setLoginPwd(passWord);
        spm.setIsAdmin(isAdmin);
        spm.saveECode(userModel.getECode());
        spm.saveEName(userModel.getEName());
        AuthManager.loginSuccess(false);
    }

    protected void checkLoginNum() throws Exception{
        if(loginNum != curLoginNumId)
            throw new Exception("login cancel!");
    }

    /**
     * Returns the sync-failure resource text by default, a network message for
     * UnknownHostException, and the exception's own message for the authentication and
     * CustomException types.
     */
    protected String getErrorMsg(Exception e){
        String msg = context.getText(com.quaviro.sled.common.R.string.login_sync_fail).toString();
        if(e instanceof UnknownHostException)
            msg = "网络不给力，请检查网络。";
        else if(e instanceof AuthenticationException || e instanceof HttpRequestClient.AuthException || e instanceof CustomException)
            msg = e.getMessage();
        return msg;
    }


    protected void onSuccess(int loginNum, DUserModel userModel){

    }

    protected void onError(String errorMsg){

    }

    protected void onCancel(){

    }

    /**
     * Does nothing when device security is off, which leaves bindFlags empty. Status 0 or 2
     * triggers a bind and status 1 passes. Statuses 3 to 7 and any unknown value throw a
     * CustomException, whose message getErrorMsg passes on to onError.
     */
    protected static void bindDeviceStatus( OObject<String> bindFlags) throws CustomException {
        if(!ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY)
            return;
        int bindStatus = HttpRequestClient.getDeviceStatus();
        if(bindStatus == 0){
            if(!bindDevice(bindFlags))
                throw new CustomException("绑定设备失败。");
        }else if(bindStatus == 1){
            // already bound, nothing to do
        }else if(bindStatus == 2){
            if(!bindDevice(bindFlags))
                throw new CustomException("绑定设备失败。");
        } else if(bindStatus == 3){
            throw new CustomException("当前用户已被禁止在此设备上登录，请联系管理员解决此问题。");
        }else if(bindStatus == 4){
            throw new CustomException("设备遗失");
        }else if(bindStatus == 5){
            throw new CustomException("当前用户绑定的设备已超出限制数量，请解除已有的设备绑定后再尝试登录。");
        }else if(bindStatus == 6){
            throw new CustomException("用户不存在。");
        }else if(bindStatus == 7){
            throw new CustomException("服务出现异常！");
        }else
            throw new CustomException("获取设备数据失败！");
    }


    /**
     * Reads the first entry of "results" and clears lastUpdatedDate. It publishes the JSON to
     * currUserJson only once the userId is non-blank. A missing orgType counts as 1; 1 is rejected
     * in the external build and 2 in the other build, while any other value passes. Any other
     * failure is rethrown as a CustomException with a generic message.
     */
    public static DUserModel getContextUser() throws Exception
    {
        try {
            JSONObject userJson = HttpRequestClient.getContextUser().getJSONArray("results").getJSONObject(0);
            DUserModel userModel = GsonFactory.getGson().fromJson(userJson.toString(), DUserModel.class);
            userModel.setLastUpdatedDate(null);
            if(StringUtil.isNullOrWhiteSpace(userModel.getUserId()))
                throw new CustomException("获取的userId为空！");
            CommonStatic.currUserJson = userJson;
            int orgType = JsonUtil.getInteger(userJson, "orgType", 1);
            if(orgType == 1 && ATCompileUtil.IS_GZMTR_EXTERNAL)
                throw new CustomException(String.format("内部用户没法使用%s！", CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string._app_name)));
            else if(orgType == 2 && (!ATCompileUtil.IS_GZMTR_EXTERNAL))
                throw new CustomException(String.format("外部用户没法使用%s！", CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string._app_name)));
            return userModel;
        } catch (Exception e) {
            e.printStackTrace();
            if(e instanceof CustomException)
                throw e;
            throw new CustomException("获取个人信息失败！");
        }
    }

    /**
     * On failure it shows a short toast and returns false, and bindDeviceStatus then turns that
     * into a CustomException.
     */
    private static boolean bindDevice(OObject<String> bindFlag){
        boolean success = false;
        if(HttpRequestClient.bindDeviceWithStatus(bindFlag))
            success = true;
        else
            CMBaseApplication.Instance.postTopToast(CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string.login_sync_fail).toString(), Toast.LENGTH_SHORT);
        return success;
    }
}
