/*
 * Drives a gesture-lock screen that either checks a drawn pattern against the stored one or, when
 * none is stored, has the user draw a new pattern twice and saves it. LockView reports each
 * finished path to onPathSelected. That method turns the point queue into a comma string and picks
 * check or setup by whether the setting API returns a stored pattern. Every outcome is posted as a
 * message code to myHandler, whose switch updates the views, shared preferences and settings and
 * may finish the screen. The fields first, second and validateCount carry state across drawings,
 * and a receiver flags Home and recent-apps presses in shared preferences.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.LockThumbView;
import com.quaviro.sled.view.LockView;
import com.quaviro.sled.view.PointPathListener;

import java.util.Queue;

/**
 * 设置与验证手势密码的界面
 *
 */
public class LockScreenFragment extends CMBaseFragment implements View.OnClickListener, PointPathListener {
    /**
     * 手势密码
     */
    private static final int LOCK_SCREEN_REFRESH = 10;

    /**
     * Each code below is a distinct msg.what value switched on in myHandler, so a new code must
     * not reuse an existing number.
     */
    private static final int LOCK_SCREEN_REFRESH_FIRST = 11;

    private static final int LOCK_SCREEN_REFRESH_SECOND = 12;

    private static final int LOCK_SCREEN_SUCCESS = 13;

    private static final int LOCK_RESET = 14;

    private static final int UNLOCK_SUCCESS = 15;

    private static final int UNLOCK_FAIL = 16;

    private static final int TIP = 17;

    private static final int CANCEL_GESTER_SETTING = 18;

    private static final int LOCK_SCREEN_OPERATE = 19;

    private static final int CANCEL_LOCK_SCREEN_OPERATE = 20;

    private static final int DETELE_FIRST_GESUTRE = 21;

    private Button backBtn, okBtn;
    private LockView lockView;               //手势解锁
    private LockThumbView thumbView;         //手势轨迹缩略图
    private ImageView photoIv, cancelIv;
    private TextView tipTv, titleTv, nameTv, emailTv, forgetTv;
    private DUserModel user;

    private HomeKeyEventBroadCastReceiver receiver;

