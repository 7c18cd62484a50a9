/*
 * Shows a detail card for one organization whose id arrives in the intent extra "orgId". initData
 * loads the DOrganizationModel before any layout is inflated, and every other method reads that
 * model, so the card only works once a model has been found. The view code fills in name, phone,
 * email and avatar, and shows the chat button only under three conditions. It also adds extra menu
 * entries taken from the XML config. mHandler turns attention result codes into dialog dismissal,
 * a toast and a new state for the attention button.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.OnCallClickListener;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.extend.EMenuView;

import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Organization card whose layout and behaviour depend on organizationModel being set in
 * onCreateView2.
 */
public class ContactOrganizationCardFragment extends CMBaseFragment{

    protected TextView titleView;
    protected View backView;
    protected TextView nameView;
    protected ImageView photoView;
    protected View mobileLayout;
    protected TextView mobileView;
    protected TextView emailView;
    protected SwitchView1 pushNotifyView;
    protected View diskView;
    protected View chatView;
    protected TextView attentionTv;
    /**
     * The cooperation row is hidden in initViews whatever the organization, so its click listener
     * has no effect while it stays hidden.
     */
    protected LinearLayout attentionLlyt, cooperationLlyt; //关注和协作

    /**
     * Set only by initData; null means the fragment has already been finished.
     */
    protected DOrganizationModel organizationModel ;
    /**
     * Changed only by the two success cases in mHandler, so it always matches the label last
     * written to attentionTv.
     */
    protected boolean isAttention = false;

    /**
     * A new dialog is created on each attention click; every non-default mHandler case dismisses
     * it, so it must exist before any of those messages is handled.
     */
    protected ProgressDialog progressDialog;

    /**
     * mHandler switches on msg.what, so these four codes (10, 11, 0, 1) must stay distinct from
     * each other.
     */
    private static final int ATTENTION_CODE_FAIL = 10;
    private static final int ATTENTION_CODE_SUCCESS = 11;

    private static final int CANCEL_ATTENTION_CODE_FAIL = 0;
    private static final int CANCEL_ATTENTION_CODE_SUCCESS = 1;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no matching organization the fragment is already finishing, and no layout is
        // inflated.
        if (!initData()) {
            return null;
        }
        return inflater.inflate(R.layout.contact_organization_card_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rootView != null) {
            setViews();
        }
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        titleView = (TextView)findViewById(R.id.title_view);
        backView = findViewById(R.id.back_view);
        nameView = (TextView)findViewById(R.id.name_view);
        photoView = (ImageView)findViewById(R.id.photo_view);
        mobileLayout = findViewById(R.id.mobile_layout);
        mobileView = (TextView)findViewById(R.id.mobile_view);
        emailView = (TextView)findViewById(R.id.email_view);
        pushNotifyView = (SwitchView1)findViewById(R.id.push_notify_view);
        diskView = findViewById(R.id.disk_view);
        chatView = findViewById(R.id.chat_view);

        attentionTv = (TextView)findViewById(R.id.attention_tv);
        attentionLlyt = (LinearLayout) findViewById(R.id.attention_llyt);
        cooperationLlyt = (LinearLayout) findViewById(R.id.cooperation_llyt);

        // The logged-in user is needed below to decide whether this organization's chat may be
        // opened.
        DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        cooperationLlyt.setVisibility(View.GONE);

        //电话
        if(!TextUtils.isEmpty(organizationModel.getTelephone())&&organizationModel.getTelephone().equals("-1")){
            mobileView.setText("********");
        }
        else if(!TextUtils.isEmpty(organizationModel.getTelephone())){
            mobileView.setOnClickListener(ClipboardManagerUtil.createPhoneClicklistener(organizationModel.getTelephone(),getBaseActivity()));
        }
        // The email text is set even when empty, but the copy listener is attached only when there
        // is text to copy.
        emailView.setText(organizationModel.getEmail());
        if(!TextUtils.isEmpty(emailView.getText()))
            emailView.setOnClickListener(ClipboardManagerUtil.createEmailClicklistener(emailView.getText().toString(), getBaseActivity()));

        // The extra defaults to true, so a caller must pass false to hide the chat button.
        boolean isShowChatButton = getIntent().getBooleanExtra("isShowChatButton", true);
        // Chat is allowed only if the organization enables chat and
        // DUserModel.isIncludeOrganRecursive is true for the logged-in user and this orgId.
        boolean canChat = organizationModel.isEnableChat() && DUserModel.isIncludeOrganRecursive(userModel, organizationModel.getOrgId());
        // All three must hold: the compile-time org chat flag, the intent extra and canChat; if
        // any one is false the button is hidden.
        if (ATCompileUtil.ATContact.HAS_ORG_CHAT && isShowChatButton && canChat)
            chatView.setVisibility(View.VISIBLE);
        else
            chatView.setVisibility(View.GONE);

