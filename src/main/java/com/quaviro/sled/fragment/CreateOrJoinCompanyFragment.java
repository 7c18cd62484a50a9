/*
 * Start screen for a user without a company: it lists the enterprise invites received and offers
 * logout, creating a company and a simulated experience. onViewCreated calls initLoad, which
 * cancels any pending request, clears dataList and calls loadData. loadData shows a loading
 * dialog, fetches the invite records into dataList and redraws the rows through initListView.
 * subscription holds the latest request, so each new load cancels the one before it. Creating a
 * company opens the first creation step in NormalFragmentActivity and finishes this screen when
 * that step returns RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.InviteRecordViewHolder;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateOrJoinCompanyFragment extends CMBaseFragment {

    protected View logoutView;
    protected View bodyLayout;
    protected View containerLayout;
    protected ViewGroup listView;
    protected View reloadView;
    protected View bottomLayout;
    protected View createCompanyView;
    protected View simulateExperienceView;
    protected TextView inviteView;

    /**
     * The in-flight invite request, which is unsubscribed before each new load so only the latest
     * one can fill dataList.
     */
    protected Subscription subscription;

    /**
     * The records currently shown; initListView rebuilds every row from this list.
     */
    protected List<InviteRecordModel> dataList = new ArrayList<>();

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
       return inflater.inflate(R.layout.create_or_join_company_fragment,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoad();
    }

    @Override
    protected void initViews() {
        super.initViews();
        logoutView = findViewById(R.id.logout_view);
        bodyLayout = findViewById(R.id.body_layout);
        containerLayout = findViewById(R.id.container_layout);
        listView = (ViewGroup) findViewById(R.id.list_view);
        reloadView = findViewById(R.id.reload_view);
        bottomLayout = findViewById(R.id.bottom_layout);
        createCompanyView = findViewById(R.id.create_company_view);
        simulateExperienceView = findViewById(R.id.simulate_experience_view);
        inviteView = (TextView) findViewById(R.id.invite_view);
        // dataList is still empty at this point, so the header is hidden and listView is cleared
        // before any data arrives.
        initListView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModuleApiManager.getAuthApi().logout();
            }
        });
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries through loadData directly, which neither clears dataList nor hides
                // reloadView.
                loadData();
            }
        });
        createCompanyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCompany();
            }
        });
        simulateExperienceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModuleApiManager.getAuthApi().startSimulateExperienceActivity(getActivity());
            }
        });
    }


    protected void initListView(){
        listView.removeAllViews();
        // The invite header is shown only when at least one record exists.
        inviteView.setVisibility(dataList.size() > 0 ? View.VISIBLE : View.GONE);
        for (InviteRecordModel inviteRecordModel : dataList) {
            InviteRecordViewHolder inviteRecordViewHolder = new InviteRecordViewHolder(getContext());
            // Each row fills the width and wraps its content in height.
            listView.addView(inviteRecordViewHolder.itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            inviteRecordViewHolder.setModel(inviteRecordModel);
        }
    }

    protected void initLoad(){
        // Cancelling before the clear stops a late response from an older request from adding
        // records to the emptied list.
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        dataList.clear();
        reloadView.setVisibility(View.GONE);
        loadData();
    }

    protected void loadData(){
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        // Each call builds a new dialog, which is dismissed in both onNext and onError.
        final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("加载中");
        loadingDialog.show();
        subscription = ContactService.Instance.getEnterpriseInviteRecords().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new DataResultFlatMapJust<List<InviteRecordModel>>())
                .subscribe(new Subscriber<List<InviteRecordModel>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                        reloadView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<InviteRecordModel> listDataResult) {
                        // Records are appended, so callers that need a fresh list must clear
                        // dataList first, as initLoad does.
                        dataList.addAll(listDataResult);
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                        initListView();
                    }
                });
    }

    protected void createCompany(){
        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), CreateCompanyFirstStepFragment.class);
        // ActivityResultAction is an inner class of BaseActivity, so it is created through the
        // activity instance; Objects.requireNonNull throws a NullPointerException if activity is
        // null.
        BaseActivity.ActivityResultAction action = Objects.requireNonNull(activity).new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // Only RESULT_OK finishes this screen; any other result leaves the invite list
                // open.
                if(resultCode == Activity.RESULT_OK){
                    finish();
                }
            }
        };
        startActivityForResult(intent, action);
    }
}