    /**
     * Holds the serialized first setup drawing, e.g. "1,5,9,". Null means the next valid drawing
     * counts as the first. It is reset to null after a mismatch or when the user taps cancel_iv.
     */
    private String first = null;             //第一次输入的手势
    private String second = null;            //第二次输入的手势
    private boolean isAuth;
    /**
     * Counts failed unlocks on a screen that allows going back. initData sets it to -1 when
     * canBack is false, which stops both the counting and the auto-close in UNLOCK_FAIL.
     */
    private int validateCount = 0;           //验证次数

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters declared on the layout's root element
        // are not applied.
        return inflater.inflate(R.layout.activity_lock_screen_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isAuth = false;
        // initLockView dereferences lockView, so initViews must already have assigned it by this
        // point.
        initLockView();

        // The null check keeps one receiver registration per fragment instance even if the view is
        // recreated; onDestroy unregisters it.
        if (receiver == null)
            initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the auth API reports no login, the screen closes before any user data is read.
        if (!ModuleApiManager.getAuthApi().isLogin()) {
            finish();
        } else {
            boolean onLock = getIntent().getBooleanExtra("onLock", false);
            // If the screen was not opened with onLock=true but the cache marks a lock as in
            // progress ("1"), the marker is reset to "0" and the screen closes without showing.
            // With onLock=true it goes on to initData whatever the marker says.
            if (!onLock && "1".equals(CMBaseApplication.aCache.getAsString("isLocking"))) {
                CMBaseApplication.aCache.put("isLocking", "0");
                finish();
            } else {
                initData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a receiver registered by initReceiver is unregistered, so a fragment whose view was
        // never created does not try to unregister.
        if (receiver != null)
            this.unregisterReceiver(receiver);

        super.onDestroy();
    }

    private void initReceiver() {
        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when it closes its
        // dialogs, for example on a Home press.
        receiver = new HomeKeyEventBroadCastReceiver();
        this.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void initLockView() {
        lockView.initial(this);
        lockView.setConnectCrossingPoint(true);
        lockView.invalidate();
        // Resets the lock view: points crossed between two selected points get connected, and the
        // drawn path is cleared so the next gesture starts empty.
        lockView.clearPath();
    }

    protected Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backBtn = (Button) findViewById(R.id.back_btn);
        okBtn = (Button) findViewById(R.id.ok_btn);
        photoIv = (ImageView) findViewById(R.id.photo_iv);
        cancelIv = (ImageView) findViewById(R.id.cancel_iv);
        tipTv = (TextView) findViewById(R.id.lock_screen_tv);
        titleTv = (TextView) findViewById(R.id.head_bar_title_view);
        nameTv = (TextView) findViewById(R.id.name_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        forgetTv = (TextView) findViewById(R.id.forget);
        lockView = (LockView) findViewById(R.id.lock_view);
        thumbView = (LockThumbView) findViewById(R.id.lock_thumb_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        forgetTv.setOnClickListener(this);
        cancelIv.setOnClickListener(this);
    }

    private void initData() {
        // Name, email and photo are filled in only when the login info has a user model; the tip
        // and title texts are set either way.
        user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();

        if (user != null) {
            nameTv.setText(user.getName());
            emailTv.setText(user.getEmail());
            ModuleApiManager.getContactApi().setUserPhoto(photoIv, user.getUserId());
        }

        tipTv.setText(R.string.lock_screen_activity_open_textview);
        titleTv.setText(getText(R.string.lock_screen_activity_open_title_textview));
        // When canBack is absent or false, the back button is hidden and validateCount becomes -1.
        // Failed unlocks then never close the screen, and the user must succeed or use forget.
        if (!getIntent().getBooleanExtra("canBack", false)) {
            backBtn.setVisibility(View.GONE);
            validateCount = -1;
        }

        forgetTv.setVisibility(View.VISIBLE);

        lockView.refreshPath();
        lockView.invalidate();
    }

    @Override
    public boolean onPathSelected(Queue<Integer> value) {
        // Serializes the queue in order with a trailing comma, e.g. [1,5,9] becomes "1,5,9,".
        // Setup saves this same string and checking compares by exact string equality, so any
        // change to the format would stop matching patterns already saved.
        String temp = "";
        for (Integer x : value)
            temp += x + ",";

        // The thumbnail shows the path just drawn in both modes.
        thumbView.setValues(temp);

        // A null stored pattern selects setup mode; any non-null value selects checking.
        String lockGesture = ModuleApiManager.getSettingApi().getLockScreenPwd(getActivity());
        if (lockGesture != null) {       //验证
            if (lockGesture.equals(temp))
                myHandler.sendEmptyMessage(UNLOCK_SUCCESS);
            else
                myHandler.sendEmptyMessage(UNLOCK_FAIL);
        } else {                       //设置
            settingGesture(value, temp);
        }
        // Returns true for every path, including rejected ones.
        return true;
    }

    private void settingGesture(Queue<Integer> value, String temp) {
        // Paths with fewer than three points are rejected. For example, a two-point path shows as
        // incorrect and posts TIP, and first is left untouched so a pending first drawing
        // survives.
        if (value.size() < 3) {      //不配置少于3次的手势
            lockView.showCorrect(false);
            myHandler.sendEmptyMessage(TIP);
        } else {
            lockView.showCorrect(true);
            // The first valid drawing is kept and the user is asked to repeat it. The second must
            // match exactly; otherwise both are cleared and setup restarts from the first drawing.
            if (first == null) {
                first = temp;
                myHandler.sendEmptyMessage(LOCK_SCREEN_REFRESH_SECOND);
            } else {
                second = temp;
                if (first.equals(second)) {
                    myHandler.sendEmptyMessage(LOCK_SCREEN_SUCCESS);
                } else {
                    first = null;
                    second = null;
                    myHandler.sendEmptyMessage(LOCK_RESET);
                }
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment; the UI updates for every outcome go through it.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UNLOCK_FAIL:
                    lockView.showCorrect(false);
                    Toast.makeText(getActivity(), "解锁密码输入错误，请重试。", Toast.LENGTH_SHORT).show();
                    forgetTv.setVisibility(View.VISIBLE);
                    //可返回时，连续验证失败过多则关闭界面
                    if (validateCount >= 2) {
                        getActivity().finish();
                        break;
                    }
                    if (validateCount > -1)
                        validateCount++;
                    break;
                case UNLOCK_SUCCESS:
                    // On success, the back-two, back-home and menu-exist preference flags are
                    // cleared and the application stops requiring a lock. Only then is the result
                    // set and the screen finished.
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    initLockView();
                    CMBaseApplication.setNeedStartScreenLock(false);
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;

                case LOCK_SCREEN_REFRESH_FIRST:
                    initLockView();
                    thumbView.setValues(null);
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_first_textview));
                    break;

                case LOCK_SCREEN_REFRESH_SECOND:
                    initLockView();
                    cancelIv.setVisibility(View.VISIBLE);
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_second_textview));
                    break;

                case LOCK_SCREEN_REFRESH:
                    lockView.showCorrect(false);
                    Toast.makeText(getActivity(), "手势密码输入不正确！", Toast.LENGTH_SHORT).show();
                    break;

                case LOCK_SCREEN_SUCCESS:
                    initLockView();
                    cancelIv.setVisibility(View.INVISIBLE);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    // first is saved because reaching this case means first and second were equal.
                    ModuleApiManager.getSettingApi().setLockScreenPwd(getActivity(), first);
                    tipTv.setText(getActivity().getText(R.string.lock_screen_activity_success_textview));
                    Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;

                case LOCK_RESET:
                    lockView.showCorrect(false);
                    tipTv.setText(getActivity().getText(R.string.lock_screen_activity_tip_first_textview));
                    Toast.makeText(getActivity(), "两次输入不相同，请重新设置！", Toast.LENGTH_SHORT).show();
                    break;

                case TIP:
                    Toast.makeText(getActivity(), "手势密码设置太短，请重新输入！", Toast.LENGTH_SHORT).show();
                    break;

                case CANCEL_GESTER_SETTING:
                    Toast.makeText(getActivity(), "取消成功", Toast.LENGTH_SHORT).show();
                    // Turns gesture lock off and clears the same navigation flags as a successful
                    // unlock before closing.
                    ModuleApiManager.getSettingApi().setEnableGestureLock(getActivity(), false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    finish();
                    break;

                case LOCK_SCREEN_OPERATE:
                    initLockView();
                    showGestureOperateDialog();
                    break;

                case CANCEL_LOCK_SCREEN_OPERATE:
                    initLockView();
                    isAuth = false;

                    break;

                case DETELE_FIRST_GESUTRE:
                    // Discards a pending first drawing so the next valid path counts as the first
                    // again. It also hides cancel_iv, which LOCK_SCREEN_REFRESH_SECOND showed.
                    cancelIv.setVisibility(View.INVISIBLE);
                    first = null;
                    thumbView.setValues(null);
                    thumbView.invalidate();
                    initLockView();
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_first_textview));
                    break;
            }
        }
    };

    private void showGestureOperateDialog() {
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        // Index 0 turns the gesture lock off and index 1 restarts setup from the first drawing.
        // Any other index only resets the lock view and clears isAuth.
        actionSheet.show(new String[]{"取消锁屏图案", "重新设置"}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                actionSheet.hide();
                if (index.intValue() == 0) {
                    //取消锁定
                    myHandler.sendEmptyMessage(CANCEL_GESTER_SETTING);
                } else if (index.intValue() == 1) {
                    //重新设置
                    isAuth = true;
                    myHandler.sendEmptyMessage(LOCK_SCREEN_REFRESH_FIRST);
                } else {
                    //返回
                    myHandler.sendEmptyMessage(CANCEL_LOCK_SCREEN_OPERATE);
                }
            }
        });
    }

    /**
     * Finishes every activity tracked by ActivityManager, then empties its list, so the forget
     * flow leaves no tracked screen behind.
     */
    private void exsit() {
        for (Activity activity : ActivityManager.getActivities()) {
            activity.finish();
        }
        ActivityManager.clear();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.back_btn) {
            getActivity().finish();
        } else if (id == R.id.ok_btn) {
            DialogUtil.showDialog(getActivity(), "温馨提示",
                    "此功能正在努力研发中！", "确定");
        } else if (id == R.id.forget) {
            //把数据清空，应用 close
            SharedPrefManager.getInstance(getApplicationContext()).setLockScreenPwd(null);
            ModuleApiManager.getSettingApi().setEnableGestureLock(getActivity(), false);
            CMBaseApplication.setNeedStartScreenLock(false);
            exsit();
            SharedPrefManager.getInstance(getApplicationContext()).logout();
            ModuleApiManager.getAuthApi().logout();
            getActivity().startService(new Intent("com.apns.STOP_APNS_SERVICE"));
            getActivity().sendOrderedBroadcast(new Intent(CommonStatic.ACTION_CLEAR_NOTIFICATION), null);
            finish();
        } else if (id == R.id.cancel_iv) {
            myHandler.sendEmptyMessage(DETELE_FIRST_GESUTRE);
        }
    }

    //处理返回键，不可用系统返回键
    @Override
    public boolean onBackPressedIntercept() {
        // Every back press shows a prompt and returns true. back_btn is then the only in-screen
        // way back, and only when canBack made it visible.
        Toast.makeText(getActivity(), "请输入手势解锁！", Toast.LENGTH_SHORT).show();
        return true;
    }


    //监视Home键
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";//home key
        static final String SYSTEM_RECENT_APPS = "recentapps";  // long home key

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The reason extra tells a Home press ("homekey") apart from a recent-apps press
                // ("recentapps"). Both set the back-home flag; any other reason, or a missing
                // extra, leaves it unchanged.
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        SharedPrefManager.getInstance(getApplicationContext()).setBackHome(true);
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        SharedPrefManager.getInstance(getApplicationContext()).setBackHome(true);
                    }
                }
            }
        }
    }

}
