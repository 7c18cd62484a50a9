/*
 * Shows one enterprise user's details, fetched from the server by the id passed in the launching
 * intent, and lets the user edit the name, phone, position and department or delete the user. The
 * id from the intent becomes a placeholder user model. initViews loads the real record through
 * getUserInfo and getUserById, and setUserData fills the form with it. Save and delete call
 * ContactService. On success they update the locally stored DUserModel row, notify the DUserModel
 * content URI and close the screen. mUserModel holds the loaded values that edits are compared
 * against. mUserOrganId and mUserOrganName carry the current department choice between the
 * selector callback, setUserData and the save handler.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 功能描述: 企业用户详情、编辑
 */
public class EnterpriseUserEditFragment extends CMBaseFragment implements View.OnClickListener {
    /**
     * 要编辑的用户的标识
     */
    public static final String INTENT_USER_ID_FLAG = "intent_user_id_flag";

    /**
     * 要编辑的用户的参数，暂时不用
     */
    public static final String INTENT_USER_MODEL_FLAG = "intent_user_model_flag";


    /**
     * Log tag, also used by the static getUserById.
     */
    private static final String TAG = "EnterpriseUserEditFragment";
    protected long animDura = 300;
    private Button mSaveUserView;
    private LoaderView mLoaderView;
    private View mDeleteUserView;
    private View mReLoadView;
    private ScrollView mUserInfoRootView;

    private LabelInputView mUserNameView;
    private LabelInputView mUserPhoneView;
    private LabelInputView mUserPositionView;
    private SelectInputView mUserOrganView;

    private LinearLayout mMoreOptionLayout;
    private MaskView mMaskView;

    /**
     * Id of the user being shown, read from the intent extra. It is used again for retries and for
     * local database lookups after save or delete.
     */
    private String mUserId;
    private String mUserName;
    private String mUserPhoneNum;
    private String mUserPosition;

