/*
 * Shows the card of one enterprise, whose code comes from the launching intent either directly or
 * through an invite record. initViews shows any locally stored enterprise model at once, or a
 * loading state if none is stored, and then always asks the server for fresh data. A successful
 * response is copied into the stored model, saved and rendered through setData(model); the
 * no-argument setData() re-renders from the store on resume and when the user-context broadcast
 * arrives. Admins of this same enterprise get an edit icon whose action sheet opens the edit
 * screen or, for the owner, starts an ownership transfer that picks a user, asks for confirmation,
 * calls the service and then updates the owner on the model.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.InviteRecordViewHolder;
import com.quaviro.enterprisemanage.EnterpriseCardEditFragment;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ImageBroswer;
import com.quaviro.sled.view.LabelShowView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 企业名片界面
 */

public class ContactEnterpriseCardFragment extends BaseRefreshFragment implements View.OnClickListener {

    private static final String TAG = "ContactEnterpriseCardFragment";
    /**
     * Extra holding the enterprise code directly; an invite record passed under the next key
     * overrides it in initViews.
     */
    public final static String INTENT_JOIN_ECODE_FLAG = "intent_ecode_flag";
    public final static String INTENT_INVITE_RECORD_MODEL = "intent_invite_record_model";

    private TextView mEnterpriseNameView;                   // 企业名称view
    private TextView mEnterpriseBusinessTypeView;           // 企业行业view
    private TextView mEnterpriseScaleView;                  // 企业规模view eg:1-5人
    private ImageView mEnterpriseLogoView;                  // 企业logo view
    private Button mBtnJoinView;                            // 加入按钮
    private ImageView mEditEnterpriseView;                  // 编辑企业view
    private LabelShowView mEnterpriseContactsView;          // 联系人view
    private LabelShowView mIntroLivView;                    // 简介view

    private LabelShowView mShortNameLivView;                // 简称view
    private LabelShowView mNameLivView;                     // 全名view
    private LabelShowView mPhoneLivView;                    // 企业联系电话view
    private LabelShowView mEmailLivView;                    // 企业邮箱view
    private LabelShowView mAddressLivView;                  // 地址view
    private LabelShowView mBusinessTypeLivView;             // 行业view
    private LabelShowView mScaleLivView;                    // 人数规模view eg:1-5人
    /**
     * Model currently on screen: null until the local store or a server response supplies one, and
     * read later by the logo click and the transfer success callback.
     */
    private DEnterpriseModel mEnterpriseModel;
    /**
     * Enterprise code used by every local lookup, every server request and the admin checks.
     */
    private String mJoinECode;
    /**
     * Non-null only when the screen was opened from an invite record; it decides whether the join
     * button is shown and is passed to the join action.
     */
    private InviteRecordModel mInviterecordModel;
    protected ImageBroswer imageViewer;

