/*
 * Provides the screen for adding one employee: a name, a mobile number, an optional position and a
 * target department. The department defaults to the one whose id comes in the launching intent, or
 * else the selector shows the logged-in user's enterprise name. initViews reads the name that
 * onCreateView2 resolved. onClick routes clicks to a department picker, to a phone-contact picker
 * that fills name and number, to going back, or to handleSendAction. handleSendAction validates
 * the input, sends the request off the main thread, and on success hands the shared progress
 * dialog to EnterpriseAddOrganFragment.syncUserOrOrgin.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.PhoneContactFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.PhoneContactModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;

import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 新增员工界面
 */
public class EnterpriseAddUserFragment extends CMBaseFragment implements View.OnClickListener{
    private final static String TAG = "EnterpriseAddUserFragment";
    private TextView mNameSelectView;
    private LabelInputView mUserNameView;
    private LabelInputView mUserPhoneView;
    private LabelInputView mUserPositionView;
    private SelectInputView mUserOrganView;
    private Button mBtnSave;
    /**
     * Department id sent with the request; null or empty means the employee is added at enterprise
     * level, and this also picks the sync branch in handleSendAction.
     */
    private String mUserOrganId;
    private String mUserOrganName;
    /**
     * Created anew on each save, then used by the response callbacks and passed on to
     * syncUserOrOrgin.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Intent extra key for the preselected department id, read in onCreateView2.
     */
    public static final String INTENT_ORGAN_ID_FLAG = "intent_organ_id_flag";
    public static final String INTENT_ORGAN_MODEL_FLAG = "intent_organ_model_flag";

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An absent extra leaves the id null, so the employee defaults to the enterprise. An id
        // with no local DOrganizationModel keeps the id but leaves the name null, so initViews
        // shows the enterprise name instead.
        mUserOrganId = getIntent().getStringExtra(INTENT_ORGAN_ID_FLAG);
        if (!TextUtils.isEmpty(mUserOrganId)){
            DOrganizationModel organizationModel = DOrganizationModel.getById(mUserOrganId);
            if (organizationModel != null){
                mUserOrganName = organizationModel.getName();
            }
        }
        return inflater.inflate(R.layout.enterprise_add_user_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mNameSelectView = (TextView) findViewById(R.id.tv_name_select_enterprise_add_user);
        mUserNameView = (LabelInputView) findViewById(R.id.liv_user_name_enterprise_add_user);
        mUserPhoneView = (LabelInputView) findViewById(R.id.liv_organ_phone_enterprise_add_user);
        mUserPositionView = (LabelInputView) findViewById(R.id.liv_user_position_enterprise_add_user);
        mUserOrganView = (SelectInputView) findViewById(R.id.siv_user_organ_enterprise_add_user);
        mBtnSave = (Button) findViewById(R.id.btn_save_enterprise_add_user);
        // Falls back to the enterprise name of the logged-in user when no department name was
        // resolved.
        if(!TextUtils.isEmpty(mUserOrganName)){
            mUserOrganView.setText(mUserOrganName);
        }else{
            mUserOrganView.setText(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEName());
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mUserOrganView.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mNameSelectView.setOnClickListener(this);
        // The back button has no field; onClick matches it by view id instead.
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The three fields are matched by equals against the clicked view; the back button is not
        // in this chain and is handled by the id check below.
        if (mUserOrganView.equals(v)){
            //选择组织
            IContactApi.SelectorParamContext sp = new IContactApi.SelectorParamContext();
            sp.setDataType(IContactApi.DATATYPE_ORGANIZATION);
            sp.setTitle("请选择部门");
            // Lets the enterprise itself be picked, which the listener below turns into a null id.
            sp.setHasSelfEnterprise(true);
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(), sp, new IContactApi.OnSingleSelectedListener() {
                @Override
                public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                    LogPrint.debug(TAG, "model:" + model);
                    mUserOrganName = name;
                    mUserOrganView.setText(mUserOrganName);
                    // A model of neither type updates the shown name but keeps the previous id.
                    if(model instanceof DOrganizationModel){
                        mUserOrganId = id;
                    }else if(model instanceof DEnterpriseModel){
                        //如果选择了企业，id为null
                        mUserOrganId = null;
                    }
                    return false;
                }
            });
            getBaseActivity().startActivity(intent);
        }else if (mBtnSave.equals(v)){
            //保存员工
            InputMethodManager.hideSoftInputFromWindow();
            handleSendAction();
        }else if(mNameSelectView.equals(v)){
            //从手机通讯录中选择人员
            Intent intent = PhoneContactFragment.makeSingleSelectorIntent(getBaseActivity(), new PhoneContactFragment.OnPhoneContactListener() {
                @Override
                public boolean onSelected(Context context, List<PhoneContactModel> selectedData) {
                    if (selectedData != null){
                        // Only the first selected contact is used.
                        PhoneContactModel contactModel = selectedData.get(0);
                        if(contactModel != null)
                        {
                            String name = contactModel.getName();
                            String mobile = contactModel.getMobile();
                            //去掉空格和-
                            StringBuilder sb = new StringBuilder();
                            if (!TextUtils.isEmpty(mobile)){
                                char[] charArray = mobile.toCharArray();
                                for (int i = 0; i < charArray.length ; i++){
                                    char tempChar = charArray[i];
                                    if (tempChar == ' ' || tempChar == '-'){
                                        continue;
                                    }
                                    sb.append(tempChar);
                                }
                            }
                            // Missing values are shown as empty text, so picking a contact always
                            // overwrites both fields.
                            mUserNameView.setText(StringUtil.getDefaultText(name, ""));
                            mUserPhoneView.setText(StringUtil.getDefaultText(sb.toString(), ""));
                        }
                    }
                    return true;
                }
            });
            intent.putExtra(INTENT_TITLE_FLAG, "手机通讯录");
            getBaseActivity().startActivity(intent);
        }

