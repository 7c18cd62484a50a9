/*
 * Signs the user in without a typed user name or password and then opens the main screen. login
 * switches the layout to its in-progress state and runs remoteLogin on a worker thread: network
 * check, HttpRequestClient.login, device status check, then a fetch of the current user, with
 * failures posted as toasts. The static loginTime counter ties each attempt to the moment it
 * began; cancelLogin bumps it, and remoteLogin compares it between steps so a cancelled attempt
 * stops quietly. On success finishLogin stores the user, and the callback either starts a contact
 * sync and opens the main screen or first runs SyncDataActivity when base data is missing.
 */
package com.quaviro.sled.activity;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import bingo.sso.client.android.AuthenticationException;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithoutUPActivity extends CMBaseActivity {

    /**
     * Static, so the value survives across instances of this activity; it is only ever
     * incremented, and an attempt whose captured value no longer matches is treated as cancelled.
     */
    protected static volatile int loginTime = 0; // 登陆指令id，通过它来判断现在是否是重复登陆等情况，防止出现异常
    /**
     * Static flag that allows one automatic login per process; onCreate clears it the first time
     * it triggers.
     */
    protected static boolean autoLogin = true;
    protected SharedPrefManager spm;
    protected AccountManager accountManager;
    protected View loginingTextLayout;
    protected View loginLayout;
    protected View cancelLayout;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.login_without_up_activity);

        spm = SharedPrefManager.getInstance(this);
        accountManager = AccountManager.get(this);


        long timeNow = System.currentTimeMillis();
        // Auto-login fires only within 10000 ms of CMBaseApplication.appStartTime and only once.
        // For example, an activity created 4000 ms after start logs in at once, while one created
        // at 12000 ms waits for a tap.
        if (timeNow - CMBaseApplication.appStartTime < 10000 && autoLogin) {
            autoLogin = false;
            login();
        }

    }

    @Override
    protected void initViews() {
        super.initViews();

        loginingTextLayout = findViewById(R.id.logining_text_layout);
        loginLayout = findViewById(R.id.login_layout);
        cancelLayout = findViewById(R.id.cancel_layout);

        resetViews();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
    }

    /**
     * Idle state with only the login button showing; login() switches to the inverse layout.
     */
    protected void resetViews() {
        loginLayout.setVisibility(View.VISIBLE);
        cancelLayout.setVisibility(View.INVISIBLE);
        loginingTextLayout.setVisibility(View.INVISIBLE);
    }

    protected void login() {
        loginLayout.setVisibility(View.INVISIBLE);
        cancelLayout.setVisibility(View.VISIBLE);
        loginingTextLayout.setVisibility(View.VISIBLE);

        new Thread() {

            @Override
            public void run() {
                // The counter is captured before any remote work so remoteLogin's checks and the
                // final UI reset can tell whether cancelLogin ran in the meantime.
                final int curLoginTime = loginTime;
                try {
                    remoteLogin(curLoginTime, new Method.Action1E<JSONObject>() {
                        @Override
                        public void invoke(JSONObject userJson) throws Exception {

                            String userId = userJson.getString("id");
                            SharedPrefManager.getInstance(CMBaseApplication.Instance).setIsApnsForceLogin(true); // 设置未强制推出标志
                            // When base data already exists for this user, contacts sync on a
                            // separate thread while the main screen opens immediately; sync errors
                            // are only printed.
                            if (AuthManager.hasBaseData(userId)) {
                                new Thread() { // 同步数据
                                    @Override
                                    public void run() {
                                        try {
                                            ModuleApiManager.getContactApi().syncData();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                                goMainActivity();
                            } else { // 全量数据更新
                                // Without base data, SyncDataActivity receives the user id and the
                                // current loginTime, and the main screen opens only if it returns
                                // RESULT_OK.
                                Intent mIntent = new Intent(LoginWithoutUPActivity.this, SyncDataActivity.class);
                                mIntent.putExtra("loginId", "");
                                mIntent.putExtra("userId", userId);
                                mIntent.putExtra("loginNumId", loginTime);
                                startActivityForResult(mIntent, new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == RESULT_OK) {
                                            goMainActivity(); // 首先获取基础数据，然后需要更新登陆状态
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The one-second pause delays the reset below after each attempt. Exceptions
                    // from remoteLogin or the callback are printed and swallowed, so the reset
                    // still runs.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The views return to idle only if no cancel happened since this attempt
                        // began; after a cancel, cancelLogin has already reset them.
                        if (curLoginTime == loginTime) {
                            resetViews();
                        }
                    }
                });
            }

        }.start();
    }

    protected void goMainActivity() {
        Intent mainIntent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(getActivity());
        getActivity().startActivity(mainIntent);
        finish();
    }


    protected void cancelLogin() {
        resetViews();
        // Incrementing makes every pending attempt's captured value stale, so remoteLogin stops at
        // its next check and no result from the old attempt is applied.
        loginTime++;
    }

    /**
     * Returns without calling the callback on any failure or cancel; the callback runs only after
     * finishLogin has stored the user.
     */
    protected void remoteLogin(final int curTime, final Method.Action1E<JSONObject> callback) throws Exception {
        boolean netEnabled = NetworkUtil.checkNetwork(this);
        if (!netEnabled) { // 网络不可用
            CMBaseApplication.Instance.postToast("当前网络不可用，请检查你的网络设置。", Toast.LENGTH_LONG);
            return;
        }
        boolean ok = false;
        String errorString = null;
        try {
            // Login is attempted with null credentials. Only unknown-host and authentication
            // exceptions set a message; any other exception leaves errorString null, and with ok
            // still false the generic refusal message is used below.
            ok = HttpRequestClient.login(null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof UnknownHostException) {
                errorString = "网络不给力，请检查网络。";
            }
            if (e instanceof AuthenticationException || e instanceof HttpRequestClient.AuthException) {
                errorString = e.getMessage();
            }
        }

        // This check is repeated before and after each network call, because a cancel can land
        // during any of them.
        if (curTime != loginTime) // 超时检查，防止下面代码出错
            return;

        if (!ok && TextUtils.isEmpty(errorString))
            errorString = "服务器拒绝登录，请与管理员联系。";
        if (!TextUtils.isEmpty(errorString)) {
            CMBaseApplication.Instance.postToast(errorString, Toast.LENGTH_LONG);
        } else {

            if (curTime != loginTime) // 超时检查，防止下面代码出错
                return;

            Object[] re = getDeviceStatus(this);

            if (curTime != loginTime) // 超时检查，防止下面代码出错
                return;

            // re[0] holds a Boolean, so equals(false) selects the failure case, and re[1] carries
            // its message.
            if (re[0].equals(false)) {
                CMBaseApplication.Instance.postToast((String) re[1], Toast.LENGTH_LONG);

            } else {

                if (curTime != loginTime) // 超时检查，防止下面代码出错
                    return;

                re = getCurUserInfoSuccess(this);

                if (curTime != loginTime) // 超时检查，防止下面代码出错
                    return;

                if (re[0].equals(false)) {
                    CMBaseApplication.Instance.postToast((String) re[1], Toast.LENGTH_LONG);
                } else {
                    // Index 2 exists only in the success array returned by getCurUserInfoSuccess.
                    JSONObject curUser = (JSONObject) re[2];
                    finishLogin(curUser);
                    callback.invoke(curUser);
                }
            }
        }
    }


    /**
     * Name and id are read first, so a missing field throws JSONException before any login state
     * is stored; the stored password is blank because none was typed.
     */
    protected void finishLogin(JSONObject userJson) throws JSONException {
        String userName = userJson.getString("name");
        String userId = userJson.getString("id");
        AuthManager.loginSuccess(userId, userName, "", false);
        spm.setLoginName(userName);
        spm.setLoginUserId(userId);
        spm.setLoginPwd("");
        AuthManager.loginSuccess(false);
    }

    /**
     * Returns {isOk, errorMessage}. Without the HAS_DEVICE_SECURITY flag the result is {true,
     * null} with no server call. Statuses 0 and 2 both try bindDevice and fail with the
     * sync-failure string if it returns false; 1 passes; 3 to 7 fail with fixed messages; any
     * other value fails with a generic message.
     */
    public static Object[] getDeviceStatus(Context mContext) {
        boolean isOk = true;
        String errorMessage = null;
        if (ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY) { // 需要验证设备信息
            int device_status = HttpRequestClient.getDeviceStatus();
            if (device_status == 0) {// 设备没有被绑定，则进行绑定，如果绑定失败，退出
                isOk = HttpRequestClient.bindDevice();
                if (!isOk) {
                    errorMessage = mContext.getText(R.string.login_sync_fail).toString();
                }
            } else if (device_status == 1) {
                isOk = true;
            } else if (device_status == 2) {
                isOk = HttpRequestClient.bindDevice();
                if (!isOk) {
                    errorMessage = mContext.getText(R.string.login_sync_fail).toString();
                }
            } else if (device_status == 3) {
                isOk = false;
                errorMessage = "当前用户已被禁止在此设备上登录，请联系管理员解决此问题。";
            } else if (device_status == 4) {
                isOk = false;
                errorMessage = "设备遗失";
            } else if (device_status == 5) {
                isOk = false;
                errorMessage = "当前用户绑定的设备已超出限制数量，请解除已有的设备绑定后再尝试登录。";
            } else if (device_status == 6) {
                isOk = false;
                errorMessage = "用户不存在。";
            } else if (device_status == 7) {
                isOk = false;
                errorMessage = "服务出现异常！";
            } else {
                isOk = false;
                errorMessage = "获取设备数据失败！";
            }
        }
        return new Object[]{isOk, errorMessage};
    }

    /**
     * Returns {true, null, userJson} on success or {false, message} otherwise. The first entry of
     * the results array is taken as the user. An empty id or any exception, such as an empty
     * array, falls through to the sync-failure message. orgType defaults to 1 when absent, so
     * under IS_GZMTR_EXTERNAL a user without it is rejected.
     */
    protected static Object[] getCurUserInfoSuccess(Context mContext) {
        try {
            JSONObject re = HttpRequestClient.getContextUser();

            // 获取登录结果与当前用户包商版外部用户关系，并判断证书与用户关系是否能登录，
            final JSONObject curUserJson = re.getJSONArray("results").getJSONObject(0);
            String userId = curUserJson.getString("id");
            if (userId != null && !userId.equals("")) {
                // Stored globally before the orgType check, so it is set even when the user is
                // then rejected.
                CommonStatic.currUserJson = curUserJson;
                int orgType = JsonUtil.getInteger(curUserJson, "orgType",  1);// 用户属性orgType，1为内部用户，2为外部用户
                if (orgType == 1 && ATCompileUtil.IS_GZMTR_EXTERNAL) {
                    // 包商版，不是外部用户则不能登录，防止可能出现两个证书信息的用户登录
                    return new Object[]{false, String.format("内部用户没法使用%s！", mContext.getResources().getString(R.string._app_name))};
                } else if (orgType == 2 && !ATCompileUtil.IS_GZMTR_EXTERNAL) {
                    // 非包商版，外部用户不能登录
                    return new Object[]{false, String.format("外部用户没法使用%s！", mContext.getResources().getString(R.string._app_name))};
                } else {
                    return new Object[]{true, null, curUserJson};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Object[]{false, mContext.getText(R.string.login_sync_fail).toString()};
    }
}