    /**
     * Registered in initViews for the user-context change action; it re-reads the stored model and
     * re-renders, so the card follows changes saved elsewhere in the app.
     */
    private BroadcastReceiver mUserContextChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setData();
        }
    };


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the base class places the returned view itself.
        return inflater.inflate(R.layout.contact_enterprise_card_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Registered before the views are looked up, but a broadcast is delivered on the main
        // thread only after initViews returns, so setData will find the views assigned.
        registerReceiver(mUserContextChangeReceiver,
                new IntentFilter("action_user_context_change"));

        mEditEnterpriseView = (ImageView) findViewById(R.id.iv_edit_enterprise_card);
        mEnterpriseNameView = (TextView) findViewById(R.id.name_view_contact_enterprise_card);
        mEnterpriseBusinessTypeView = (TextView) findViewById(R.id.business_type_contact_enterprise_card);
        mEnterpriseScaleView = (TextView) findViewById(R.id.scale_contact_enterprise_card);
        mEnterpriseLogoView = (ImageView) findViewById(R.id.photo_view_contact_enterprise_card);
        mBtnJoinView = (Button) findViewById(R.id.btn_join_enterprise_card);
        mEnterpriseContactsView = (LabelShowView) findViewById(R.id.linkman_contact_enterprise_card);
        mIntroLivView = (LabelShowView) findViewById(R.id.liv_intro_enterprise_card);

        mShortNameLivView = (LabelShowView) findViewById(R.id.short_name_contact_enterprise_card);
        mNameLivView = (LabelShowView) findViewById(R.id.name_contact_enterprise_card);
        mPhoneLivView = (LabelShowView) findViewById(R.id.liv_phone_contact_enterprise_card);
        mEmailLivView = (LabelShowView) findViewById(R.id.liv_email_contact_enterprise_card);
        mAddressLivView = (LabelShowView) findViewById(R.id.liv_address_contact_enterprise_card);
        mScaleLivView = (LabelShowView) findViewById(R.id.liv_scale_contact_enterprise_card);
        mBusinessTypeLivView = (LabelShowView) findViewById(R.id.liv_business_type_contact_enterprise_card);

        mJoinECode = getIntent().getStringExtra(INTENT_JOIN_ECODE_FLAG);
        // When an invite record is present, its enterprise code replaces the plain extra, so the
        // record and the shown card always refer to the same enterprise.
        mInviterecordModel = (InviteRecordModel) getIntent().getSerializableExtra(INTENT_INVITE_RECORD_MODEL);
        if (mInviterecordModel != null) {
            mJoinECode = mInviterecordModel.getInviteEcode();
        }

        imageViewer = new ImageBroswer(getActivity());

        // The join button only makes sense for an invite, so it is removed from layout (GONE) when
        // no record was passed.
        if(mInviterecordModel == null){
            mBtnJoinView.setVisibility(View.GONE);
        }else{
            mBtnJoinView.setVisibility(View.VISIBLE);
        }
        // Without an enterprise code there is nothing to look up, so the hosting activity is asked
        // to close.
        if (TextUtils.isEmpty(mJoinECode)) {
            finish();
        }
        // A stored copy is shown immediately; without one the swipe spinner and the loading status
        // cover the screen until the request below answers. The request is sent in both cases so
        // the stored copy gets refreshed.
        mEnterpriseModel = DEnterpriseModel.getEnterpriseByECode(mJoinECode);
        if (mEnterpriseModel == null) {
            setSwipeRefreshLoadingState();
            this.showStatusView(LoaderView.Status.LOADING);
        } else {
            showContentView();
        }
        getEnterpriseInfo();
    }

    /**
     * Edit icon is visible only when someone is logged in as admin and their own enterprise code
     * equals this card's code; INVISIBLE rather than GONE keeps its space in the layout.
     */
    private void showMoreOperation() {
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        if (loginInfo != null && loginInfo.isAdmin() &&
                loginInfo.getUserModel() != null &&
                !TextUtils.isEmpty(loginInfo.getUserModel().getECode()) &&
                loginInfo.getUserModel().getECode().equals(mJoinECode)) {
            mEditEnterpriseView.setVisibility(View.VISIBLE);
        } else {
            mEditEnterpriseView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Re-rendering on each resume picks up anything saved to the local store while another
        // screen, such as the edit screen, was in front.
        setData();
    }

    /**
     * Renders nothing when the store has no row for the code, leaving whatever status view is
     * currently shown.
     */
    private void setData() {
        mEnterpriseModel = DEnterpriseModel.getEnterpriseByECode(mJoinECode);
        if(mEnterpriseModel != null)
           setData(mEnterpriseModel);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Pull to refresh re-sends the same info request; its observer stops the spinner on every
        // outcome.
        getEnterpriseInfo();
    }

    /**
     * The parameter hides the field, so this renders exactly the model passed in; the caller is
     * responsible for updating the field.
     */
    private void setData(DEnterpriseModel mEnterpriseModel) {
        if (mEnterpriseModel != null) {
            // A stored logo path is turned into a full file URL and loaded with rounded display
            // options; without one a default company icon is set as the background.
            if (!TextUtils.isEmpty(mEnterpriseModel.getLogo()))
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(mEnterpriseModel.getLogo()), mEnterpriseLogoView,
                        CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
            else
                mEnterpriseLogoView.setBackgroundResource(R.drawable.contact_company_icon);
            mEnterpriseContactsView.setText(mEnterpriseModel.getContactName());
            mEnterpriseNameView.setText(mEnterpriseModel.getName());
            // Industry and scale in the header are hidden when empty so no blank line shows, while
            // the labelled rows below are filled even with empty values.
            if (!TextUtils.isEmpty(mEnterpriseModel.getIndustry())) {
                mEnterpriseBusinessTypeView.setText(mEnterpriseModel.getIndustry());
                mEnterpriseBusinessTypeView.setVisibility(View.VISIBLE);
            }else
                mEnterpriseBusinessTypeView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mEnterpriseModel.getScale())) {
                mEnterpriseScaleView.setText(mEnterpriseModel.getScale());
                mEnterpriseScaleView.setVisibility(View.VISIBLE);
            }else {
                mEnterpriseScaleView.setVisibility(View.GONE);
            }

            mIntroLivView.setText(mEnterpriseModel.getIntroduction());

            String shortName = mEnterpriseModel.getShortName();
            mShortNameLivView.setText(shortName);
            mNameLivView.setText(mEnterpriseModel.getName());
            mPhoneLivView.setText(mEnterpriseModel.getPhone());
            mEmailLivView.setText(mEnterpriseModel.getMail());
            mAddressLivView.setText(mEnterpriseModel.getAddress());
            mScaleLivView.setText(mEnterpriseModel.getScale());
            mBusinessTypeLivView.setText(mEnterpriseModel.getIndustry());
            // Tap actions for phone and mail are attached only when the row has text, reading the
            // value back from the row itself.
            if (!TextUtils.isEmpty(mPhoneLivView.getText()))
                mPhoneLivView.setOnTextViewClickListener(ClipboardManagerUtil.createPhoneClicklistener(
                        mPhoneLivView.getText(), getBaseActivity()));
            if (!TextUtils.isEmpty(mEmailLivView.getText()))
                mEmailLivView.setOnTextViewClickListener(ClipboardManagerUtil.createEmailClicklistener(
                        mEmailLivView.getText(), getBaseActivity()));
            // Every render ends by showing content, stopping the swipe spinner and recomputing the
            // edit icon, because the admin state may have changed since the last render.
            showContentView();
            setSwipeRefreshLoadedState();
            showMoreOperation();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mEditEnterpriseView.setOnClickListener(this);
        mBtnJoinView.setOnClickListener(this);
        mEnterpriseLogoView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Edit and join are exclusive branches; the logo is tested separately by view identity,
        // and only once a model exists.
        int viewId = v.getId();
        if (viewId == R.id.iv_edit_enterprise_card) {
            showEditOption();

        } else if (viewId == R.id.btn_join_enterprise_card) {
            InviteRecordViewHolder.join(getActivity(), mInviterecordModel);
        }
        // 浏览图片操作
        if(mEnterpriseModel != null && mEnterpriseLogoView.equals(v)){
            imageViewer.showFromTargetView(mEnterpriseLogoView);
            imageViewer.setBitmap(GraphicsHelper.view2Bitmap(mEnterpriseLogoView));
            String photoUrl = mEnterpriseModel.getLogo();
            if(!TextUtils.isEmpty(photoUrl)){
                ImageLoader.getInstance().loadImage(HttpRequestClient.getFileUrl(photoUrl), new EmptyImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        imageViewer.setBitmap(loadedImage);
                    }
                });
            }
        }
    }

    /**
     * Owner-admins of this enterprise get two items, edit and transfer; other admins of it get
     * only edit; anyone else leaves items null and the click does nothing.
     */
    private void showEditOption() {
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        String[] items = null;
        if(loginInfo != null && loginInfo.isAdmin() && loginInfo.isOwner()
                && loginInfo.getUserModel() != null && !TextUtils.isEmpty(loginInfo.getUserModel().getECode())
                && loginInfo.getUserModel().getECode().equals(mJoinECode)){
            items = new String[]{"编辑组织", "转让组织"};
        }else if(loginInfo != null && loginInfo.isAdmin() && !loginInfo.isOwner()
                && loginInfo.getUserModel() != null && !TextUtils.isEmpty(loginInfo.getUserModel().getECode())
                && loginInfo.getUserModel().getECode().equals(mJoinECode)){
            items = new String[]{"编辑组织"};
        }

        if(items != null){
            final ActionSheet actionSheet = new ActionSheet(activity);
            actionSheet.show(items, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer position) {
                    // Positions follow the item arrays above: 0 is always edit, 1 exists only for
                    // owners and means transfer; the sheet closes after either choice.
                    if (position == 0) {
                        goEditActivity();
                    } else if (position == 1)
                        transferEnterprise();
                    actionSheet.hide();
                }
            });
        }
    }

    /**
     * Opens the edit fragment in a resizable host activity; no enterprise code is put on the
     * intent.
     */
    private void goEditActivity() {
        Intent intent = ResizeNormalFragmentActivity.makeIntent(
                getContext(),
                EnterpriseCardEditFragment.class);
        getBaseActivity().startActivity(intent);
    }

    /**
     * Request runs on the IO scheduler and every callback is delivered on the main thread, so the
     * observer can touch views directly.
     */
    private void getEnterpriseInfo() {
        ContactService.Instance.enterpriseInfo(mJoinECode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {
                        LogPrint.debug(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only shows the retry status when nothing was ever
                        // loaded; if a model exists the card stays as it was.
                        LogPrint.debug(TAG, "e:"+e);
                        setSwipeRefreshLoadedState();
                        if (mEnterpriseModel == null) {
                            showStatusView(LoaderView.Status.EMPTY, "获取企业信息失败,请点击重试！");
                        }
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                        setSwipeRefreshLoadedState();
                        // Null or unsuccessful results use an empty enterprise name view as the
                        // sign that nothing has been rendered yet, showing the retry status then
                        // and keeping the existing content otherwise.
                        if (objectDataResult == null) {
                            if (TextUtils.isEmpty(mEnterpriseNameView.getText())) {
                                showStatusView(LoaderView.Status.COMPLETE, "获取企业信息失败,请点击重试！");
                            } else {
                                showContentView();
                            }
                            return;
                        } else if(!objectDataResult.isS()){
                            if (TextUtils.isEmpty(mEnterpriseNameView.getText())) {
                                showStatusView(LoaderView.Status.COMPLETE, "获取企业信息失败,请点击重试！");
                            } else {
                                showContentView();
                            }
                            return;
                        }
                        // Local variable hides the field; it starts from the stored row when there
                        // is one so that fields not in the response keep their values, or from a
                        // new model otherwise.
                        DEnterpriseModel mEnterpriseModel = DEnterpriseModel.getEnterpriseByECode(mJoinECode);
                        if (mEnterpriseModel == null)
                            mEnterpriseModel = new DEnterpriseModel();
                        // The result is cast to a list of string maps and only its first entry is
                        // read.
                        List<Map<String, String>> list = (List<Map<String, String>>) objectDataResult.getR();
                        Map<String, String> enterprise = list.get(0);
                        mEnterpriseModel.setName(enterprise.get("name"));
                        mEnterpriseModel.setShortName(enterprise.get("shortName"));
                        mEnterpriseModel.setIntroduction(enterprise.get("introduction"));
                        // Code comes from the request rather than the response, so the saved row
                        // stays findable by getEnterpriseByECode with the same code.
                        mEnterpriseModel.setECode(mJoinECode);
                        mEnterpriseModel.setOwnerId(enterprise.get("ownerId"));
                        mEnterpriseModel.setOwnerName(enterprise.get("ownerName"));
                        mEnterpriseModel.setManagersName(enterprise.get("managersName"));
                        mEnterpriseModel.setManagersId(enterprise.get("managersId"));
                        mEnterpriseModel.setIndustry(enterprise.get("industry"));
                        mEnterpriseModel.setScale(enterprise.get("scale"));
                        mEnterpriseModel.setAddress(enterprise.get("address"));
                        mEnterpriseModel.setContactName(enterprise.get("contactName"));
                        mEnterpriseModel.setPhone(enterprise.get("phone"));
                        mEnterpriseModel.setMail(enterprise.get("mail"));
                        mEnterpriseModel.setLogo(enterprise.get("logo"));
                        mEnterpriseModel.save();

                        // Published to the field only after saving, so the logo click and the
                        // transfer callback see the refreshed model.
                        ContactEnterpriseCardFragment.this.mEnterpriseModel = mEnterpriseModel;
                        // 修改登录用户的组织名称
                        DUserModel dUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                        if(dUserModel != null && mJoinECode.equals(dUserModel.getECode())){
                            dUserModel.setEName(StringUtil.getDefaultText(mEnterpriseModel.getName(), ""));
                            dUserModel.save();
                        }

                        // Rendering through the one-argument overload stops the spinner and
                        // recomputes the edit icon.
                        setData(mEnterpriseModel);
                    }
                });
    }

    /**
     * Opens a single-user picker restricted to users of the caller's own enterprise, with the
     * caller excluded so ownership cannot be transferred to themselves.
     */
    private void transferEnterprise() {
        IContactApi.SelectorParamContext spc = new IContactApi.SelectorParamContext();
        spc.setDataType(IContactApi.DATATYPE_USER);
        spc.setTitle("选择联系人");
        spc.setOnlySelfEnterpriseUser(true);
        ArrayList<String> userIgnoreList = new ArrayList<>();
        userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        spc.setUserIgnoreList(userIgnoreList);

        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(), spc, new IContactApi.OnSingleSelectedListener() {
            @Override
            public boolean onSelected(Activity selectorActivity, final String id, final String name, Object data) {
                String msg = "转让后你将失去超级管理员的权限，请确认是否转让?";
                new CommonDialog((Activity)getContext()).showCommonDialog("提示", false, msg, "取消", "确定", new Method.Action1<String>() {
                    @Override
                    public void invoke(String param) {
                        startTransferEnterprise(id, name);
                    }
                }, null, false);
                return false;
            }
        });
        startActivity(intent);

    }

    /**
     * The progress dialog cannot be cancelled, so the user waits for the service answer; failures
     * show the server message when present, else a default text.
     */
    private void startTransferEnterprise(final String managersId, final String managerName) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("正在转让企业，请稍候!");
        mProgressDialog.show();
        ContactService.Instance.transferEnterprise(managersId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgressDialog.error(CustomException.formatMessage(e, "转让企业失败！"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        if (objectDataResult == null) {
                            mProgressDialog.error("转让企业失败", null);
                        }else if(!objectDataResult.isS()){
                            mProgressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ? "转让企业失败" : objectDataResult.getM(), null);
                        } else if (objectDataResult.isS()) {
                            mProgressDialog.success(TextUtils.isEmpty(objectDataResult.getM()) ? "转让企业成功" : objectDataResult.getM(), new Method.Action() {
                                @Override
                                public void invoke() {
                                    // The picker excluded the current user, so in practice this
                                    // branch clears the admin flag on every successful transfer.
                                    if(!managersId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
                                        ModuleApiManager.getAuthApi().getLoginInfo().setAdmin(false);
                                    }
                                    mEnterpriseModel.setOwnerName(managerName);
                                    mEnterpriseModel.setOwnerId(managersId);
                                    mEnterpriseModel.save();
                                    showMoreOperation();
                                }
                            });
                        }
                    }
                });
    }

}