    /**
     * Currently chosen department id. It starts as the loaded orgId, becomes the picked id for a
     * department, or an empty string when the enterprise itself is picked.
     */
    private String mUserOrganId;
    private String mUserOrganName;
    /**
     * Until setUserData runs, this holds only the user id. Afterwards its name, mobile, post
     * description and orgId are the baseline that handleEditUserInfo compares edits against.
     */
    private DUserModel mUserModel;  //User对象


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the id is empty, finish() is requested, but this method still inflates and returns
        // the layout, so initViews repeats the check before loading anything.
        mUserId = getIntent().getStringExtra(INTENT_USER_ID_FLAG);
        if (TextUtils.isEmpty(mUserId))
            finish();
        // The placeholder carries the id, so toggleDeleteView's guard already passes before the
        // server data arrives.
        mUserModel = new DUserModel();
        mUserModel.setUserId(mUserId);
        return inflater.inflate(R.layout.enterprise_user_edit_fragment, null);
    }


    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    protected void initViews() {
        super.initViews();

        //用户信息，姓名，电话，职位
        mUserNameView = (LabelInputView) findViewById(R.id.liv_user_name_enterprise_user_edit);
        mUserPhoneView = (LabelInputView) findViewById(R.id.liv_user_phone_enterprise_user_edit);
        mUserPositionView = (LabelInputView) findViewById(R.id.liv_user_position_enterprise_user_edit);
        mUserOrganView = (SelectInputView) findViewById(R.id.siv_user_organ_enterprise_user_edit);

        //完成、更多操作
        mSaveUserView = (Button) findViewById(R.id.btn_save_enterprise_organ_edit);
        mMaskView = (MaskView) findViewById(R.id.mask_view_organ_edit);
        mMoreOptionLayout = (LinearLayout) findViewById(R.id.more_option_layout);

        //加载、重新加载
        mLoaderView = (LoaderView) findViewById(R.id.loader_view);
        // The loader starts in LOADING. getUserInfo sets it again on every load, including
        // reloads.
        mLoaderView.setStatus(LoaderView.Status.LOADING);
        mReLoadView = findViewById(R.id.fl_status_view);
        mUserInfoRootView = (ScrollView) findViewById(R.id.sv_user_edit);
        mDeleteUserView = findViewById(R.id.btn_more_enterprise_card);

        LogPrint.debug(TAG, "mUserModel:" + mUserModel);
        if (TextUtils.isEmpty(mUserId)) {
            finish();
        } else {
            getUserInfo(mUserId);
        }
    }


    /**
     * 根据数据，设置信息
     * @param userModel
     */
    private void setUserData(DUserModel userModel) {

        // A null model switches the screen to its reload state: the form is hidden, the reload
        // panel is shown and the delete button is hidden but keeps its space.
        if (userModel == null) {
            mDeleteUserView.setVisibility(View.INVISIBLE);
            mUserInfoRootView.setVisibility(View.GONE);
            mReLoadView.setVisibility(View.VISIBLE);
            mLoaderView.setStatus(LoaderView.Status.RELOAD);
        } else {
            // The server copy replaces the placeholder, so later save comparisons use the loaded
            // values.
            mUserModel = userModel;
            mDeleteUserView.setVisibility(View.VISIBLE);
            mUserInfoRootView.setVisibility(View.VISIBLE);
            mReLoadView.setVisibility(View.GONE);

            mUserNameView.setText(mUserModel.getName());
            String phone = mUserModel.getMobile();
            mUserPhoneView.setText(TextUtils.isEmpty(phone)?"":phone);
            // A user with no department name shows the logged-in user's enterprise name instead.
            // mUserOrganName below still takes the empty org name.
            if(TextUtils.isEmpty(mUserModel.getOrgName())){
                mUserOrganView.setText(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEName());
            }else{
                mUserOrganView.setText(mUserModel.getOrgName());
            }
            //设置职位
            mUserPositionView.setText(mUserModel.getPostDescription());
            // Seeding the selection with the current orgId means that saving without picking a
            // department sends the org argument as null.
            mUserOrganId = mUserModel.getOrgId();
            mUserOrganName = mUserModel.getOrgName();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // btn_more_enterprise_card is the same view as mDeleteUserView. Both it and
        // delete_organ_edit open the delete confirmation.
        findViewById(R.id.btn_back).setOnClickListener(this);

        mUserOrganView.setOnClickListener(this);
        mSaveUserView.setOnClickListener(this);
        findViewById(R.id.btn_more_enterprise_card).setOnClickListener(this);
        findViewById(R.id.delete_organ_edit).setOnClickListener(this);
        mReLoadView.setOnClickListener(this);

        mMaskView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first for every click, before dispatching on the clicked view.
        InputMethodManager.hideSoftInputFromWindow();
        if (mUserOrganView.equals(v)) {
            //点击部门之后进入界面，可以选择部门
            IContactApi.SelectorParamContext sp = new IContactApi.SelectorParamContext();
            sp.setDataType(IContactApi.DATATYPE_ORGANIZATION);  //选择部门
            sp.setTitle("请选择部门");     //设置标题
            // With this enabled the picker also offers the enterprise itself, which comes back as
            // a DEnterpriseModel in onSelected.
            sp.setHasSelfEnterprise(true);  //是否需要包含功能中的本企业功能
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(), sp,
                    new IContactApi.OnSingleSelectedListener(){
                        /**
                         * 选中部门后的回调
                         * @param selectedId 选择的Id
                         * @param selectedName 选择的显示名称
                         * @param selectedExtre 选择的实例对象
                         * @return 始终返回 false
                         */
                        public boolean onSelected(Activity selectorActivity, String selectedId, String selectedName, Object selectedExtre){
                            LogPrint.debug(TAG, "model:" + selectedExtre);
                            mUserOrganName = selectedName;
                            mUserOrganView.setText(mUserOrganName);
                            // A department keeps its id, and the enterprise is stored as "" to
                            // mean no department. Any other extra type changes only the shown name
                            // and leaves the previous id in place.
                            if(selectedExtre instanceof DOrganizationModel) {
                                mUserOrganId = selectedId;
                            } else if(selectedExtre instanceof DEnterpriseModel){
                                mUserOrganId = "";
                            }
                            return false;
                        }
                    });
            getBaseActivity().startActivity(intent);
        } else if (mSaveUserView.equals(v)) {
            handleEditUserInfo();
        } else if (v.getId() == R.id.btn_back) {
            InputMethodManager.hideSoftInputFromWindow();
            finish();
        } else if (v.getId() == R.id.btn_more_enterprise_card) {
            toggleDeleteView();
        } else if (v.getId() == R.id.delete_organ_edit) {
            InputMethodManager.hideSoftInputFromWindow();
            toggleDeleteView();
        } else if (mMaskView.equals(v)) {

        } else if (v.getId() == R.id.fl_status_view) {
            // A retry starts only in the RELOAD state, so tapping the panel while a load is
            // running does not start a second request.
            if (mLoaderView.getStatus() == LoaderView.Status.RELOAD)
                getUserInfo(mUserId);
        }
    }

    /**
     * 保存信息
     */
    private void handleEditUserInfo() {
        // Checks run in order: non-empty name, non-empty phone, then a phone that fully matches
        // MOBILE_PATTERN. Each failure posts a toast and returns before any dialog or request,
        // while the position may be left empty.
        final String name = mUserNameView.getText();
        if (TextUtils.isEmpty(name)) {
            BaseApplication.Instance.postToast("员工姓名不能为空", Toast.LENGTH_SHORT);
            return;
        }
        final String phone = mUserPhoneView.getText();
        if (TextUtils.isEmpty(phone)) {
            BaseApplication.Instance.postToast("手机号不能为空", Toast.LENGTH_SHORT);
            return;
        }
        if (!PatternUtil.MOBILE_PATTERN.matcher(phone).matches()) {
            BaseApplication.Instance.postToast("手机号格式错误", Toast.LENGTH_SHORT);
            return;
        }
        final String post = mUserPositionView.getText();

        // A non-cancelable dialog blocks the screen until the request ends and is later given the
        // actions that close the fragment.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在保存，请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Each field is sent as null when it equals the loaded value, so only changes go to the
        // server. For example, with name "A" unchanged and a new phone, name is null and the phone
        // is sent. An enterprise pick ("") against a loaded orgId "7" sends "". The last argument
        // is always null here.
        ContactService.Instance.userUpdate(mUserModel.getUserId(),
                name != null && name.equals(mUserModel.getName()) ? null : name,
                phone != null && phone.equals(mUserModel.getMobile()) ? null : phone,
                post != null && post.equals(mUserModel.getPostDescription()) ? null : post,
                mUserOrganId != null && mUserOrganId.equals(mUserModel.getOrgId()) ? null : mUserOrganId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG, "e:" + e);
                        // Network or parse failures show a formatted message, or the save-failed
                        // text when none can be derived. The screen stays open for another
                        // attempt.
                        progressDialog.error(CustomException.formatMessage(e, "保存失败"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                        // A null result or one whose isS() is false shows the server's getM()
                        // message, falling back to the save-failed text. The local row is left
                        // unchanged.
                        if (objectDataResult == null) {
                            progressDialog.error("保存失败", null);
                            return;
                        } else if (!objectDataResult.isS()) {
                            progressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "保存失败" : objectDataResult.getM(), null);
                            return;
                        }
                        //是否需要重新同步部门列表
                        boolean forceSync = false;
                        // A department change needs a resync, with null and "" treated as the same
                        // "none". For example, "" vs null gives no sync, "5" vs null syncs, "" vs
                        // "5" syncs, and "5" vs "6" syncs.
                        if (!TextUtils.isEmpty(mUserOrganId) && TextUtils.isEmpty(mUserModel.getOrgId())) {
                            forceSync = true;
                        } else if (TextUtils.isEmpty(mUserOrganId) && !TextUtils.isEmpty(mUserModel.getOrgId())) {
                            forceSync = true;
                        } else if (!TextUtils.isEmpty(mUserOrganId) && !TextUtils.isEmpty(mUserModel.getOrgId())) {
                            if (!mUserOrganId.equals(mUserModel.getOrgId())) {
                                forceSync = true;
                            }
                        }
                        // The completion action is set before either branch below, so it is
                        // already on the dialog when the sync branch passes the dialog to
                        // syncUserOrOrgin.
                        progressDialog.setCompleteAction(new Method.Action() {
                            @Override
                            public void invoke() {
                                // The row is reread from the local database by id, because
                                // mUserModel was built from server JSON. All four fields are
                                // written, even unchanged ones, and an empty department id is
                                // stored as null. finish() runs only when the row exists.
                                DUserModel saveUserModel = DUserModel.getUserById(mUserId);
                                if (saveUserModel != null) {
                                    saveUserModel.setPostDescription(post);
                                    saveUserModel.setName(name);
                                    saveUserModel.setMobile(phone);
                                    saveUserModel.setOrgId(TextUtils.isEmpty(mUserOrganId) ? null : mUserOrganId);
                                    saveUserModel.save();
                                    //更新并通知UI刷新数据
                                    Uri uri = ContentProvider.createDUri(DUserModel.class, null);
                                    BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                                    finish();
                                }
                            }
                        });
                        if (forceSync) {
                            // On a department change the success text, either the server's getM()
                            // or a default, and the dialog go to syncUserOrOrgin.
                            EnterpriseAddOrganFragment.syncUserOrOrgin(4, TextUtils.isEmpty(objectDataResult.getM()) ? "保存成功" : objectDataResult.getM(), progressDialog);
                        } else {
                            // Without a department change, the action given here only calls
                            // finish(). It does not write the local row itself.
                            progressDialog.success("保存成功", new Method.Action() {
                                @Override
                                public void invoke() {
                                    finish();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 用户删除操作
     */
    private void handleUserDelete() {
        // Same blocking, non-cancelable dialog pattern as saving.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在删除，请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ContactService.Instance.userDelete(mUserModel.getUserId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG, "e:" + e);
                        progressDialog.error(CustomException.formatMessage(e, "删除失败"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                        // Failures show getM() or the delete-failed text and leave the screen
                        // open.
                        if (objectDataResult == null) {
                            progressDialog.error("删除失败", null);
                        } else if (!objectDataResult.isS()) {
                            progressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "删除失败" : objectDataResult.getM(), null);
                        } else {
                            progressDialog.success("已删除", new Method.Action() {
                                @Override
                                public void invoke() {
                                    // After a successful delete, the local row is kept rather than
                                    // removed: its ECode is set to the fixed "sole.com" value and
                                    // its orgId is cleared. The table is then notified. finish()
                                    // runs only when the row exists.
                                    DUserModel saveUserModel = DUserModel.getUserById(mUserId);
                                    if (saveUserModel != null) {
                                        saveUserModel.setECode("sole.com");
                                        saveUserModel.setOrgId(null);
                                        saveUserModel.save();
                                        //更新并通知UI刷新数据
                                        Uri uri = ContentProvider.createDUri(DUserModel.class, null);
                                        BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 切换删除
     */
    private void toggleDeleteView() {
        // There is nothing to delete without a model carrying a user id.
        if (mUserModel == null || TextUtils.isEmpty(mUserModel.getUserId()))
            return;
        // getContext() is cast to Activity, so the fragment must be attached to an Activity host.
        CommonDialog confirmDialog = new CommonDialog((Activity) getContext());
        // Confirming calls handleUserDelete. The String passed to the confirm callback is not
        // used.
        confirmDialog.showCommonDialog("提示", false, "删除后将从组织中移除此人，请确认是否删除？",
                "取消", "确定", new Method.Action1<String>() {
                    @Override
                    public void invoke(String userName) {
                        handleUserDelete();
                    }
                }, null, false);
    }

    /**
     * 根据用户的 userId 加载
     * @param userId
     */
    private void getUserInfo(String userId) {
        // Every call, both the initial load and a retry from the reload panel, resets the loader
        // to LOADING.
        mLoaderView.setStatus(LoaderView.Status.LOADING);
        // The fetch and JSON mapping run on the io scheduler, and the callbacks run on the main
        // thread so they can touch views.
        getUserById(userId).subscribeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DUserModel>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        String message = CustomException.formatMessage(e, "加载失败！");
                        // If the formatted error mentions that the user does not exist, any cached
                        // local row for mUserId is deleted and the table is notified. The host
                        // activity is then closed instead of offering a retry.
                        if (message != null && message.contains("用户不存在")) {
                            BaseApplication.Instance.postToast("用户不存在", Toast.LENGTH_LONG);
                            if (!TextUtils.isEmpty(mUserId)) {
                                DUserModel tempUserModel = DUserModel.getUserById(mUserId);
                                if (tempUserModel != null) {
                                    tempUserModel.delete();
                                    //更新并通知UI刷新数据
                                    Uri uri = ContentProvider.createDUri(DUserModel.class, null);
                                    BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                                }
                            }
                            getBaseActivity().finish();
                        } else {
                            // Other errors show the reload panel with the message. Tapping the
                            // panel retries through onClick while the status is RELOAD.
                            mReLoadView.setVisibility(View.VISIBLE);
                            mUserInfoRootView.setVisibility(View.GONE);
                            mLoaderView.setStatus(LoaderView.Status.RELOAD, message);
                        }
                    }
                    @Override
                    public void onNext(DUserModel userModel) {
                        // Each emitted model fills the form and becomes the new baseline.
                        setUserData(userModel);
                    }
                });
    }

    /**
     * 根据id，获取user
     * @param userId                            id
     * @return                                  返回Observable
     */
    public static Observable<DUserModel> getUserById(final String userId) {
        // flatMap turns the server's DataResult into a new, unsaved DUserModel. The Gson payload
        // from getR() is reparsed as an org.json JSONObject for ModelHelper.fill, and the raw JSON
        // is attached as extra data. Any exception, including a null result or payload, is
        // re-emitted as Observable.error, so subscribers see it in onError.
        return ContactService.Instance.getUserObjectById(userId).flatMap(new Func1<DataResult<JsonObject>, Observable<DUserModel>>() {
            @Override
            public Observable<DUserModel> call(DataResult<JsonObject> objectDataResult) {
                try {
                    LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                    JSONObject jsonObject = new JSONObject(objectDataResult.getR().toString());
                    DUserModel userModel = new DUserModel();
                    ModelHelper.fill(userModel, jsonObject);
                    userModel.setExtraData(jsonObject);
                    return Observable.just(userModel);
                } catch (Exception e) {
                    e.printStackTrace();
                    return Observable.error(e);
                }
            }
        });
    }
}
