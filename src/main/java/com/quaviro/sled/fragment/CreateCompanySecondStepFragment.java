/*
 * Shows the enterprise versions a new company can be created with, and registers the company once
 * the user taps one. onViewCreated reads the company name from the launching intent and then calls
 * loadData, which fetches the versions and adds one tappable row per version to listView. Tapping
 * a row calls createCompany with that row's version code; on success the user is marked admin,
 * switched into the new enterprise and sent to the sync-data screen, and this screen finishes with
 * RESULT_OK. loaderView covers the list while loading, switches to a reload state on failure, and
 * is hidden once rows are added.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.EnterpriseVersionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.view.viewholder.EnterpriseVersionViewHolder;
import com.google.gson.JsonObject;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateCompanySecondStepFragment extends CMBaseFragment {
    protected View backView;
    protected ViewGroup listView;
    protected LoaderView loaderView;

    /**
     * Company name taken from the "name" intent extra; createCompany sends it to
     * enterpriseRegister and passes it to EnterpriseUtil.changeEnterprise.
     */
    protected String name;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,  @Nullable Bundle savedInstanceState) {
       return inflater.inflate(R.layout.create_company_second_step_fragment,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // name is read before loadData, so it is set before any version row exists to be tapped.
        name = getIntent().getStringExtra("name");
        loadData();
    }


    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        listView = (ViewGroup) findViewById(R.id.list_view);
        loaderView = (LoaderView) findViewById(R.id.loader_view);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The reload button runs the whole fetch again after a failed load.
        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }


    protected void loadData(){
        // Old rows are cleared first, so a retry from the reload button does not add a second copy
        // of the versions.
        listView.removeAllViews();
        loaderView.setStatus(LoaderView.Status.LOADING);
        // The request runs on the io scheduler and its results arrive on the main thread, where
        // the views can be changed; DataResultFlatMapJust yields the version list that onNext
        // receives, and any failure goes to onError.
        CommonService.Instance.enterpriseGetEptVersions().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).flatMap(new DataResultFlatMapJust<List<EnterpriseVersionModel>>())
                .subscribe(new Observer<List<EnterpriseVersionModel>>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // No rows are added on failure; the reload state lets the user call loadData
                    // again.
                    loaderView.setStatus(LoaderView.Status.RELOAD);
                }

                @Override
                public void onNext(List<EnterpriseVersionModel> list) {
                    // Rows follow the list order, one view holder per model; an empty list leaves
                    // listView empty, but the loader is still hidden.
                    for (EnterpriseVersionModel model : list){
                        EnterpriseVersionViewHolder enterpriseVersionViewHolder = new EnterpriseVersionViewHolder(getContext());
                        listView.addView(enterpriseVersionViewHolder.itemView);
                        enterpriseVersionViewHolder.setModel(model);
                        enterpriseVersionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each listener captures its own model, so a tap registers the
                                // version shown in that row.
                                createCompany(model.getVersionCode());
                            }
                        });
                    }
                    loaderView.setVisibility(View.INVISIBLE);
                }
            });
    }

    protected void createCompany(String enterpriseVersion){
        // The dialog cannot be dismissed with back, so it stays up until the success or error
        // handler changes it.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("创建企业...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ContactService.InstanceLongTerm.enterpriseRegister(name, enterpriseVersion).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<JsonObject>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The screen stays open on failure, so the user can tap a version again.
                        progressDialog.error(CustomException.formatMessage(e, "创建失败！"), null);
                    }

                    @Override
                    public void onNext(DataResult<JsonObject> dataResult) {
                        // eCode is read from the response's JSON object here so the success action
                        // below can switch into the new enterprise.
                        final String eCode = dataResult.getR().get("eCode").getAsString();
                        // These steps run only through the success dialog's action: the admin flag
                        // is saved in shared preferences and in the in-memory login info, the
                        // enterprise is switched, the sync-data screen is started for the current
                        // user, and only then is RESULT_OK set before finishing.
                        progressDialog.success("创建成功！", new Method.Action() {
                            @Override
                            public void invoke() {
                                SharedPrefManager.getInstance(BaseApplication.Instance).setIsAdmin(true);
                                ModuleApiManager.getAuthApi().getLoginInfo().setAdmin(true);
                                EnterpriseUtil.changeEnterprise(eCode, name);
                                String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                                Intent intent = ModuleApiManager.getAuthApi().makeSyncDataActivityIntent(getActivity(), loginUserId);
                                startActivity(intent);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
    }
}
