/*
 * A form screen that creates a department under an optional parent. The parent is resolved when
 * the view is created: first from an id extra looked up locally, then from a serialized model
 * extra. The parent label shows that model's name or, if there is none, the current enterprise's
 * name. Tapping the parent field opens a single selector. Picking an organization stores its id,
 * and picking the enterprise clears the id to null. Saving checks the name, calls orgAdd off the
 * main thread and, on success, runs syncUserOrOrgin with SYNC_ORG_DATA before the progress dialog
 * reports success. The static sync helper maps an integer code to one or two sync calls.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ContactUserOrgRelationSync;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnterpriseAddOrganFragment extends CMBaseFragment implements View.OnClickListener {
    private static final String         TAG    = "EnterpriseAddOrganFragment";
    /**
     * These codes choose the work in syncUserOrOrgin. Any other value runs no sync, yet the dialog
     * still shows success.
     */
    public    static final int             SYNC_USER_DATA = 0;
    public    static final int             SYNC_ORG_DATA  =1;
    public    static final int             SYNC_ORG_RELAT_DATA = 2;
    public    static final int             SYNC_USER_AND_ORG_DATA = 3;
    public    static final int             SYNC_USER_AND_ORG_RELAT_DATA =4;

    /**
     * Extra key for the parent department's id, read before the model extra.
     */
    public    static final String        INTENT_PARENT_ORGAN_ID_FLAG="intent_parent_organ_id_flag";//父部门id

    public static final String INTENT_PARENT_ORGAN_MODEL_FLAG ="intent_parent_organ_model_flag";//父部门

    private ProgressDialog              mProgressDialog;
    private String 						mParentOrganId;//父部门id，可能为null
    /**
     * This model supplies the parent label. When it is null the label falls back to the enterprise
     * name.
     */
    private DOrganizationModel mParentOrganModel;

    /**
     * Set only by the selector callback, and used only to refresh the label.
     */
    private String           mParentOrganName;
    private LabelInputView  mOrganNameView;//部门名称
    private LabelInputView  mOrganEmailView;//邮箱
    private LabelInputView  mOrganPhoneView;//电话
    private SelectInputView mParentOrganView;//父部门
    private Button              mBtnSaveOrganView;//保存部门

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParentOrganId = getIntent().getStringExtra(INTENT_PARENT_ORGAN_ID_FLAG);
        if (!TextUtils.isEmpty(mParentOrganId)) {
            // getById may find nothing locally; the model is then still null and the serialized
            // extra is tried next.
            mParentOrganModel = DOrganizationModel.getById(mParentOrganId);
        }
        // A model from the extra provides the label, and its id when the intent carries none, so
        // orgAdd sends the parent the label shows.
        if (mParentOrganModel == null) {
            mParentOrganModel = (DOrganizationModel) getIntent().getSerializableExtra(INTENT_PARENT_ORGAN_MODEL_FLAG);
            if (mParentOrganModel != null && TextUtils.isEmpty(mParentOrganId)) {
                mParentOrganId = mParentOrganModel.getOrgId();
            }
        }
        // The layout is inflated with no parent, so the root's layout params are not applied from
        // a container.
        return inflater.inflate(R.layout.enterprise_add_organ_fragment_layout,null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mOrganNameView = (LabelInputView)findViewById(R.id.liv_organ_name_enterprise_add_organ);//部门名称
        mOrganEmailView = (LabelInputView) findViewById(R.id.liv_email_organ_enterprise_organ_edit);
        mOrganPhoneView = (LabelInputView) findViewById(R.id.liv_phone_organ_enterprise_organ_edit);

        mParentOrganView = (SelectInputView)findViewById(R.id.siv_parent_organ_enterprise_add_organ);//父部门
        mBtnSaveOrganView = (Button)findViewById(R.id.btn_save_enterprise_add_organ);//保存部门
        if (mParentOrganModel != null) {
            mParentOrganView.setText(mParentOrganModel.getName());
        } else {
            // With no parent model, the label shows the logged-in user's enterprise name, which
            // matches the null parent id sent to orgAdd.
            mParentOrganView.setText(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEName());
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mParentOrganView.setOnClickListener(this);
        mBtnSaveOrganView.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mParentOrganView.equals(v)) {
            IContactApi.SelectorParamContext sp = new IContactApi.SelectorParamContext();
            sp.setDataType(IContactApi.DATATYPE_ORGANIZATION);
            sp.setTitle("请选择部门");
            sp.setHasSelfEnterprise(true);
            // The organization selector also offers the user's own enterprise; the callback below
            // tells the two kinds of choice apart by the model's type.
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(EnterpriseAddOrganFragment.this.getBaseActivity(),
                    sp, new IContactApi.OnSingleSelectedListener() {
                        @Override
                        public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                            LogPrint.debug(TAG,"model:"+model);
                            mParentOrganName = name;
                            mParentOrganView.setText(mParentOrganName);
                            // The label always changes to the chosen name. A model that is neither
                            // an organization nor an enterprise leaves mParentOrganId as it was.
                            if (model instanceof DOrganizationModel) {
                                mParentOrganId = id;
                            } else if (model instanceof DEnterpriseModel) {
                                mParentOrganId = null;
                            }

                            return false;
                        }
                    });
            getBaseActivity().startActivity(intent);
        }else if(mBtnSaveOrganView.equals(v)
                ){

            // The keyboard is hidden before the progress dialog appears over the form.
            InputMethodManager.hideSoftInputFromWindow();
            handleCreateOrgan();
        }else{
            int vid = v.getId();
            if (vid == R.id.btn_back) {
                //返回按钮
                InputMethodManager.hideSoftInputFromWindow();
                finish();
            }
        }
    }

    /*
    * 添加部门
    * */
    private void handleCreateOrgan(){
        String organName = mOrganNameView.getText();
        // TextUtils.isEmpty rejects only null or zero length, so a name made only of spaces is
        // sent to the server.
        if (TextUtils.isEmpty(organName)) {
            BaseApplication.Instance.postToast("部门名称不能为空",Toast.LENGTH_SHORT);
        }else{
            // Each save creates a new dialog and replaces the field; the callbacks below use
            // whichever dialog the field holds when they run.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("正在添加，请稍候");
            mProgressDialog.show();
            // The parent id sent is the value at tap time: from the intent, the model extra or the
            // last selector choice, or null.
            ContactService.Instance.orgAdd(organName, mParentOrganId)
                     .subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataResult<Object>>(){
                        @Override
                        public void onCompleted() {

                        }
                        @Override
                        public void onError(Throwable e) {
                            LogPrint.debug(TAG,"onError");
                            // Transport errors show a message built from the exception, with
                            // "添加失败" as the fallback.
                            mProgressDialog.error(CustomException.formatMessage(e,"添加失败"), null);
                        }
                        @Override
                        public void onNext(DataResult<Object> objectDataResult) {
                            LogPrint.debug(TAG,"objectDataResult:"+objectDataResult);
                            // Three outcomes: no result, a result flagged unsuccessful (its
                            // message M or "添加失败"), or success.
                            if (objectDataResult == null) {
                                mProgressDialog.error("添加失败", null);
                            } else if (!objectDataResult.isS()) {
                                mProgressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "添加失败" : objectDataResult.getM(), null);
                            } else {
                                // The complete action is set before the sync starts. Once the
                                // dialog completes, it notifies observers of the
                                // DOrganizationModel content URI so department lists reload, and
                                // it clears the name for the next entry.
                                mProgressDialog.setCompleteAction(new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        Uri uri = ContentProvider.createDUri(DOrganizationModel.class, null);
                                        BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                                        mOrganNameView.setText("");
                                    }
                                });
                                // success is not called here, so the dialog keeps loading until
                                // the organization sync finishes; the server's message M replaces
                                // "添加成功" when it is present.
                                syncUserOrOrgin(SYNC_ORG_DATA,TextUtils.isEmpty(objectDataResult.getM()) ? "添加成功" : objectDataResult.getM(), mProgressDialog);
                            }


                        }
                    });
        }
    }

    /**
     * Static so other screens can reuse it. progressDialog may be null, in which case the sync
     * runs with no feedback.
     */
    public static void syncUserOrOrgin(final int dataType, final String msg, final ProgressDialog progressDialog) {
        new AsyncTask<Integer, Long, Boolean>() {
            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Integer... params) {

                // The checks are exclusive. For example, dataType 4 runs the user sync and then
                // the relation sync, in that order, on the background thread.
                if (dataType == SYNC_USER_DATA) {
                    ModuleApiManager.getContactApi().syncUserData();
                } else if (dataType == SYNC_ORG_DATA) {
                    ModuleApiManager.getContactApi().syncOrganizationData();
                } else if (dataType == SYNC_USER_AND_ORG_DATA) {
                    ModuleApiManager.getContactApi().syncUserData();
                    ModuleApiManager.getContactApi().syncOrganizationData();

                } else if (dataType == SYNC_ORG_RELAT_DATA) {
                    // The relation sync is called with a null argument here and in the combined
                    // case below.
                    ContactUserOrgRelationSync.syncData(null);
                } else if (dataType == SYNC_USER_AND_ORG_RELAT_DATA) {
                    ModuleApiManager.getContactApi().syncUserData();
                    ContactUserOrgRelationSync.syncData(null);
                }
                // The return value is always true and onPostExecute does not read it, so the
                // dialog shows success however the sync calls went.
                return true;

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (progressDialog != null) {
                    // success(msg) is what runs any complete action already set on the dialog,
                    // such as the one in handleCreateOrgan.
                    progressDialog.success(msg, null);
                }
                super.onPostExecute(aBoolean);
            }
        }.executeOnExecutor(BaseApplication.Instance.getThreadPool());
    }
}
