/*
 * Edits one existing department and can delete it. The department model is resolved first from the
 * local store by id and then, as a fallback, from the serialized model in the intent, and the
 * screen closes if neither source yields one. Its name, email and phone fill the form, and the
 * parent field shows either the parent department's name or the enterprise name. The parent
 * selector sets mParentOrganId, and saving checks the form before calling orgUpdate. Saving and
 * deleting both run the server call on an io thread and handle the result on the main thread. Only
 * after the server reports success is the local model saved or deleted, the organization URI
 * notified and the screen finished.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnterpriseOrganEditFragment extends CMBaseFragment implements View.OnClickListener{

    /**
     * Key for the serialized model extra, used when there is no id extra or the id is not found
     * locally.
     */
    public static final String INTENT_ORGAN_MODEL_FLAG = "intent_organ_model_flag";
    /**用于通过id进入该页面*/
    public static final String INTENT_ORGAN_ID_FLAG = "intent_organ_id_flag";
    private static final String TAG = "EnterpriseOrganEditFragment";
    protected long animDura = 300;
    private MaskView mMaskView;
    private LinearLayout mMoreOptionLayout;
    private LabelInputView mOrganPhoneView;
    private LabelInputView mOrganEmailView;
    private LabelInputView mOrganNameView;
    private SelectInputView mParentOrganView;
    private DOrganizationModel mOrganModel;
    /**
     * Null or empty means the department sits directly under the enterprise. It is set from the
     * model in initViews and again by the parent selector.
     */
    private String mParentOrganId;
    /**
     * Set alongside mParentOrganId, both from the parent lookup in initViews and from the selector
     * callback.
     */
    private String mParentOrganName;
    /**
     * Id sent with orgUpdate and orgDelete, and excluded from the parent selector.
     */
    private String mOrganId;



    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A local record found by id takes precedence over the serialized model in the intent.
        mOrganId = getIntent().getStringExtra(INTENT_ORGAN_ID_FLAG);
        if(!TextUtils.isEmpty(mOrganId)){
            mOrganModel = DOrganizationModel.getById(mOrganId);
        }

        if(mOrganModel==null){
            mOrganModel = (DOrganizationModel) getIntent().getSerializableExtra(INTENT_ORGAN_MODEL_FLAG);
            // Opened with the model alone, the department's id comes from the model.
            if(mOrganModel!=null && TextUtils.isEmpty(mOrganId)){
                mOrganId = mOrganModel.getOrgId();
            }
        }

        return inflater.inflate(R.layout.enterprise_organ_edit_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mOrganEmailView = (LabelInputView) findViewById(R.id.liv_email_organ_enterprise_organ_edit);
        mOrganPhoneView = (LabelInputView) findViewById(R.id.liv_phone_organ_enterprise_organ_edit);
        mOrganNameView = (LabelInputView) findViewById(R.id.liv_organ_name_enterprise_organ_edit);
        mParentOrganView = (SelectInputView) findViewById(R.id.siv_parent_organ_enterprise_organ_edit);
        // Retries the intent's serialized model if onCreateView2 did not resolve one.
        if(mOrganModel == null) mOrganModel = (DOrganizationModel) getIntent().getSerializableExtra(INTENT_ORGAN_MODEL_FLAG);
        mMaskView = (MaskView) findViewById(R.id.mask_view_organ_edit);
        mMoreOptionLayout = (LinearLayout) findViewById(R.id.more_option_layout);

        LogPrint.debug(TAG, "mOrganModel:" + mOrganModel);
        // With no model from either source the screen finishes without filling the form.
        if(mOrganModel == null){
            finish();
        }else {
            mParentOrganId = mOrganModel.getParentId();

            // If the parent id is set but not found locally, the parent field is left empty. If
            // there is no parent id, the logged-in user's enterprise name is shown, marking a
            // top-level department.
            if (!TextUtils.isEmpty(mParentOrganId)) {
                DOrganizationModel mParentOrganModel = DOrganizationModel.getById(mParentOrganId);
                if (mParentOrganModel != null) {
                    mParentOrganName = mParentOrganModel.getName();
                    mParentOrganView.setText(mParentOrganModel.getName());
                }
            }else{
                mParentOrganView.setText(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEName());
            }

            mOrganNameView.setText(mOrganModel.getName());
            mOrganEmailView.setText(mOrganModel.getEmail());
            mOrganPhoneView.setText(mOrganModel.getTelephone());
        }
    }


    @Override
    protected void initListeners() {
        super.initListeners();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save_enterprise_organ_edit).setOnClickListener(this);
        findViewById(R.id.btn_more_enterprise_card).setOnClickListener(this);
        findViewById(R.id.delete_organ_edit).setOnClickListener(this);
        mParentOrganView.setOnClickListener(this);
        mMaskView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.btn_back){
            InputMethodManager.hideSoftInputFromWindow();
            finish();
        } else if(mParentOrganView.equals(v))
        {
            // Only organizations are listed, and the selector is given this department's own id to
            // ignore. setHasSelfEnterprise(true) lets the enterprise itself be chosen.
            IContactApi.SelectorParamContext sp = new IContactApi.SelectorParamContext();
            sp.setDataType(IContactApi.DATATYPE_ORGANIZATION);
            sp.setTitle("请选择部门");
            ArrayList<String> ignoreList = new ArrayList<>();
            ignoreList.add(mOrganId);
            sp.setOrganizationIgnoreList(ignoreList);
            sp.setHasSelfEnterprise(true);
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(), sp, new IContactApi.OnSingleSelectedListener() {
                @Override
                public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                    LogPrint.debug(TAG,"model:" +  model);
                    mParentOrganName = name;
                    mParentOrganView.setText(mParentOrganName);
                    // Choosing the enterprise stores an empty id, which later means top level. A
                    // model of any other type updates the shown name but leaves mParentOrganId
                    // unchanged.
                    if (model instanceof DOrganizationModel)
                        mParentOrganId = id;
                    else if (model instanceof DEnterpriseModel)
                        mParentOrganId = "";
                    return false;
                }
            });
            getBaseActivity().startActivity(intent);
        }else if(vid == R.id.btn_save_enterprise_organ_edit)
        {
            InputMethodManager.hideSoftInputFromWindow();
            handleSaveOrgan();
        }else if(vid == R.id.btn_more_enterprise_card)
        {
            toggleDeleteView();
        }else if(vid == R.id.delete_organ_edit)
        {

        }else if(mMaskView.equals(v))
        {
            toggleDeleteView();
        }
    }


    private void handleSaveOrgan(){
        final String name = mOrganNameView.getText();
        // The name is required. The email is optional, but a non-empty email must fully match
        // PatternUtil.EMAIL_PATTERN before any request is sent.
        if(TextUtils.isEmpty(name)){
            BaseApplication.Instance.postToast("部门名称不能为空", Toast.LENGTH_SHORT);
        }else{
            final String phone = mOrganPhoneView.getText();
            final String email = mOrganEmailView.getText();
            if(!TextUtils.isEmpty(email) && !PatternUtil.EMAIL_PATTERN.matcher(email).matches()){
                BaseApplication.Instance.postToast("电子邮箱格式错误", Toast.LENGTH_SHORT);
            }else{
                // The dialog cannot be cancelled, so it blocks input until it is replaced by the
                // error or success state in the observer below.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("正在保存，请稍候...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // mParentOrganId is sent as it stands, so a top-level choice reaches the server as
                // an empty string.
                ContactService.Instance.orgUpdate(mOrganId, name, phone, email, mParentOrganId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DataResult<Object>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                LogPrint.debug(TAG, "e:" + e);
                                progressDialog.error(CustomException.formatMessage(e, "保存失败"), null);
                            }

                            @Override
                            public void onNext(DataResult<Object> objectDataResult) {

                                LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                                // There are three outcomes: a null result, a result whose isS() is
                                // false, and success. On failure the server's message from getM()
                                // is shown when it is non-empty, and a default text otherwise.
                                if (objectDataResult == null) {
                                    progressDialog.error("保存失败", null);
                                } else if (!objectDataResult.isS()) {
                                    progressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "保存失败" : objectDataResult.getM(), null);
                                } else {
                                    progressDialog.success("保存成功", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            // The local model changes only after the server
                                            // succeeds, and only inside the success callback.
                                            // Empty phone, email and parent id are stored as null.
                                            // For example, choosing the enterprise sends "" to the
                                            // server and saves parentId as null locally.
                                            mOrganModel.setName(name);
                                            mOrganModel.setTelephone(TextUtils.isEmpty(phone) ? null : phone);
                                            mOrganModel.setEmail(TextUtils.isEmpty(email) ? null : email);
                                            if (TextUtils.isEmpty(mParentOrganId))
                                                mOrganModel.setParentId(null);
                                            else
                                                mOrganModel.setParentId(mParentOrganId);
                                            mOrganModel.save();
                                            // This is the same URI EnterpriseManageMainFragment
                                            // observes, so its refresh flags get set and its list
                                            // reloads on resume.
                                            Uri orgUri = ContentProvider.createDUri(DOrganizationModel.class, null);
                                            BaseApplication.Instance.getContentResolver().notifyChange(orgUri, null);
                                            finish();
                                        }
                                    });

                                }
                            }
                        });
            }
        }
    }

    /**
     * Follows the same dialog and result handling as handleSaveOrgan, but calls orgDelete and
     * removes the local record instead of saving it.
     */
    private void handleOrgDelete(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在删除，请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ContactService.Instance.orgDelete(mOrganId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG, "e:" + e);
                        progressDialog.error(CustomException.formatMessage(e,"删除失败！"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {

                        LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                        if (objectDataResult == null) {
                            progressDialog.error("删除失败", null);
                        } else if (!objectDataResult.isS()) {
                            progressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "删除失败" : objectDataResult.getM(), null);
                        } else {
                            progressDialog.success("已删除", new Method.Action() {
                                @Override
                                public void invoke() {
                                    // The in-memory model is preferred. Otherwise the record is
                                    // looked up by mOrganId, and nothing is deleted locally if it
                                    // is not found.
                                    if(mOrganModel!=null)
                                    {
                                        mOrganModel.delete();
                                    }else if(mOrganId!=null)
                                    {
                                        DOrganizationModel model = DOrganizationModel.getById(mOrganId);
                                        if(model!=null)
                                            model.delete();
                                    }
                                    Uri orgUri = ContentProvider.createDUri(DOrganizationModel.class, null);
                                    BaseApplication.Instance.getContentResolver().notifyChange(orgUri, null);
                                    finish();
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Shows a confirmation dialog whose callback runs handleOrgDelete, which is the only path in
     * this class into deletion. It is reached from the more button and from the mask view.
     */
    private void toggleDeleteView(){
         // The cast requires the fragment's context to be an Activity.
         CommonDialog commonDialog = new CommonDialog((Activity) getContext());
         commonDialog.showCommonDialog("提示", false, "请确认是否删除?", "取消", "确定",
                 new Method.Action1<String>() {
                     @Override
                     public void invoke(String value) {
                         handleOrgDelete();
                     }
                 },null,false);
    }

}
