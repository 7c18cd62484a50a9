/*
 * Loads, shows and saves the current user's enterprise profile. When the view is set up it
 * requests the enterprise info from ContactService if the network is up. Otherwise it falls back
 * to the locally stored DEnterpriseModel for the user's eCode, and either way setData fills the
 * form. Tapping send runs checkData to build a new model from the form, then changeLogo uploads
 * any newly picked logo on a background AsyncTask. updateEnterpriseInfo then sends only the
 * changed fields and, on success, replaces the stored record and finishes the activity.
 * mEnterpriseModel holds the last loaded or saved record; it is both the baseline for change
 * detection and the record the owner/admin visibility check compares against. The admin, scale and
 * industry pickers write their choice back into the form views, and the chosen admin ids are kept
 * as the admin view's tag.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.BaseRefreshFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PhotoSelectorUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.IconSelectView;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.OneSelectView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener for the back button, the send button and the four picker fields,
 * and dispatches on view id in onClick.
 */
public class EnterpriseCardEditFragment extends BaseRefreshFragment implements View.OnClickListener {
    private static final String TAG = "EnterpriseCardFragment";

    private LabelInputView mEnterpriseNameView;
    private LabelInputView mEnterpriseShortNameView;
    private LabelInputView mIntroductionView;
    private LabelInputView mEmailView;
    private SelectInputView mEnterpriseAdminView;
    private SelectInputView mBusinessTypeView;
    private LabelInputView mPhoneView;
    private LabelInputView mAddressView;
    private LabelInputView mLinkmanView;


    private IconSelectView mIconView;