        initExtendsView();
    }

    /**
     * Looks up the Menu node with type "child" and key "organizationcard" in the XML config; if
     * there is none, nothing is added to extension_layout.
     */
    protected void initExtendsView() {
        ViewGroup menuLayout = (ViewGroup)findViewById(R.id.extension_layout);
        Node menusRootNode = XmlConfig.getConfig();
        Node menusNode = XmlUtil.getNode(menusRootNode, "Menu", new String[] { "type", "key" }, new String[] { "child", "organizationcard" });
        if (menusNode != null) {
            EMenuView menuView = new EMenuView(getActivity());
            // The boolean array matches the key array by position, so "BlogCard" is excluded
            // exactly when microblogging is disabled at compile time.
            menuView.excludeKeys(new boolean[] { !ATCompileUtil.MICROBLOG_ENABLED }, new String[] {"BlogCard"});
            menuView.setMenuNode(menusNode);
            Properties properties = menuView.getDefaultParams();
            // Puts this organization's id under key "orgid" in the Properties returned by the
            // menu's getDefaultParams.
            properties.setProperty("orgid", organizationModel.getOrgId());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 20 dip bottom margin is converted to pixels for the current screen density.
            lp.bottomMargin = UnitConverter.dip2px(getActivity(), 20.0F);
            menuLayout.addView(menuView, lp);
        }
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Tapping the phone row hands the raw telephone string to OnCallClickListener.
        mobileLayout.setOnClickListener(new OnCallClickListener(getActivity(), organizationModel.getTelephone()));

        chatView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens an organization chat (TALK_WITH_TYPE_ORG) keyed by this org's id and name,
                // with null as the second argument.
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(),
                        null, organizationModel.getOrgId(), organizationModel.getName(), BaseMessageModel.TALK_WITH_TYPE_ORG);
            }
        });

        attentionLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection only a toast is shown and no progress dialog is
                // created.
                if (NetworkUtil.checkNetwork(getActivity())) {
                    initProgressDialog();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    }.start();
                } else {
                    Toast.makeText(getActivity(), "无网络，操作失败！", Toast.LENGTH_SHORT).show();
                }
                }
        });

        //点击协作，跳转到部门微吧
        cooperationLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ModuleApiManager.getMicroblogApi().tweetDprtMicroblog(getActivity(),organizationModel.getOrgId(),
                        organizationModel.getName());
            }
        });
    }

    /**
     * Each call replaces progressDialog with a new non-cancelable dialog, so the user cannot
     * dismiss it with back.
     */
    private void initProgressDialog() {
        progressDialog= new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.settings_data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Reads the "orgId" extra and loads the model through DOrganizationModel.getById. On a miss it
     * shows a toast through the application instance, finishes, and returns false so that
     * onCreateView2 inflates nothing.
     */
    protected boolean initData()
    {
        String orgId = getIntent().getStringExtra("orgId");
        organizationModel = DOrganizationModel.getById(orgId);
        if(organizationModel == null)
        {
            Toast.makeText(CMBaseApplication.Instance, String.format("该%s不存在", getResources().getString(R.string._contact_tab_organization_text)), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Fills in the name and, unless it is "-1", the telephone. The contact API draws the avatar
     * from the org id and name, with 4 as its second argument.
     */
    protected void setViews()
    {
        nameView.setText(organizationModel.getName());
        if (!"-1".equals(organizationModel.getTelephone()))
            mobileView.setText(organizationModel.getTelephone());
        ModuleApiManager.getContactApi().setAvatar(photoView, 4, organizationModel.getOrgId(), organizationModel.getName());
    }


    /**
     * Every known code first dismisses progressDialog and shows a toast. Only the success codes
     * change state: a successful attention sets isAttention true, a gray label and the ok
     * background, and a successful cancel reverses all three. Failures leave the button as it was.
     */
    Handler mHandler = new Handler() {
               @Override public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case CANCEL_ATTENTION_CODE_FAIL:
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "取消关注失败！", Toast.LENGTH_SHORT).show();
                                break;
                            case CANCEL_ATTENTION_CODE_SUCCESS:
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "取消关注成功！！", Toast.LENGTH_SHORT).show();
                                isAttention = false;
                                attentionTv.setText("关注TA");
                                attentionTv.setTextColor(Color.WHITE);
                                attentionLlyt.setBackgroundResource(R.drawable.single_item_click_cancel_bg);
                                break;
                            case ATTENTION_CODE_FAIL:
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "添加关注失败！", Toast.LENGTH_SHORT).show();
                                break;
                            case ATTENTION_CODE_SUCCESS:
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "添加关注成功！", Toast.LENGTH_SHORT).show();
                                isAttention = true;
                                attentionTv.setText("取消关注");
                                attentionTv.setTextColor(Color.GRAY);
                                attentionLlyt.setBackgroundResource(R.drawable.single_item_click_ok_bg);
                                break;
                            default:
                                break;
                        }
                 }};
}
