/*
 * Lists enterprise versions fetched from the server and, once the user confirms a choice, logs in
 * with a simulation account and opens the data-sync screen. loadData clears the list, shows the
 * loader and fetches the versions on the io scheduler. It adds one row per model on the main
 * thread, and on failure it switches the loader to its reload state, whose button calls loadData
 * again. The load subscription is kept so that onDestroyView can unsubscribe it.
 * simulateExperience fetches an account and password and logs in on a LoginThread while the io
 * thread blocks. It turns any failure into an error for the main-thread subscriber, and on success
 * it starts the sync activity, reports RESULT_OK and finishes.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.EnterpriseVersionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.view.viewholder.EnterpriseVersionViewHolder;
import com.google.gson.JsonObject;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SimulateExperienceFragment extends CMBaseFragment {
    protected View backView;
    protected ViewGroup listView;
    protected LoaderView loaderView;
    /**
     * Holds only the most recent load; onDestroyView unsubscribes it so late results do not reach
     * views that are being torn down.
     */
    private Subscription loadSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simulate_experience_fragment, null);
    }

    /**
     * Loading starts once the view exists, because loadData writes into listView and loaderView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before super tears the view down, then clears the field so a second call
        // does nothing.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
        super.onDestroyView();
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
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The reload view re-runs the whole load, which clears any rows already shown first.
        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    protected void loadData(){
        // Removes old rows first, so a reload does not add the same versions twice.
        listView.removeAllViews();
        loaderView.setStatus(LoaderView.Status.LOADING);
        // flatMap comes after observeOn, so turning each DataResult into its version list happens
        // on the main thread.
        loadSubscription = CommonService.Instance.enterpriseGetEptVersions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new DataResultFlatMapJust<List<EnterpriseVersionModel>>())
                .subscribe(new Observer<List<EnterpriseVersionModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, whether from the network or from unwrapping the result,
                        // shows the reload state.
                        loaderView.setStatus(LoaderView.Status.RELOAD);
                    }

                    @Override
                    public void onNext(List<EnterpriseVersionModel> models) {
                        // Each model gets its own row and view holder. The model is final so that
                        // the click listener can capture the one for its row.
                        for(final EnterpriseVersionModel model : models){
                            EnterpriseVersionViewHolder enterpriseVersionViewHolder = new EnterpriseVersionViewHolder(getContext());
                            listView.addView(enterpriseVersionViewHolder.itemView);
                            enterpriseVersionViewHolder.setModel(model);
                            enterpriseVersionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Asks for confirmation and names the chosen version; only the
                                    // confirm callback starts simulateExperience, and no cancel
                                    // action is given.
                                    new CommonDialog(getActivity())
                                            .showCommonDialog("提示", false, String.format("你将模拟体验【%s】", model.getVersionName())
                                                    , "确定", new Method.Action1<String>() {
                                                        @Override
                                                        public void invoke(String s) {
                                                            simulateExperience(model);
                                                        }
                                                    }, null);
                                }
                            });
                        }
                        // The loader is hidden only after all rows are added; an empty list hides
                        // it too and leaves the list blank.
                        loaderView.setVisibility(View.INVISIBLE);
                    }
                });
    }

    protected void simulateExperience(EnterpriseVersionModel model){
        // The dialog cannot be cancelled and stays up until the subscriber below reports success
        // or error.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("登录中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // subscribeOn applies to the whole chain above it, so both the account request and this
        // doOnEach login run on an io thread. observeOn moves only the final subscriber to the
        // main thread.
        AuthService.Instance.getSimulateAccount()
                .doOnEach(new Observer<DataResult<JsonObject>>() {
                    // Written by the login thread or by its onError callback, and read by the io
                    // thread once the login thread has finished.
                    Exception loginException;

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(DataResult<JsonObject> v) {
                        try {
                            // A null payload or a missing "account" or "password" key throws here,
                            // and the catch below turns that into an error.
                            JsonObject json = v.getR();
                            String account = json.get("account").getAsString();
                            String password = json.get("password").getAsString();

                            //登录
                            LoginThread loginThread = new LoginThread(getActivity(), account, password, true){
                                @Override
                                public void run() {
                                    try {
                                        super.run();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        loginException = e;
                                    }finally {
                                        synchronized (this) {
                                            notifyAll();
                                        }
                                    }
                                }

                                @Override
                                protected void onError(String msg) {
                                    super.onError(msg);
                                    Exception e = new Exception(msg);
                                    loginException = e;
                                }
                            };
                            loginThread.start();
                            // The loop waits again while the thread is still alive, because the
                            // notifyAll in finally fires before run returns. The thread's own
                            // termination then wakes the wait a final time.
                            synchronized (loginThread) {
                                // Blocks the io thread until the login thread finishes.
                                while (loginThread.isAlive()) loginThread.wait();
                            }
                            // A recorded failure wins. Otherwise the login counts as successful
                            // only if the auth API reports a logged-in user.
                            if(loginException!=null)
                                throw loginException;
                            if (ModuleApiManager.getAuthApi().isLogin())
                                return;
                            throw new CustomException("登录失败！");
                        }catch (Exception e){
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<JsonObject>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows the wrapped error through formatMessage, with a default text that
                        // says the login failed.
                        progressDialog.error(CustomException.formatMessage(e, "登录失败！"), null);
                    }

                    @Override
                    public void onNext(DataResult<JsonObject> v) {
                        progressDialog.success("登录成功！", new Method.Action(){
                            @Override
                            public void invoke() {
                                // Runs after the success dialog: the sync screen is opened for the
                                // user id of the account that was just logged in, RESULT_OK is
                                // set, and this screen closes.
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