    /**
     * Taken in the constructor and read again from the auth API each time showAdminView runs, so
     * it follows the latest login state.
     */
    private LoginInfo loginInfo;
    /**
     * Baseline record, set by a successful load, by the offline fallback, or by a successful save.
     * checkData copies the owner fields from it, updateEnterpriseInfo compares every field against
     * it, and showAdminView compares its eCode.
     */
    private DEnterpriseModel mEnterpriseModel;
    /**
     * File id of the enterprise logo. setData sets it from the loaded model. changeLogo overwrites
     * it with the id returned by the upload, and updateEnterpriseInfo sends it only when it
     * differs from the baseline logo.
     */
    private String mLogoStr;
    private SelectInputView mScaleView;
    /**
     * Option tables of {key, value} objects, built in initViews and handed to OneSelectView by the
     * industry and scale dialogs.
     */
    private JSONArray mBusinessTypeArray;
    private JSONArray mScaleArray;
    /**
     * Key of the last scale picked in the dialog. It stays null until the user picks one, and the
     * dialog then preselects "0". setData does not update it, so after a load the dialog still
     * preselects "0" until a pick is made.
     */
    private String mScaleKey;
    private DUserModel mUserModel;
    /**
     * Starts at "0", so the industry dialog preselects the first entry. Only the displayed text,
     * not this key, is read by checkData.
     */
    private String mBusinessTypeKey = "0";


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_enterprise_card_edit_fragment_layout, null);
    }

    /**
     * Captures the login info and its user model once, at construction time. mUserModel is never
     * reassigned afterwards, and its eCode keys every local DEnterpriseModel lookup and save.
     */
    public EnterpriseCardEditFragment() {
        loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

        mUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
    }

    /**
     * Re-runs the admin-field visibility check when the user context changes. The guard is needed
     * because showAdminView reads mEnterpriseModel's eCode.
     */
    private BroadcastReceiver mUserContextChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mEnterpriseModel != null) {
                showAdminView();
            }
        }
    };

    @Override
    protected void initViews() {
        super.initViews();

        // Registered during view setup, so a context change only affects the admin field once
        // views exist.
        registerReceiver(mUserContextChangeReceiver, new IntentFilter(
                "action_user_context_change"));

        mIconView = (IconSelectView) findViewById(R.id.isv_logo_enterprise_card);
        mLinkmanView = (LabelInputView) findViewById(R.id.linkman_enterprise_card_edit);
        mIntroductionView = (LabelInputView) findViewById(R.id.liv_introduction_enterprise_card);
        mEnterpriseNameView = (LabelInputView) findViewById(R.id.enterprise_name_enterprise_card);
        mEnterpriseShortNameView = (LabelInputView) findViewById(R.id.enterprise_short_name_enterprise_card);
        mEnterpriseAdminView = (SelectInputView) findViewById(R.id.siv_enterprise_admin_enterprise_card);
        mBusinessTypeView = (SelectInputView) findViewById(R.id.siv_business_type_enterprise_card);
        mPhoneView = (LabelInputView) findViewById(R.id.liv_phone_enterprise_card);
        mEmailView = (LabelInputView) findViewById(R.id.liv_email_enterprise_card);
        mAddressView = (LabelInputView) findViewById(R.id.liv_address_enterprise_card);
        mScaleView = (SelectInputView) findViewById(R.id.siv_scale_enterprise_card);

        mIconView.setHintText("上传");

        // Online, the server request is started and the loading view stays up until onNext or
        // onError replaces it. Offline, the cached record is used only when the user model, login
        // info, eCode and a stored record all exist; otherwise an empty view with a network
        // message is shown.
        if (NetworkUtil.networkIsAvailable(getActivity())) {
            loadEnterpriseInfo();
            showStatusView(LoaderView.Status.LOADING);
        } else {
            if (mUserModel == null || loginInfo == null || mUserModel.getECode() == null || DEnterpriseModel.getEnterpriseByECode(mUserModel.getECode()) == null) {
                showStatusView(LoaderView.Status.EMPTY, "当前网络不可用，请检查你的网络设置。");
            } else {
                // Offline path: the cached record becomes the baseline so a later save can compare
                // against it.
                mEnterpriseModel = DEnterpriseModel.getEnterpriseByECode(loginInfo.getUserModel().getECode());
                setData(mEnterpriseModel);
            }
        }

        // Scale options use string keys "0" to "4", with the displayed label as the value. A
        // malformed literal would only be printed, leaving the table partly filled.
        try {
            mScaleArray = new JSONArray();
            mScaleArray.put(new JSONObject("{\"key\":\"0\", \"value\":\"1~10人\"}"));
            mScaleArray.put(new JSONObject("{\"key\":\"1\", \"value\":\"10~50人\"}"));
            mScaleArray.put(new JSONObject("{\"key\":\"2\", \"value\":\"50~500人\"}"));
            mScaleArray.put(new JSONObject("{\"key\":\"3\", \"value\":\"500~5000人\"}"));
            mScaleArray.put(new JSONObject("{\"key\":\"4\", \"value\":\"5000以上\"}"));
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            // Industry options use keys "0" to "9" in the same {key, value} shape that
            // OneSelectView consumes.
            mBusinessTypeArray = new JSONArray();
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"0\", \"value\":\"计算机|互联网\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"1\", \"value\":\"金融|保险\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"2\", \"value\":\"贸易|零售\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"3\", \"value\":\"医疗|保健\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"4\", \"value\":\"房地产|建筑\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"5\", \"value\":\"服务业\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"6\", \"value\":\"教育|培训\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"7\", \"value\":\"政府机构\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"8\", \"value\":\"非营利性机构\"}"));
            mBusinessTypeArray.put(new JSONObject("{\"key\":\"9\", \"value\":\"其他\"}"));

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Retrying from the error view shows the loading state again and goes through onRefresh, which
     * reloads from the server.
     */
    @Override
    protected void onErrorViewOnClick() {
        super.onErrorViewOnClick();
        showStatusView(LoaderView.Status.LOADING);
        onRefresh();
    }

    /**
     * Pull-to-refresh reloads from the server. The form is repopulated only from onNext, through
     * setData.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        loadEnterpriseInfo();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_send_enterprise_card).setOnClickListener(this);
        findViewById(R.id.isv_logo_enterprise_card).setOnClickListener(this);
        findViewById(R.id.siv_enterprise_admin_enterprise_card).setOnClickListener(this);
        findViewById(R.id.siv_business_type_enterprise_card).setOnClickListener(this);
        findViewById(R.id.siv_scale_enterprise_card).setOnClickListener(this);
        setSwipeRefreshLoadingState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the icon view release what it holds. mIconView is assigned in initViews.
        mIconView.dispose();
    }

    /**
     * Dispatches by view id. Every branch that leaves or saves hides the soft keyboard first.
     */
    @Override
    public void onClick(View v) {
        /**
         * 返回
         */
        int i = v.getId();
        if (i == R.id.btn_back) {
            InputMethodManager.hideSoftInputFromWindow();
            finish();
            /**
             * 发送
             */
        } else if (i == R.id.btn_send_enterprise_card) {
            InputMethodManager.hideSoftInputFromWindow();
            // Saving is attempted only with a network. Offline, a toast is shown and nothing is
            // validated or uploaded.
            if (NetworkUtil.networkIsAvailable(getActivity())) {
                handleEnterpriseInfoChange();
            } else {
                BaseApplication.Instance.postToast("当前网络不可用，请检查你的网络设置。", Toast.LENGTH_SHORT);
            }

            /**
             * 上传
             */
        } else if (i == R.id.isv_logo_enterprise_card) {
            // Nothing is uploaded here. The callback rounds the picked bitmap's corners and stores
            // it in mIconView, and changeLogo uploads that stored bitmap only when send is tapped.
            PhotoSelectorUtil.startSinglePhotoSelect(getBaseActivity(), 1, 200, 200,
                    new Method.Action1<Bitmap>() {
                        @Override
                        public void invoke(Bitmap bitmap) {
                            bitmap = FontBitmap.roundCorners(bitmap, mIconView.getIconView(), 500);
                            mIconView.setImage(bitmap);
                        }
                    });

            /**
             * 企业管理员
             */
        } else if (i == R.id.siv_enterprise_admin_enterprise_card) {
            selectEnterpriseAdmin();

            /**
             * 选择行业
             */
        } else if (i == R.id.siv_business_type_enterprise_card) {
            showBusinessTypeDialog();
        } else if (i == R.id.siv_scale_enterprise_card) {
            showSelectmScaleDialog();
        }
    }

    /**
     * Opens a single-choice dialog over mScaleArray. On a pick it stores the key and shows the
     * value text in the scale field, and that text is what checkData later saves.
     */
    private void showSelectmScaleDialog() {
        try {
            new OneSelectView(getBaseActivity())
                    .setTitle("规模")
                    .setData(mScaleArray)
                    .setSelectedKey(mScaleKey == null ? "0" : mScaleKey)
                    .setCallback(new OneSelectView.OnSelectCallback() {
                        @Override
                        public void success(JSONObject jsonObject) {
                            try {
                                mScaleKey = jsonObject.getString("key");
                                String text = jsonObject.getString("value");
                                mScaleView.setText(text);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the scale dialog, over mBusinessTypeArray. It keeps the picked key in
     * mBusinessTypeKey and shows the label in the industry field.
     */
    private void showBusinessTypeDialog() {
        try {
            new OneSelectView(getBaseActivity())
                    .setTitle("行业")
                    .setData(mBusinessTypeArray)
                    .setSelectedKey(mBusinessTypeKey == null ? "0" : mBusinessTypeKey)
                    .setCallback(new OneSelectView.OnSelectCallback() {
                        @Override
                        public void success(JSONObject jsonObject) {
                            try {
                                mBusinessTypeKey = jsonObject.getString("key");
                                String text = jsonObject.getString("value");
                                mBusinessTypeView.setText(text);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                        }
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //选择企业管理员
    private void selectEnterpriseAdmin() {
        IContactApi.SelectorParamContext spContext = new IContactApi.SelectorParamContext();
        //只能选择人员
        spContext.setDataType(IContactApi.DATATYPE_USER);
        spContext.setTitle("选择管理员");
        //只能本企业
        spContext.setOnlySelfEnterpriseUser(true);
        //排除当前用户
        ArrayList<String> userIgnoreList = new ArrayList<>();
        userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        spContext.setUserIgnoreList(userIgnoreList);
        //设置默认选中
        if (mEnterpriseAdminView.getTag() != null && (mEnterpriseAdminView.getTag() instanceof ArrayList)) {
            spContext.setUserSelectedList((ArrayList) mEnterpriseAdminView.getTag());
        }
        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getBaseActivity(),
                spContext, new IContactApi.OnMulitSelectedListener() {

                    @Override
                    public boolean onSelected(Activity activity, IContactApi.MulitSelectedResultContext context) {
                        ArrayList<SelectorModel> selectorModels = context.getUserList();
                        if (selectorModels != null && !selectorModels.isEmpty()) {
                            ArrayList<String> userIds = new ArrayList<>();
                            ArrayList<String> userNames = new ArrayList<>();
                            for (int i = 0; i < selectorModels.size(); i++) {
                                userIds.add(selectorModels.get(i).getId());
                                userNames.add(selectorModels.get(i).getName());
                            }
                            mEnterpriseAdminView.setText(ArrayUtil.join(userNames, ","));
                            mEnterpriseAdminView.setTag(userIds);
                        } else {
                            mEnterpriseAdminView.setText("");
                            mEnterpriseAdminView.setTag(null);
                        }
                        // Falls through to the listener's default handling of the selection, whose
                        // return value is passed on.
                        return super.onSelected(activity, context);
                    }
                });
        getBaseActivity().startActivity(intent);
    }

    /**
     * checkData returns null after showing a toast when a required field is blank, and nothing
     * else happens then. Otherwise a non-cancelable progress dialog stays up through both the logo
     * upload and the profile update; each of those steps closes it with an error or, finally, a
     * success.
     */
    private void handleEnterpriseInfoChange() {
        final DEnterpriseModel model = checkData();
        if (model != null) {
            final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("正在保存，请稍候...");
            mProgressDialog.show();
            // The AsyncTask runs on the application's thread pool so that the blocking upload in
            // changeLogo stays off the main thread.
            AsyncTask<Integer, Long, Boolean> updateLogoTask = new AsyncTask<Integer, Long, Boolean>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Integer... params) {
                    return changeLogo(model);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // A failed upload stops the save here; the profile update is not sent at all.
                    if (!result) {
                        mProgressDialog.error("更新企业Logo失败", null);
                    } else {
                        // Clears the picked bitmap, which changeLogo checks to decide whether to
                        // upload, before the profile update is sent.
                        mIconView.clearBitmap();
                        updateEnterpriseInfo(model, mProgressDialog);
                    }
                }
            };
            updateLogoTask.executeOnExecutor(BaseApplication.Instance.getThreadPool());
        }
    }

    /**
     * 校验数据
     */
    private DEnterpriseModel checkData() {
        DEnterpriseModel tempModel = null;
        String contacts = mLinkmanView.getText();
        String name = mEnterpriseNameView.getText();
        if (TextUtils.isEmpty(name)) {
            BaseApplication.Instance.postToast("名称不能为空", Toast.LENGTH_SHORT);
            return null;
        }
        String shortName = mEnterpriseShortNameView.getText();
        if (TextUtils.isEmpty(shortName)) {
            BaseApplication.Instance.postToast("简称不能为空", Toast.LENGTH_SHORT);
            return null;
        }
        String introduction = mIntroductionView.getText();
        String managerIds = "";
        Object enterpriseAdminTag = mEnterpriseAdminView.getTag();
        // Manager ids are the tag's ids joined with ",", for example [7, 9] becomes "7,9". With no
        // tag or an empty list they stay "".
        if (enterpriseAdminTag instanceof ArrayList) {
            if (((ArrayList) enterpriseAdminTag).size() > 0) {
                managerIds = ArrayUtil.join(((ArrayList) enterpriseAdminTag), ",");
            }
        }
        String managerNames = mEnterpriseAdminView.getText();
        // Industry and scale are saved as the displayed labels, not as the picker keys.
        String industry = mBusinessTypeView.getText();
        String scale = mScaleView.getText();
        String phone = mPhoneView.getText();
        String mail = mEmailView.getText();
        String address = mAddressView.getText();
        tempModel = new DEnterpriseModel();
        tempModel.setECode(mUserModel.getECode());
        tempModel.setName(name);
        tempModel.setShortName(shortName);
        tempModel.setIntroduction(introduction);
        tempModel.setOwnerId(mEnterpriseModel.getOwnerId());
        tempModel.setOwnerName(mEnterpriseModel.getOwnerName());
        tempModel.setManagersName(managerNames);
        tempModel.setManagersId(managerIds);
        tempModel.setIndustry(industry);
        tempModel.setContactName(contacts);
        tempModel.setScale(scale);
        tempModel.setAddress(address);
        tempModel.setPhone(phone);
        tempModel.setMail(mail);
        // This is still the logo id from the last load. changeLogo overwrites it on the model
        // after a successful upload.
        tempModel.setLogo(mLogoStr);
        return tempModel;
    }

    //企业修改信息保存，未改动的字段传null
    private void updateEnterpriseInfo(final DEnterpriseModel model, final ProgressDialog mProgressDialog) {

        String temp;

//修改introduction
        temp = model.getIntroduction();
        temp = (temp != null && temp.equals(mEnterpriseModel.getIntroduction())) ? null : temp;
        final String enterpriseIntroduction = temp;

//修改shortName
        temp = model.getShortName();
        temp = (temp != null && temp.equals(mEnterpriseModel.getShortName())) ? null : temp;
        final String enterpriseShortName = temp;

//修改name
        temp = model.getName();
        temp = (temp != null && temp.equals(mEnterpriseModel.getName())) ? null : temp;
        final String enterpriseName = temp;

//修改enterpriseAdmin
// model.getManagersId() 可能为null的管理者userID
        temp = model.getManagersId();
        temp = (temp != null && temp.equals(mEnterpriseModel.getManagersId())) ? null : temp;
        final String enterpriseAdmin = temp;

//修改industry
        temp = model.getIndustry();
        temp = (temp != null && temp.equals(mEnterpriseModel.getIndustry())) ? null : temp;
        final String enterpriseBusinessType = temp;

//修改scale
        temp = model.getScale();
        temp = (temp != null && temp.equals(mEnterpriseModel.getScale())) ? null : temp;
        final String enterpriseScale = temp;

//修改phone
        temp = model.getPhone();
        temp = (temp != null && temp.equals(mEnterpriseModel.getPhone())) ? null : temp;
        final String enterprisePhone = temp;

//修改mail
        temp = model.getMail();
        temp = (temp != null && temp.equals(mEnterpriseModel.getMail())) ? null : temp;
        final String enterpriseMail = temp;

//修改address
        temp = model.getAddress();
        temp = (temp != null && temp.equals(mEnterpriseModel.getAddress())) ? null : temp;
        final String enterpriseAddress = temp;

//修改logo
        temp = mLogoStr;
        temp = (temp != null && temp.equals(mEnterpriseModel.getLogo())) ? null : temp;
        final String enterpriseLogo = temp;

//修改联系人
        temp = model.getContactName();
        temp = (temp != null && temp.equals(mEnterpriseModel.getContactName())) ? null : temp;
        final String contacts = temp;

        // The fifth argument is passed as a literal null. The request runs on the IO scheduler and
        // its callbacks run on the main thread, where the progress dialog is updated.
        ContactService.Instance.enterpriseUpdate(contacts, enterpriseIntroduction, enterpriseShortName, enterpriseName, null, enterpriseAdmin, enterpriseBusinessType, enterpriseScale, enterprisePhone, enterpriseMail, enterpriseAddress, enterpriseLogo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataResult<Object>>() {
            @Override
            public void onCompleted() {
                LogPrint.debug(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug(TAG, "onError");
                // Network or parse failures close the dialog with the formatted exception message,
                // or "保存失败" as the fallback.
                mProgressDialog.error(CustomException.formatMessage(e, "保存失败"), null);
            }

            @Override
            public void onNext(DataResult<Object> result) {
                LogPrint.debug(TAG, "onNext");
                if (result == null) {
                    mProgressDialog.error("保存失败", null);
                } else if (!result.isS()) {
                    // The server refused the save. Its message is shown when present; the baseline
                    // and the local record are left unchanged, so the user can retry.
                    mProgressDialog.error(TextUtils.isEmpty(result.getM()) ? "保存失败" : result.getM(), null);
                } else {
                    if (result.isS()) {
                        // The stored row for this eCode is deleted and the submitted model is
                        // saved in its place. It also becomes the new baseline, so later
                        // comparisons use what was just saved.
                        DEnterpriseModel.delEnterpriseByECode(mUserModel.getECode());
                        mEnterpriseModel = model;
                        model.save();
                        final String finalName = enterpriseName;
                        // A null name means the name was unchanged, so the activity can be
                        // finished right away.
                        if (finalName == null) {
                            finishAndExitActivity(result);
                        } else {
                            // When the name changed, a worker thread updates the in-memory user's
                            // enterprise name and every DUserModel row with this eCode. The
                            // finally block makes sure the success dialog and exit still happen if
                            // that update throws; note that it is called from the worker thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().setEName(finalName);
                                        new Update<>(DUserModel.class)
                                                .set(DUserModel_Table.eName.eq(finalName))
                                                .where(DUserModel_Table.eCode.eq(mUserModel.getECode()))
                                                .execute();
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    } finally {
                                        finishAndExitActivity(result);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }

            // Shows success with the server message or "保存成功". The dialog callback finishes the
            // host activity only if it still exists and is not already finishing.
            private void finishAndExitActivity(final DataResult<Object> result) {
                mProgressDialog.success(TextUtils.isEmpty(result.getM()) ? "保存成功" : result.getM(), new Method.Action() {
                    @Override
                    public void invoke() {
                        if (getBaseActivity() != null && !getBaseActivity().isFinishing())
                            getBaseActivity().finish();
                    }
                });
            }
        });
    }

    //企业logo保存
    private boolean changeLogo(DEnterpriseModel model) {
        boolean result = true;
        try {
            if (mIconView.getBitmap() == null) {
                result = true;
            } else {
                byte[] faceByte = GraphicsHelper.bitmap2Bytes(mIconView.getBitmap());
                mLogoStr = HttpRequestClient.uploadFile(faceByte);
                if (TextUtils.isEmpty(mLogoStr)) {
                    result = false;
                } else {
                    model.setLogo(mLogoStr);
                }
            }
        } catch (Exception ee) {
            result = false;
            ee.printStackTrace();
        }
        return result;
    }

    //获取企业信息
    private void loadEnterpriseInfo() {
        // Requests the info with a null enterprise id, passed through as is. The request runs on
        // the IO scheduler and results are handled on the main thread.
        String enterpriseId = null;
        ContactService.Instance.enterpriseInfo(enterpriseId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {

                    @Override
                    public void onCompleted() {
                        LogPrint.debug(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG, "onError");
                        // A failure leaves data that is already shown in place. The retry view
                        // appears only when nothing has been loaded yet.
                        if (mEnterpriseModel == null) {
                            showStatusView(LoaderView.Status.EMPTY, "获取企业信息失败,请点击重试");
                        }
                    }

                    @Override
                    public void onNext(DataResult<Object> dataResult) {
                        LogPrint.debug(TAG, "onNext");
                        // An unsuccessful response shows the server message, or a default, as a
                        // toast, then falls back to the cached record. With no cached record, the
                        // reload view is shown only if the name field is still empty, so a form
                        // that was already filled stays visible.
                        if (!dataResult.isS()) {
                            String msg = dataResult.getM();
                            BaseApplication.Instance.postToast(TextUtils.isEmpty(msg) ? "获取企业信息失败" : msg, Toast.LENGTH_SHORT);
                            if (mUserModel == null || mUserModel.getECode() == null || DEnterpriseModel.getEnterpriseByECode(mUserModel.getECode()) == null) {
                                if (TextUtils.isEmpty(mEnterpriseNameView.getText())) {
                                    showStatusView(LoaderView.Status.RELOAD);
                                }
                            } else {
                                setData(DEnterpriseModel.getEnterpriseByECode(mUserModel.getECode()));
                            }
                        } else {
                            // Reuses the cached row for this eCode when one exists, so the save
                            // updates that row instead of adding another.
                            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(mUserModel.getECode());
                            if (model == null) {
                                model = new DEnterpriseModel();
                            }
                            // The result is expected to be a list of string maps, and only the
                            // first map is read. The contact name is not taken from it, so a
                            // reused row keeps its stored value and a new row leaves it unset.
                            List<Map<String, String>> data = (List<Map<String, String>>) dataResult.getR();
                            Map<String, String> returnData = data.get(0);
                            model.setName(returnData.get("name"));
                            model.setShortName(returnData.get("shortName"));
                            model.setIntroduction(returnData.get("introduction"));
                            model.setECode(mUserModel.getECode());
                            model.setOwnerId(returnData.get("ownerId"));
                            model.setOwnerName(returnData.get("ownerName"));
                            model.setManagersName(returnData.get("managersName"));
                            model.setManagersId(returnData.get("managersId"));
                            model.setIndustry(returnData.get("industry"));
                            model.setScale(returnData.get("scale"));
                            model.setAddress(returnData.get("address"));
                            model.setPhone(returnData.get("phone"));
                            model.setMail(returnData.get("mail"));
                            model.setLogo(returnData.get("logo"));
                            // The refreshed record is saved locally and made the baseline before
                            // the form is filled from it.
                            model.save();
                            mEnterpriseModel = model;
                            setData(model);
                        }
                    }
                });

    }

    /**
     * Fills every form field from the model, with null text shown as "". Any exception while
     * filling is printed and reported as a load failure, which can leave later fields unfilled.
     */
    private void setData(DEnterpriseModel model) {
        try {
            showContentView();
            String name = model.getName();
            String shortName = model.getShortName();
            String ownerId = model.getOwnerId();
            String introduction = model.getIntroduction();
            String ownerName = model.getOwnerName();

            String[] managerNameArray = null;
            String[] managerIdArray = null;
            if (!TextUtils.isEmpty(model.getManagersName())) {
                //取管理者用户名集合：, 分隔
                managerNameArray = model.getManagersName().split(",");
            }
            // The managersId string is split on ",". For example, "3,5,3" gives the array [3, 5,
            // 3], which the loop below turns into [3, 5].
            if (!TextUtils.isEmpty(model.getManagersId())) {
                // 取管理者id集合：多个id用,分割'managersId',若为空,则不含有管理员
                managerIdArray = model.getManagersId().split(",");
            }
            String industry = model.getIndustry();
            String scale = model.getScale();
            String mail = model.getMail();
            String phone = model.getPhone();
            String address = model.getAddress();

            mLogoStr = model.getLogo();
            mLinkmanView.setText(model.getContactName());
            mEnterpriseNameView.setText(StringUtil.getDefaultText(name, ""));
            mEnterpriseShortNameView.setText(StringUtil.getDefaultText(shortName, ""));
            mIntroductionView.setText(StringUtil.getDefaultText(introduction, ""));

            // The admin text is the raw managersName string, not rebuilt from the split names.
            mEnterpriseAdminView.setText(StringUtil.getDefaultText(model.getManagersName(), ""));
            // Duplicate ids are dropped while keeping first-occurrence order. The resulting list
            // becomes the tag that the selector preselects and that checkData joins. With no ids
            // the tag is cleared, so an empty manager list is saved unless the user picks again.
            if (managerIdArray != null) {
                // 去重后作为已选管理员保存
                ArrayList<String> managersIdList = new ArrayList<String>();
                for (int i = 0; i < managerIdArray.length; i++) {
                    if (!managersIdList.contains(managerIdArray[i]))
                        managersIdList.add(managerIdArray[i]);
                }
                mEnterpriseAdminView.setTag(managersIdList);
            } else {
                mEnterpriseAdminView.setTag(null);
            }
            mEmailView.setText(StringUtil.getDefaultText(mail, ""));
            mBusinessTypeView.setText(StringUtil.getDefaultText(industry, ""));
            mScaleView.setText(StringUtil.getDefaultText(scale, ""));
            mAddressView.setText(StringUtil.getDefaultText(address, ""));
            mPhoneView.setText(StringUtil.getDefaultText(phone, ""));

            // A logo id is resolved to a file URL and loaded into the icon view with rounded
            // display options. Without one, the default company icon is set as the background.
            if (!TextUtils.isEmpty(mLogoStr)) {
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(mLogoStr),
                        mIconView.getIconView(),
                        CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));

            } else {
                mIconView.getIconView().setBackgroundResource(R.drawable.contact_company_icon);
            }

            // Visibility is recomputed on every fill because the loaded record may belong to a
            // different eCode than the logged-in user.
            showAdminView();
        } catch (Exception ee) {
            ee.printStackTrace();
            BaseApplication.Instance.postToast("获取企业信息失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 如果是管理员就显示管理员
     */
    private void showAdminView() {
        loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

        if (loginInfo != null && loginInfo.isAdmin() && loginInfo.isOwner() && loginInfo.getUserModel() != null &&
                !TextUtils.isEmpty(loginInfo.getUserModel().getECode()) &&
                loginInfo.getUserModel().getECode().equals(mEnterpriseModel.getECode())) {
            mEnterpriseAdminView.setVisibility(View.VISIBLE);
            mAddressView.setBottomLineType("1");
        } else {
            mEnterpriseAdminView.setVisibility(View.GONE);
            mAddressView.setBottomLineType("1");
        }
    }
}
