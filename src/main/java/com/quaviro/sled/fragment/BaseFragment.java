/*
 * Base class for the app's fragments. onCreateView gets the root view from the subclass through
 * onCreateView2. Only if that view is non-null does it run initViews, initListeners,
 * initWithThemes and initReceivers, in that order; all four are empty here. onAttach casts the
 * host to BaseActivity, and finish, receiver registration, the content resolver, back press and
 * result starting all go through it, so the host must be a BaseActivity.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.util.LogPrint;

public abstract class BaseFragment extends Fragment {


    protected LayoutInflater inflater;
    protected View rootView;
    protected BaseActivity activity;
    /**
     * Same values as the platform's Activity.RESULT_CANCELED and RESULT_OK, for use with
     * setResult.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    /**
     * Set by onFragmentResume and cleared by onFragmentPause, which onDestroy also calls.
     */
    protected boolean isActive;

    public BaseFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Only the first inflater is kept; subclasses use this field later, for example to
            // inflate list headers.
            if(this.inflater == null){
                this.inflater = inflater;
            }
            rootView = onCreateView2(inflater,container,savedInstanceState);
            // A null root skips every init hook, so no view lookups, listeners or receivers are
            // set up.
            if(rootView != null) {
                initViews();
                initListeners();
                initWithThemes();
                initReceivers();
            }
        return rootView;
    }

    protected abstract View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void initViews(){
    }

    protected void initListeners(){
    }

    protected void initWithThemes(){
    }

    protected void initReceivers(){
    }

    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
        getBaseActivity().registerLocalBroadcastReceiver(receiver,filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver){
        getBaseActivity().unregisterLocalBroadcastReceiver(receiver);
    }

    protected void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer){
        getBaseActivity().registerContentObserver(uri,notifyForDescendents,observer);
    }

    public ContentResolver getContentResolver(){
        return getBaseActivity().getContentResolver();
    }



    protected BaseActivity getBaseActivity(){
        return activity;
    }

    public boolean onBackPressedIntercept(){
        return false;
    }

    public void onBackPressed(){
        getBaseActivity().onBackPressed();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void switchStatusChange(boolean show){

    }

    public void onFragmentResume(){
        isActive = true;
        LogPrint.debug("FragmentResume:" + getClass().getName());
    }

    public void onFragmentPause(){
        isActive = false;
        LogPrint.debug("FragmentPause:" + getClass().getName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that is not a BaseActivity throws ClassCastException here.
        this.activity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Destroy counts as a pause, so isActive ends false and the pause is logged even if
        // onFragmentPause was never called before.
        onFragmentPause();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void finish(){
        getBaseActivity().finish();
    }

    /**
     * Unchecked cast to the type the caller expects, so a wrong type fails with ClassCastException
     * at the call site. It throws NullPointerException before rootView is set.
     */
    protected <T extends View> T findViewById(int viewId){
        return (T) rootView.findViewById(viewId);
    }

    protected Intent getIntent(){
        return getActivity().getIntent();
    }

    /**
     * Before onAttach has run, activity is still null and the action is posted to the
     * application's uiHandler instead.
     */
    protected void runOnUiThread(Runnable action){
        Activity activity = getBaseActivity();
        if(activity == null){
            BaseApplication.uiHandler.post(action);
        }else {
            activity.runOnUiThread(action);
        }
    }

    /**
     * The class name is the key, so two instances of the same class share it.
     */
    public String getTabKey(){
        return getClass().getName();
    }

    public FragmentManager getSupportFragmentManager(){
        return  getActivity().getSupportFragmentManager();
    }

    public void setResult(int resultCode){
        getActivity().setResult(resultCode);
    }

    public void setResult(int resultCode, Intent data){
        getActivity().setResult(resultCode, data);
    }

    /**
     * Routes through BaseActivity, which is given the action to run for the result.
     */
    public void startActivityForResult(Intent intent, BaseActivity.ActivityResultAction resultAction) {
        BaseActivity baseActivity = getBaseActivity();
        baseActivity.startActivityForResult(intent, resultAction);
    }
}
