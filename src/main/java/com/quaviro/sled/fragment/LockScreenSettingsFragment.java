/*
 * Runs a screen for setting a gesture pattern. LockView reports each drawn path to onPathSelected,
 * which turns it into a comma string and then either checks it against the stored pattern or
 * records it as a new one. When a pattern is already stored, the user must first redraw it, which
 * sets isAuth; after that, or when no pattern is stored, settingGesture asks for the same pattern
 * twice using the first and second fields. Every UI reaction is posted as a message code to
 * myHandler, whose switch updates the views, saves the pattern and finishes the screen. A
 * broadcast receiver separately records Home and recent-apps presses in SharedPrefManager.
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
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.LockThumbView;
import com.quaviro.sled.view.LockView;
import com.quaviro.sled.view.PointPathListener;

import java.util.Iterator;
import java.util.Queue;

public class LockScreenSettingsFragment extends CMBaseFragment implements View.OnClickListener, PointPathListener {
    private Button backBtn;
    private Button okBtn;
    private ImageView photoIv;
    private ImageView cancelIv;
    private TextView forgetTv;
    private LockView lockView;
    private LockThumbView thumbView;
    private TextView tipTv;
    private TextView titleTv;
    private TextView nameTv;
    private TextView emailTv;
    private DUserModel user;
    /**
     * first holds the comma string of the first accepted drawing and second holds the confirming
     * one. first stays null until a drawing of at least three points is accepted, and both go back
     * to null when the two drawings differ.
     */
    private String first = null;
    private String second = null;
    /**
     * Becomes true once the stored pattern has been redrawn correctly. While it is false and a
     * pattern is stored, drawings are only checked and never recorded.
     */
    private boolean isAuth;
    /**
     * Message codes for myHandler. Each value is a case in its switch, so the values must stay
     * distinct.
     */
    private final static int TIP = 17;
    private final static int LOCK_RESET = 14;            // 重置手势解锁
    private final static int UNLOCK_SUCCESS = 15;        // 解锁成功
    private final static int UNLOCK_FAIL = 16;           // 解锁失败
    private final static int LOCK_SCREEN_REFRESH = 10;
    private final static int LOCK_SCREEN_REFRESH_FIRST = 11;
    private final static int LOCK_SCREEN_REFRESH_SECOND = 12;
    private final static int LOCK_SCREEN_SUCCESS = 13;
    private final static int LOCK_SCREEN_OPERATE = 19;
    private final static int CANCEL_LOCK_SCREEN_OPERATE = 20;
    private final static int DETELE_FIRST_GESUTRE = 21;
    private final static int CANCEL_GESTER_SETTING = 18;

    /**
     * Goes through getActivity(), so the fragment must be attached; the receiver and the handler
     * call it when writing SharedPrefManager flags.
     */
    protected Context getApplicationContext()
    {
        return getActivity().getApplicationContext();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_lock_screen_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts unverified, so an existing pattern must be redrawn again before it
        // can be replaced.
        isAuth = false;

        // initLockView dereferences lockView, which only initViews assigns, so the views must
        // already be bound by this point.
        initLockView();
        // The null check keeps a single receiver registered across repeated view creation;
        // onDestroy is the one place it is unregistered.
        if(receiver == null)
            initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the user details, title and tip reflect the current login and
        // whether a pattern is now stored.
        initData();
    }

    @Override
    public void onDestroy() {
        if(receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    private HomeKeyEventBroadCastReceiver receiver;

    private void initReceiver() {
        receiver = new HomeKeyEventBroadCastReceiver();
        // The receiver tells the cases apart by the reason extra of this system broadcast.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * 广播接收者
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        /**
         * Sets the back-home flag for both the Home key and the recent-apps reason. Any other
         * reason, or a missing one, leaves the flag untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);

                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        //表示按了home键,程序到了后台
                        SharedPrefManager.getInstance(getApplicationContext()).setBackHome(true);
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        //表示长按home键

                        SharedPrefManager.getInstance(getApplicationContext()).setBackHome(true);
                    }
                }
            }
        }
    }

    /**
     * Rebinds this fragment as the path listener, enables setConnectCrossingPoint, redraws, and
     * clears any drawn path. The handler calls this to ready the grid for the next drawing.
     */
    private void initLockView() {
        lockView.initial(this);
        lockView.setConnectCrossingPoint(true);
        lockView.invalidate();
        lockView.clearPath();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backBtn = (Button) findViewById(R.id.back_btn);
        okBtn = (Button) findViewById(R.id.ok_btn);
        photoIv = (ImageView) findViewById(R.id.photo_iv);
        cancelIv = (ImageView)findViewById(R.id.cancel_iv);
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
        // The user may be null; in that case the name, email and photo views keep their layout
        // content.
        user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        if (null != user) {
            nameTv.setText(user.getName());
            emailTv.setText(user.getEmail());
            ModuleApiManager.getContactApi().setUserPhoto(photoIv, user.getUserId());
        }

        // The title text depends on which project the build targets.
        if(ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU)
            titleTv.setText(getText(R.string.gz_settings_activity_gesture_settings_textview));
        else
            titleTv.setText(getText(R.string.settings_activity_gesture_settings_textview));

        backBtn.setVisibility(View.VISIBLE);
        forgetTv.setVisibility(View.GONE);

        // A non-null stored pattern means the user must redraw it first, so the tip differs from
        // the first-time tip.
        String lockScreenPwd = ModuleApiManager.getSettingApi().getLockScreenPwd(getActivity());
        if (null != lockScreenPwd) {
            tipTv.setText(R.string.lock_screen_activity_tip_textview);
        } else {
            tipTv.setText(R.string.lock_screen_activity_tip_first_textview);
        }
        lockView.refreshPath();
        lockView.invalidate();
    }

    @Override
    public boolean onPathSelected(Queue<Integer> value) {
        String temp = "";
        Iterator<Integer> iter = value.iterator();
        while (iter.hasNext()) {
            temp += iter.next() + ",";
        }

        thumbView.setValues(temp);

        String lockGesture = ModuleApiManager.getSettingApi().getLockScreenPwd(getActivity());
        if (lockGesture != null) {
            // With a stored pattern, a match before verification moves to the re-entry stage.
            // After verification, any drawing, even one equal to the old pattern, is taken as new
            // input. A mismatch before verification only shows an error and changes no state.
            if (lockGesture.equals(temp) && !isAuth) {
                myHandler.sendEmptyMessage(LOCK_SCREEN_OPERATE);
            } else if (isAuth) {
                settingGesture(value , temp);
            } else {
                myHandler.sendEmptyMessage(LOCK_SCREEN_REFRESH);
            }
        } else {
            settingGesture(value, temp);
        }

        return true;
    }

    /**
     * A drawing of fewer than 3 points is rejected without touching first. Otherwise the first
     * accepted drawing is kept and the user is asked again, and the next drawing is compared with
     * it. For example, "1,2,3," followed by "1,2,3," leads to LOCK_SCREEN_SUCCESS, which saves
     * first. "1,2,3," followed by "3,2,1," clears both and starts over.
     */
    private void settingGesture(Queue<Integer> value, String temp) {
        if (value.size() < 3) {
            lockView.showCorrect(false);
            myHandler.sendEmptyMessage(TIP);
        } else {
            lockView.showCorrect(true);
            if(first==null){
                first = temp;
                myHandler.sendEmptyMessage(LOCK_SCREEN_REFRESH_SECOND);
            }else {
                second = temp;
                if(first.equals(second)){
                    myHandler.sendEmptyMessage(LOCK_SCREEN_SUCCESS);
                }else{
                    first = null;
                    second = null;
                    myHandler.sendEmptyMessage(LOCK_RESET);
                }
            }
        }
    }

    /**
     * Marks the old pattern as verified, then resets the grid and prompts for the first drawing of
     * the new pattern.
     */
    private void showGestureOperateDialog() {
        isAuth = true;
        myHandler.sendEmptyMessage(LOCK_SCREEN_REFRESH_FIRST);
    }


    /**
     * Finishes every activity that ActivityManager tracks, then empties its list.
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
            finish();
        } else if (id == R.id.ok_btn) {
            // Only shows a notice dialog saying the feature is still being developed; the OK
            // button does nothing else.
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        } else if (id == R.id.forget) {
            // Forgetting the pattern turns gesture lock off, closes all tracked activities, and
            // logs out both locally and through the auth module. It then asks the push service to
            // stop, clears notifications by ordered broadcast, and closes this screen. forgetTv
            // only becomes visible after UNLOCK_FAIL.
            ModuleApiManager.getSettingApi().setEnableGestureLock(getActivity(), false);
            CMBaseApplication.setNeedStartScreenLock(false);
            exsit();
            SharedPrefManager.getInstance(getApplicationContext()).logout();
            ModuleApiManager.getAuthApi().logout();
            getActivity().startService(new Intent("com.apns.STOP_APNS_SERVICE"));
            getActivity().sendOrderedBroadcast(new Intent(CommonStatic.ACTION_CLEAR_NOTIFICATION), null);
            finish();
        } else if (id == R.id.cancel_iv) {
            // Discards the first drawing so the user can start the pattern over.
            myHandler.sendEmptyMessage(DETELE_FIRST_GESUTRE);
        }
    }

    /**
     * Created without a Looper argument, so messages run on the looper of the thread that
     * constructs the fragment; every view change in this flow goes through here.
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCK_SCREEN_REFRESH_FIRST:
                    // Clears the thumbnail and asks for the first drawing of the new pattern.
                    initLockView();
                    thumbView.setValues(null);
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_first_textview));
                    break;
                case LOCK_SCREEN_REFRESH_SECOND:
                    initLockView();
                    // The cancel icon is shown only while a first drawing is held, so that drawing
                    // can be discarded.
                    cancelIv.setVisibility(View.VISIBLE);
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_second_textview));
                    break;
                case LOCK_SCREEN_REFRESH:
                    // The stored pattern was redrawn wrongly: the grid is marked wrong and isAuth
                    // stays false.
                    lockView.showCorrect(false);
                    Toast.makeText(getActivity(), "手势密码输入不正确！", Toast.LENGTH_SHORT).show();
                    break;
                case LOCK_SCREEN_SUCCESS:
                    initLockView();
                    cancelIv.setVisibility(View.INVISIBLE);
                    // Clears the three navigation flags, saves first as the new pattern, and
                    // reports RESULT_OK before closing.
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    ModuleApiManager.getSettingApi().setLockScreenPwd(getActivity(), first);
                    tipTv.setText(getActivity().getText(R.string.lock_screen_activity_success_textview));
                    Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case LOCK_RESET:
                    // first and second are already null here, so the next drawing starts a fresh
                    // pair.
                    lockView.showCorrect(false);
                    tipTv.setText(getActivity().getText(R.string.lock_screen_activity_tip_first_textview));
                    Toast.makeText(getActivity(), "两次输入不相同，请重新设置！", Toast.LENGTH_SHORT).show();
                    break;
                // Clears the same flags and reports RESULT_OK without saving anything.
                case UNLOCK_SUCCESS:
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    initLockView();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case UNLOCK_FAIL:
                    lockView.showCorrect(false);
                    // Reveals the forget link, which initData hides again on the next resume.
                    forgetTv.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "解锁密码输入错误，请重试。", Toast.LENGTH_SHORT).show();
                    break;
                case TIP:
                    Toast.makeText(getActivity(), "手势密码设置太短，请重新输入！", Toast.LENGTH_SHORT).show();
                    break;
                case CANCEL_GESTER_SETTING:
                    Toast.makeText(getActivity(), "取消成功", Toast.LENGTH_SHORT).show();
                    // Turns gesture lock off and finishes the host activity directly, without
                    // setting a result.
                    ModuleApiManager.getSettingApi().setEnableGestureLock(getActivity(), false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackTwo(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setBackHome(false);
                    SharedPrefManager.getInstance(getApplicationContext()).setMenuExist(false);
                    getActivity().finish();
                    break;
                case CANCEL_LOCK_SCREEN_OPERATE:
                    // Resets the grid and drops the verified state, so the stored pattern must be
                    // redrawn.
                    initLockView();
                    isAuth = false;
                    break;
                case LOCK_SCREEN_OPERATE:
                    initLockView();
                    showGestureOperateDialog();
                    break;
                case DETELE_FIRST_GESUTRE:
                    // first is dropped but isAuth is kept, so the next drawing becomes the new
                    // first drawing.
                    cancelIv.setVisibility(View.INVISIBLE);
                    first = null;
                    thumbView.setValues(null);
                    initLockView();
                    tipTv.setText(getText(R.string.lock_screen_activity_tip_first_textview));
                    break;
            }
        }
    };
}
