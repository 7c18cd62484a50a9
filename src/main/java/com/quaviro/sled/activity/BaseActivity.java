/*
 * Base activity that keeps a static pointer to the current instance, runs setup hooks after each
 * content view is set, and keeps its own records of broadcast receivers and content observers.
 * Those records stop duplicate registrations and let onDestroy release every registration.
 * onCreate strips saved fragment state before the superclass restores it, registers with
 * ActivityManager and checks the signing certificate. onResume reads the shared "lastActiveTime"
 * preference to decide whether to call onFromHome. Back presses and activity results are offered
 * to attached BaseFragment instances through doFragmentIntercept, and results also reach callbacks
 * keyed by a 16-bit request code derived from each callback's hash.
 */
package com.quaviro.sled.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sdk.share.impl.WeiboShareImpl;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.PackageSignature;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static preferences shared by every subclass; this class reads lastActiveTime from them and
     * subclasses keep timestamps here. They are created at class load, so BaseApplication.Instance
     * must already be set the first time any BaseActivity class is touched.
     */
    public static SharedPreferences SP = BaseApplication.Instance.getSharedPreferences("CMBaseActivity", Context.MODE_PRIVATE);
    protected static String FRAGMENTS_TAG;
    static
    {
        try {
            // Read by reflection from FragmentActivity's static field; if the lookup throws, the
            // tag stays null and onCreate skips the removal.
            FRAGMENTS_TAG = (String) Reflector.Cache.getField(FragmentActivity.class, "FRAGMENTS_TAG").get(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public View rootView;
    protected LayoutInflater inflater;

    /**
     * Static, so it holds whatever the last instance to change it wrote; it is set true on resume.
     */
    public static boolean isActive = false;

    /**
     * The most recently created or resumed instance, assigned through obtainActive together with
     * BaseApplication.currentActivity.
     */
    public static BaseActivity currentActivity;
    /**
     * These three records are created lazily by their getters. They serve to ignore repeat
     * registrations and to release everything in onDestroy, which null-checks the fields instead
     * of calling the getters.
     */
    protected List<BroadcastReceiver> localBroadcastReceiverList;
    protected List<BroadcastReceiver> broadcastReceiverList;
    protected Map<Integer, ContentObserver> contentObserverMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 移除已保存的fragment状态，避免恢复fragment
        if(savedInstanceState != null
                && !TextUtils.isEmpty(FRAGMENTS_TAG)){
            savedInstanceState.remove(FRAGMENTS_TAG);

        }
        // Published before super.onCreate, so anything reached from the superclass's creation
        // already finds this activity as current.
        obtainActive(this);
        super.onCreate(savedInstanceState);

        ActivityManager.add(this);

        // setContentView(int) inflates with this field, so layouts can be set only after this line
        // has run.
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // On a certificate mismatch this schedules finish() about 5 s later; onCreate itself
        // carries on.
        validSignature();
    }

    public static void obtainActive(BaseActivity activity) {
        currentActivity = activity;
        BaseApplication.currentActivity = activity;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the layout root's own layout params. Routing through
        // setContentView(View) runs the same init hooks.
        setContentView(inflater.inflate(layoutResID, null));
    }
    @Override
    public void setContentView(View view) {
        rootView = view;
        super.setContentView(view);
        // Hooks run after the view is attached, so findViewById works inside them. The order is
        // views, then listeners, then the status bar tint.
        initViews();
        initListeners();
        initTintStatusBar(ATCompileUtil.ATColor.COMMON_BG);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        rootView = view;
        super.setContentView(view, params);
        initViews();
        initListeners();
        initTintStatusBar(ATCompileUtil.ATColor.COMMON_BG);
    }

    /**
     * Empty hook; it is called with ATColor.COMMON_BG after every content view is set.
     */
    protected void initTintStatusBar(int color){};

    @Override
    protected void onResume() {
        String path = AppGlobal.sdcardDir;
        File file = new File(path);
        // mkdir creates only the last path segment, so this needs the parent directories to exist
        // already; its result is not checked.
        if (!file.exists()) {
            file.mkdir();
        }
        isActive = true;
        obtainActive(this);

        super.onResume();

        // Zero means the key was never written, so the very first resume skips onFromHome.
        // Example: a pause stored at 10,000 ms and a resume at 14,500 ms gives 4,500 > 3,000, so
        // onFromHome runs; a switch between activities within 3 s does not trigger it.
        long lastActiveTime = SP.getLong("lastActiveTime", 0);
        if(lastActiveTime != 0){
            long notActiveTimeLong = System.currentTimeMillis() - lastActiveTime;
            if(notActiveTimeLong > 3000){
                onFromHome();
            }
        }
    }

    /**
     * Called from onResume after a gap of more than 3 s since lastActiveTime; empty here.
     */
    protected void onFromHome(){

    }

    @Override
    public ContentResolver getContentResolver() {
        return super.getContentResolver();
    }

    public List<BroadcastReceiver> getLocalBroadcastReceiverList(){
        if(localBroadcastReceiverList == null)
            localBroadcastReceiverList = new ArrayList<BroadcastReceiver>();
        return localBroadcastReceiverList;
    }

    public List<BroadcastReceiver> getBroadcastReceiverList(){
        if(broadcastReceiverList == null)
            broadcastReceiverList = new ArrayList<BroadcastReceiver>();
        return broadcastReceiverList;
    }

    public Map<Integer, ContentObserver> getContentObserverMap(){
        if(contentObserverMap == null)
            contentObserverMap = new HashMap<Integer, ContentObserver>();
        return contentObserverMap;
    }

    /**
     * A receiver already in the list is ignored, so calling this twice registers it with the
     * application only once.
     */
    public void registerLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter){
        List<BroadcastReceiver> list = getLocalBroadcastReceiverList();
        if(list.contains(broadcastReceiver)){
            return;
        }
        list.add(broadcastReceiver);
        BaseApplication.Instance.registerLocalBroadcastReceiver(broadcastReceiver, intentFilter);
    }

    public void unregisterLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver){
        // A receiver not tracked here is still passed to the application's unregister call, and
        // any exception is printed, not thrown. A tracked receiver is unregistered first and then
        // dropped from the list.
        if(localBroadcastReceiverList == null || !localBroadcastReceiverList.contains(broadcastReceiver)){
            try {
                BaseApplication.Instance.unregisterLocalBroadcastReceiver(broadcastReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
        BaseApplication.Instance.unregisterLocalBroadcastReceiver(broadcastReceiver);
        localBroadcastReceiverList.remove(broadcastReceiver);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        List<BroadcastReceiver> list = getBroadcastReceiverList();
        // For a repeat registration this returns null and leaves the first registration in place.
        if(list.contains(broadcastReceiver)){
            return null;
        }
        list.add(broadcastReceiver);
        return super.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String s, Handler handler) {
        List<BroadcastReceiver> list = getBroadcastReceiverList();
        if(list.contains(broadcastReceiver)){
            return null;
        }
        list.add(broadcastReceiver);
        return super.registerReceiver(broadcastReceiver, intentFilter, s, handler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        // Same pattern as unregisterLocalBroadcastReceiver: an untracked receiver is unregistered
        // with exceptions swallowed, and a tracked one is also removed from the list.
        if(broadcastReceiverList == null || !broadcastReceiverList.contains(broadcastReceiver)){
            try {
                super.unregisterReceiver(broadcastReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
        super.unregisterReceiver(broadcastReceiver);
        broadcastReceiverList.remove(broadcastReceiver);
    }

    public void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer){
        Map<Integer, ContentObserver> map = getContentObserverMap();
        // Duplicates are decided by uri.hashCode(), not by observer, so a second observer for a
        // URI whose hash is already present is dropped without registering it. Observers are
        // released in onDestroy.
        if(map.containsKey(uri.hashCode()))
            return;
        map.put(uri.hashCode(), observer);
        getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only when neither a fragment nor the back stack used the press.
        if(!onBackPressedIntercept())
            super.onBackPressed();
    }

    protected boolean onBackPressedIntercept(){
        // Each attached BaseFragment is asked first, and the first one returning true consumes the
        // press.
        boolean intercept = doFragmentIntercept(new Method.Func1<BaseFragment, Boolean>() {
            @Override
            public Boolean invoke(BaseFragment baseFragment) {
                return baseFragment.onBackPressedIntercept();
            }
        });
        if(intercept)
            return true;
        // With back-stack entries, super.onBackPressed pops the stack here. Returning true stops
        // onBackPressed from calling it a second time.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            super.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Calls action on each BaseFragment from getFragments() and stops at the first true. Null
     * entries and other fragment types fail instanceof and are skipped; a null list yields false.
     */
    protected boolean doFragmentIntercept(Method.Func1<BaseFragment, Boolean> action){
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        if (list != null) {
            for (Fragment f: list) {
                if (f instanceof BaseFragment) {
                    BaseFragment bf = (BaseFragment) f;
                    if(action.invoke(bf)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        ActivityManager.remove(this);

        // Every tracked registration is undone before super.onDestroy, and each record is cleared
        // afterwards.
        if(localBroadcastReceiverList != null) {
            for (BroadcastReceiver broadcastReceiver : localBroadcastReceiverList) {
                BaseApplication.Instance.unregisterLocalBroadcastReceiver(broadcastReceiver);
            }
            localBroadcastReceiverList.clear();
        }
        if(broadcastReceiverList != null) {
            for (BroadcastReceiver broadcastReceiver : broadcastReceiverList) {
                super.unregisterReceiver(broadcastReceiver);
            }
            broadcastReceiverList.clear();
        }
        if(contentObserverMap != null) {
            for (ContentObserver contentObserver : contentObserverMap.values()) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            }
            contentObserverMap.clear();
        }


        super.onDestroy();
    }

    /**
     * Returns this, so anonymous inner classes can reach the activity without writing
     * BaseActivity.this.
     */
    public BaseActivity getActivity(){
        return this;
    }

    /**
     * Empty hooks, called in this order after every setContentView.
     */
    protected void initViews(){};
    protected void initListeners(){};

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * A Weibo share answers the activity that sent it with a new intent: hand it to that share.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (WeiboShareImpl.getInstance() != null) {
            WeiboShareImpl.getInstance().onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理ActivityResultHandler
        if(activityResultHandlers != null) {
            // Handlers are copied to an array first because ActivityResultAction.invoke removes
            // itself from activityResultHandlers during this loop. Iterating the live ArrayList
            // would throw ConcurrentModificationException.
            Object[] actionArray = activityResultHandlers.toArray();
            int len = actionArray.length;
            for (int i = 0; i < len; i++) {
                Method.Action3<Integer, Integer, Intent> action = (Method.Action3<Integer, Integer, Intent>) actionArray[i];
                action.invoke(requestCode, resultCode, data);
            }
        }
        //处理Fragment的ActivityResultHandler
        doFragmentIntercept(new Method.Func1<BaseFragment, Boolean>() {
            @Override
            public Boolean invoke(BaseFragment baseFragment) {
                baseFragment.onActivityResult(requestCode, resultCode, data);
                return false;
            }
        });
    }

    /**
     * Every registered action is invoked for every result. run fires only when the request code
     * equals the low 16 bits of this object's hashCode, the code startActivityForResult(Intent,
     * ActivityResultAction) sent. The action then unregisters itself, so it runs at most once;
     * actions that don't match stay registered.
     */
    public abstract class ActivityResultAction implements Method.Action3<Integer, Integer, Intent>{

        @Override
        public void invoke(Integer requestCode, Integer resultCode, Intent data) {
            if((ActivityResultAction.this.hashCode() & 0xffff) == requestCode){
                run(requestCode, resultCode, data);
                removeActivityResultHandler(ActivityResultAction.this);
            }
        }

        public abstract void run(Integer requestCode, Integer resultCode, Intent data);
    }

    /**
     * The code is masked to 16 bits because FragmentActivity accepts only request codes in the
     * lower 16 bits. Example: a hash of 0x12345678 gives 0x5678 = 22136. A null action gives -100
     * & 0xffff = 65436 and registers no handler.
     */
    public void startActivityForResult(Intent intent, ActivityResultAction action){
        int rc = -100;
        if(action != null){
            addActivityResultHandler(action);
            rc = action.hashCode();
        }
        rc &= 0xffff;
        startActivityForResult(intent, rc);
    }

    /**
     * Lazily created by getActivityResultHandlers; onActivityResult copies it before invoking so
     * that removal during a callback is allowed.
     */
    protected ArrayList<Method.Action3<Integer, Integer, Intent>> activityResultHandlers;

    public void addActivityResultHandler(Method.Action3<Integer, Integer, Intent> action){
        getActivityResultHandlers().add(action);
    }

    /**
     * Removal uses equals; an action that is not present leaves the list unchanged.
     */
    public void removeActivityResultHandler(Method.Action3<Integer, Integer, Intent> action){
        getActivityResultHandlers().remove(action);
    }

    protected ArrayList<Method.Action3<Integer, Integer, Intent>> getActivityResultHandlers(){
        if(activityResultHandlers == null){
            activityResultHandlers = new ArrayList<Method.Action3<Integer, Integer, Intent>>();
        }
        return activityResultHandlers;
    }

    /**
     * 验证签名
     */
    protected void validSignature(){
        // Runs only in the process whose name equals the package name.
        if(!AppGlobal.packageName.equals(Util.getCurProcessName(this)))
            return;//多进程不进行
        PackageSignature.SignatureInfo sigIfo = PackageSignature.getSignatureInfo(this);
        // A null signature info skips the check. Otherwise a mismatch shows a long toast with the
        // upgrade address and finishes the activity from a background thread after 5000 ms.
        if(sigIfo != null) {
            String value = "64:E4:D5:6C:D8:D4:2D:1A:FA:20:3D:00:6A:1E:D5:66:B3:81:6F:A5";
            // Normalizes the fixed fingerprint to the form of getShaHex(): colons removed and
            // lowercase, so "AB:CD" would become "abcd".
            String linkSha = value.replace(":", "").toLowerCase();
            if(!sigIfo.getShaHex().equals(linkSha)){
                Toast.makeText(this, String.format("当前使用的不是正版，请访问%s下载正版程序包！", ATCompileUtil.APP_UPGRADE), Toast.LENGTH_LONG).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }).start();
            }
        }
    }
}