        // Runs after the chain above for every click; only the back button matches here.
        int i = v.getId();
        if (i == R.id.btn_back) {
            InputMethodManager.hideSoftInputFromWindow();
            finish();

        }
    }

    /**
     * 保存员工
     */
    private void handleSendAction() {
        // Checks run in order: name, then a non-empty phone, then the phone format. The first
        // failure shows a toast and returns before any dialog or request is made.
        String userName = mUserNameView.getText();
        if (TextUtils.isEmpty(userName)) {
            BaseApplication.Instance.postToast("姓名不能为空", Toast.LENGTH_SHORT);
            return;
        }
        String phone = mUserPhoneView.getText();
        if (TextUtils.isEmpty(phone)) {
            BaseApplication.Instance.postToast("手机号不能为空", Toast.LENGTH_SHORT);
            return;
        }
        if(!PatternUtil.MOBILE_PATTERN.matcher(phone).matches())
        {
            BaseApplication.Instance.postToast("手机号格式错误", Toast.LENGTH_SHORT);
            return;
        }
        // Position is optional and sent as entered, even when empty.
        String userPosition = mUserPositionView.getText();

        mProgressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until a callback reports error or success.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("正在添加员工，请稍候");
        mProgressDialog.show();

        // The request runs on the io scheduler. Callbacks are delivered on the main thread so they
        // can update the dialog and the input views.
        ContactService.Instance.enterpriseAddEmployee(phone, userName, mUserOrganId, userPosition)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG,"e:"+e);
                        // Shows a message derived from the exception, with "添加失败" as the fallback
                        // text.
                        mProgressDialog.error(CustomException.formatMessage(e, "添加失败"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        LogPrint.debug(TAG, "objectDataResult:" +objectDataResult);
                        if(objectDataResult == null)
                        {
                            mProgressDialog.error("添加失败", null);
                        }
                        else
                        {
                            // A failed result shows the server message, or the default text when
                            // that message is empty.
                            if(!objectDataResult.isS())
                            {
                                mProgressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "添加失败" : objectDataResult.getM(), null);
                            }else {
                                // The result value from the response map is only logged; both
                                // outcomes continue with the same completion and sync steps.
                                Double result = (Double) ((Map) objectDataResult.getR()).get("result");
                                if (result == 1.0) {
                                    LogPrint.debug(TAG, "1.0");
                                } else if (result == 0.0) {
                                    LogPrint.debug(TAG, "0.0");
                                }
                                // Registered on the dialog before the dialog is handed to
                                // syncUserOrOrgin. Notifying the DUserModel URI lets observers of
                                // user data reload, and the inputs are cleared for the next entry.
                                // The department selection is kept.
                                mProgressDialog.setCompleteAction(new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        //发送用户数据变更通知
                                        Uri resultUri = ContentProvider.createDUri(DUserModel.class, null);
                                        BaseApplication.Instance.getContentResolver().notifyChange(resultUri, null);

                                        mUserPhoneView.setText("");
                                        mUserNameView.setText("");
                                        mUserPositionView.setText("");
                                    }
                                });

                                //添加员工后，同步企业组织数据
                                if (!TextUtils.isEmpty(mUserOrganId)) {//添加到组织
                                    // The first argument depends only on whether a department id
                                    // is set. The message passed is the server's, or "添加成功" when
                                    // that is empty.
                                    EnterpriseAddOrganFragment.syncUserOrOrgin(4, TextUtils.isEmpty(objectDataResult.getM()) ? "添加成功" : objectDataResult.getM(), mProgressDialog);
                                } else {//添加到企业
                                    EnterpriseAddOrganFragment.syncUserOrOrgin(0, TextUtils.isEmpty(objectDataResult.getM()) ? "添加成功" : objectDataResult.getM(), mProgressDialog);

                                }
                            }
                        }
                    }
                });
    }
}
