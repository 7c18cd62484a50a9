/*
 * Shows the card for one service account. The model is looked up locally from the hosting intent's
 * "accountId" or "code" extra; if that fails, it is fetched through ContactService on an IO
 * thread, with results delivered on the main thread. initWithModel stores the model, looks up the
 * linked microblog account, hides the loading panel, fills the views through setViews and
 * registers a ContentObserver on the account's URI, so later local saves re-render the card. Click
 * handlers toggle no-disturbing mode, follow or unfollow through attent, and open the compose,
 * edit or chat screens. onDestroy cancels a pending fetch, unregisters the observer and deletes
 * the local record if the account is not followed.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.exception.ServiceSMRException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;
import com.quaviro.sled.view.CheckedRelativeLayout;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ImageBroswer;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.extend.EMenuView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Properties;

import org.w3c.dom.Node;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactAccountCardFragment extends CMBaseFragment {
    protected View backView;
    protected ViewGroup editLayout;

    protected View baseInfoLayout;
    protected ImageView photoView;
    protected TextView nameView;

    protected View descriptionLayout;
    protected TextView descriptionView;

    protected View noDisturbingLayout;
    protected SwitchView1 noDisturbingView;

    protected CheckedRelativeLayout attentLayout;
    protected TextView attentView;

    protected View sendLayout;
    protected View sendMsgView;
    protected View sendBlogView;
    protected View chatView;

    protected ImageBroswer imageViewer;

    protected DAccountModel accountModel;
    protected BlogAccountModel blogAccountModel;

    protected View remoteLoadLayout;
    protected View loadingView;
    protected TextView errorView;

    /**
     * msgReceiveType from before the first toggle in a run of toggles whose server calls have not
     * finished; null when no call is pending. Example: the stored type is 0 and the user taps
     * twice quickly; both background calls capture 0 as the value to restore. Each background
     * thread sets it back to null in its finally block.
     */
    protected Integer noDisturbingRestoreValue;
    /**
     * Held so onDestroy can unsubscribe, which stops the callbacks from touching this fragment's
     * views after it is destroyed.
     */
    protected Subscription remoteLoadSubscription;


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden while the card is shown; the card has no text input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return inflater.inflate(R.layout.contact_account_card_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These three views are looked up here rather than in initViews, because
        // loadUserModelFromRemote below uses them straight away.
        remoteLoadLayout = findViewById(R.id.remote_load_layout);
        loadingView = findViewById(R.id.loadingView);
        errorView = (TextView)findViewById(R.id.errorView);
        // The error text doubles as a retry button; each tap starts a new remote fetch.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserModelFromRemote();
            }
        });


        // Null means neither intent extra matched a stored record, so the model has to come from
        // the server.
        DAccountModel accountModel = getAccountModelFromIntent();
        if (accountModel == null){
            loadUserModelFromRemote();
        }
        else{
            initWithModel(accountModel);
        }

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Shared end point of both load paths: local lookup in onViewCreated and the remote onNext
     * callback. The observer is registered with notifyForDescendants false, so it only fires for
     * this account's own URI.
     */
    protected void initWithModel(DAccountModel accountModel){
        this.accountModel = accountModel;

        blogAccountModel = MicroblogOperateApi.getMicroblogAccountByUserId(accountModel.getAccountId());
        remoteLoadLayout.setVisibility(View.GONE);
        setViews();
        imageViewer = new ImageBroswer(getActivity());
        getContentResolver().registerContentObserver(
                ContentProvider.createDUri(DAccountModel.class, accountModel.getAccountId()),
                false,
                dataChangedObserver);

    }
    protected void loadUserModelFromRemote(){
        // The remote fetch keys on the "accountId" extra only; the "code" extra is used only by
        // the local lookup.
        String accountId = this.getIntent().getStringExtra("accountId");

        remoteLoadLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        // Work is subscribed on the IO scheduler and observed on the main thread, so onError and
        // onNext can change views directly.
        remoteLoadSubscription = ContactService.Instance.getServiceNo(accountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DataResult<DAccountModel>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The message comes from CustomException.formatMessage with a load-failure
                        // fallback text. The spinner is hidden and the error view is shown so the
                        // user can retry.
                        String errorMsg = CustomException.formatMessage(e, "加载失败！");
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(errorMsg);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(DataResult<DAccountModel> dataResult) {
                        DAccountModel accountModel = dataResult.getR();
                        accountModel.setLastUpdatedDate(null);
                        ContactAccountCardFragment.this.initWithModel(accountModel);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // A model that is not followed when the card closes is deleted from the local store. This
        // also applies after unfollowing through attent, because that sets the follow flag on this
        // same model.
        if(accountModel != null && !accountModel.isFollow()){
            accountModel.delete();
        }
        if(remoteLoadSubscription != null){
            remoteLoadSubscription.unsubscribe();
        }
        getContentResolver().unregisterContentObserver(dataChangedObserver);
        super.onDestroy();
    }

    /**
     * The Handler is created when the fragment is constructed, and onChange runs on that Handler's
     * thread. It re-reads the record by id. If the record is gone, it keeps the current model and
     * views unchanged rather than rendering null.
     */
    protected ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(accountModel != null){
                DAccountModel reloadModel = DAccountModel.getById(accountModel.getAccountId());
                if(reloadModel != null){
                    accountModel = reloadModel;
                    setViews();
                }
            }
        }
    };

    /**
     * Also assigns the accountModel field as a side effect. "code" is checked after "accountId",
     * so when both extras are present the code lookup decides the result, even when it finds
     * nothing. Example: id "A" exists but code "C" does not, so null is returned and a remote
     * fetch starts. With neither extra, the current field value is returned.
     */
    protected DAccountModel getAccountModelFromIntent(){
        Intent intent = getIntent();
        String accountId = intent.getStringExtra("accountId");
        if (!TextUtils.isEmpty(accountId)) {
            accountModel = DAccountModel.getById(accountId);
        }

        String code = intent.getStringExtra("code");
        if(!TextUtils.isEmpty(code)){
            accountModel = DAccountModel.getByCode(code);
        }

        return accountModel;
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);

        editLayout = (ViewGroup)findViewById(R.id.account_edit_layout);

        baseInfoLayout = findViewById(R.id.base_info_layout);
        photoView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);

        descriptionLayout = findViewById(R.id.description_layout);
        descriptionView = (TextView)findViewById(R.id.description_view);

        noDisturbingLayout = findViewById(R.id.no_disturbing_layout);
        noDisturbingView = (SwitchView1)findViewById(R.id.no_disturbing_view);

        attentLayout = (CheckedRelativeLayout)findViewById(R.id.attent_layout);
        attentView = (TextView)findViewById(R.id.attent_view);

        sendLayout = findViewById(R.id.send_layout);
        sendMsgView = findViewById(R.id.send_msg_view);
        sendBlogView = findViewById(R.id.send_blog_view);
        chatView = findViewById(R.id.chat_view);

        // The click listener in initListeners sets the switch state itself through setChecked. It
        // returns early without changing the state when the account forces message receipt.
        noDisturbingView.setAutoForPerformClick(false);

    }

    /**
     * Runs on every setViews call, including refreshes from the ContentObserver. removeAllViews
     * first keeps repeated calls from stacking menus. The menu definition is the config node with
     * type "child" and key "accountcard". The container is hidden when no menu was added.
     */
    protected void initExtendsView(){
        ViewGroup extensionLayout = (ViewGroup)findViewById(R.id.extension_layout);
        extensionLayout.removeAllViews();

        Node configNode = XmlConfig.getConfig();
        Node node = XmlUtil.getNode(configNode, "Menu",
                new String[]{"type", "key"},
                new String[]{"child", "accountcard"});
        if(node != null) {
            EMenuView menu = new EMenuView(getActivity());
            // The "BlogCard" entry is excluded when microblog support is compiled out.
            menu.excludeKeys(
                    new boolean[]{!ATCompileUtil.MICROBLOG_ENABLED},
                    new String[]{"BlogCard"});
            menu.setMenuNode(node);
            Properties properties = menu.getDefaultParams();
            // The menu's default parameters carry the account's id and name, with account type
            // "3".
            properties.setProperty("accountId", accountModel.getAccountId());
            properties.setProperty("accountName", accountModel.getName());
            properties.setProperty("accountType", "3");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            extensionLayout.addView(menu, params);
        }
        extensionLayout.setVisibility(extensionLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer opens at once with a bitmap snapshot of the small photo. Then the
                // full image URL from ContactAvatarManager is loaded, and the snapshot is replaced
                // when loading completes. Without a URL, the snapshot stays.
                if(accountModel != null) {
                    imageViewer.showFromTargetView(photoView);
                    imageViewer.setBitmap(GraphicsHelper.view2Bitmap(photoView));
                    String photoUrl = ContactAvatarManager.packRequestUrl(5, accountModel.getAccountId(), 0, 0);
                    if(!TextUtils.isEmpty(photoUrl)){
                        ImageLoader.getInstance().loadImage(photoUrl, new EmptyImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                imageViewer.setBitmap(loadedImage);
                            }
                        });
                    }
                }
            }
        });
        noDisturbingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accounts that force message receipt reject the toggle with a toast and leave
                // everything unchanged.
                if(accountModel.isForceReceive()){
                    Toast.makeText(getActivity(), "该服务号已禁用消息免打扰功能。", Toast.LENGTH_LONG).show();
                    return;
                }
                // Local state is updated first: the switch, the saved model and the conversation's
                // no-notify flag. The server call follows on a background thread.
                final boolean checked = !noDisturbingView.isChecked();
                noDisturbingView.setChecked(checked, true);

                // Captured only on the first tap while no call is pending, so rapid taps still
                // restore the value from before the whole run.
                if(noDisturbingRestoreValue == null)
                    noDisturbingRestoreValue = accountModel.getMsgReceiveType();
                final Integer restoreValue = noDisturbingRestoreValue;

                // Stored as 1 when no-disturbing is turned on and 0 when it is turned off.
                accountModel.setMsgReceiveType(checked ? 1 : 0);
                accountModel.save();

                DChatConversationModel chatConversationModel =  ChatConversationManager.getInstance().find(accountModel.getAccountId());
                if(chatConversationModel != null){
                    chatConversationModel.setNoNotify(checked);
                    chatConversationModel.save();
                }

                // Only ServiceSMRException rolls back the saved msgReceiveType and shows a toast.
                // Any other exception is just printed and the local change stays.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            ContactBusiness.setAccountNoDisturbing(accountModel.getAccountId(), checked);

                        } catch (ServiceSMRException e) {
                            e.printStackTrace();
                            CMBaseApplication.Instance.postToast(
                                    CustomException.formatMessage(e, "免打扰设置失败！"),
                                    Toast.LENGTH_SHORT);
                            if(restoreValue != null){
                                accountModel.setMsgReceiveType(restoreValue);
                                accountModel.save();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        finally {
                            noDisturbingRestoreValue  = null;
                        }
                    }
                }.start();
                // The analytics event is logged only when turning no-disturbing on.
                if(checked) {
                    EventLogHelper.onEvent(Event.ModuleCategory.ServiceAccount, "服务号", "消息屏蔽", "服务号名片",
                            accountModel.getAccountId(), accountModel.getName());
                }
            }
        });
        attentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following happens at once; unfollowing first asks for confirmation in a dialog.
                boolean attentTo = !accountModel.isFollow();
                if(attentTo){
                    attent(attentTo);
                }
                else{
                    final boolean finalAttentTo = attentTo;
                    new CommonDialog(getActivity()).showCommonDialog("取消关注", "确定取消关注该服务号？",
                            new Method.Action1<String>() {
                                @Override
                                public void invoke(String value) {
                                    attent(finalAttentTo);
                                }
                            });
                }

            }
        });
        sendMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinSelectorFragment.class);
                intent.putExtra("accountId", accountModel.getAccountId());
                startActivity(intent);
            }
        });
        sendBlogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // blogAccountModel is non-null here in practice: setViews hides this button when
                // it is null.
                ModuleApiManager.getMicroblogApi().startTweetActivity(getActivity(), blogAccountModel);
            }
        });
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null,
                        accountModel.getAccountId(), accountModel.getName(), BaseMessageModel.TALK_WITH_TYPE_ACCOUNT);
            }
        });
    }

    /**
     * Chat visibility is set three times: from the "isShowChatButton" extra, then from invokeType,
     * and finally by setChatView, whose result wins. Example: a followed account with invokeType 2
     * and no extra shows the chat button; invokeType 1 hides it.
     */
    protected void setViews(){
        // setAttentView below can hide this again when the account is not shown on the terminal,
        // but it never makes it visible.
        attentLayout.setVisibility(accountModel.isSystem() ? View.GONE : View.VISIBLE);
        setNoDisturbing();
        initExtendsView();

        boolean isShowChatButton = getIntent().getBooleanExtra("isShowChatButton", true);
        chatView.setVisibility(isShowChatButton ? View.VISIBLE : View.GONE);

        ContactHelper.setAccountPhoto(photoView, accountModel);
        nameView.setText(accountModel.getName());
        descriptionView.setText(accountModel.getDescription());

        // setCheckMode(CHECK_MODE_NONE) is called before setAttentView sets the checked state.
        attentLayout.setCheckMode(CheckedRelativeLayout.CHECK_MODE_NONE);
        setAttentView();
        chatView.setVisibility(accountModel.getInvokeType() == 1 ? View.GONE : View.VISIBLE);
        // Force-receive accounts always show the switch off, whatever type is stored. The false
        // argument is also used by every other setViews call.
        if(accountModel.isForceReceive()){
            noDisturbingView.setChecked(false, false);
        }
        else {
            noDisturbingView.setChecked(accountModel.getMsgReceiveType() == DAccountModel.MSG_RECEIVE_TYPE_NO_DISTURBING, false);
        }
        // The description row and its divider are shown or hidden together, depending on whether
        // the text is empty.
        if(TextUtils.isEmpty(accountModel.getDescription())){
            findViewById(R.id.description_divider).setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.description_divider).setVisibility(View.VISIBLE);
            descriptionLayout.setVisibility(View.VISIBLE);
        }
        // The send buttons and the edit entry need a linked microblog account. Within that, the
        // blog button also needs the compile-time microblog flag, which overrides the VISIBLE set
        // on the line before.
        if(blogAccountModel != null) {
            sendMsgView.setVisibility(View.VISIBLE);
            sendBlogView.setVisibility(View.VISIBLE);
            sendBlogView.setVisibility(ATCompileUtil.MICROBLOG_ENABLED ? View.VISIBLE : View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactAccountEditFragment.class);
                    intent.putExtra("accountId", accountModel.getAccountId());
                    startActivity(intent);
                }
            });
        }
        else{
            sendMsgView.setVisibility(View.GONE);
            sendBlogView.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            editLayout.setOnClickListener(null);
        }

        ViewUtil.setItemStyle(new View[]{sendMsgView, sendBlogView}, ViewUtil.BG_RES2);
        // The send row is hidden when neither of its two buttons is visible.
        sendLayout.setVisibility(sendMsgView.getVisibility() == View.VISIBLE ||
                sendBlogView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        setChatView();
    }

    /**
     * Only ever hides the layout. Otherwise it sets the label and checked state from the follow
     * flag: "取消关注" with checked true when followed, "关注" with checked false when not.
     */
    protected void setAttentView(){
        if(!accountModel.isTerminalShow()){
            attentLayout.setVisibility(View.GONE);
        }
        else if(accountModel.isFollow()){
            attentView.setText("取消关注");
            attentView.setTextColor(Color.WHITE);
            attentLayout.setChecked(true);
        }
        else{
            attentView.setText("关注");
            attentView.setTextColor(Color.WHITE);
            attentLayout.setChecked(false);
        }
    }


    /**
     * All three conditions must hold: the account is followed, invokeType is 2, and the intent
     * does not set "isShowChatButton" to false.
     */
    protected void setChatView(){
        if(accountModel.isFollow() && accountModel.getInvokeType() == 2 &&
                getIntent().getBooleanExtra("isShowChatButton", true))
            chatView.setVisibility(View.VISIBLE);
        else
            chatView.setVisibility(View.GONE);
    }

    /**
     * The no-disturbing row appears for followed accounts and for system accounts, even unfollowed
     * ones.
     */
    protected void setNoDisturbing(){
        if(accountModel.isFollow() || accountModel.isSystem())
            noDisturbingLayout.setVisibility(View.VISIBLE);
        else
            noDisturbingLayout.setVisibility(View.GONE);

    }

    /**
     * ContactHelper.attentAccountUI carries out the change. The callback updates the in-memory
     * follow flag without saving it, then refreshes the follow, chat and no-disturbing views. It
     * sets result code 1 with "attentChanged" so the calling activity can see the new state.
     */
    protected void attent(final boolean isAttent){
        ContactHelper.attentAccountUI(getActivity(), accountModel.getAccountId(), isAttent, new Method.Action() {
            @Override
            public void invoke() {
                accountModel.setFollow(isAttent);
                setAttentView();
                setChatView();
                setNoDisturbing();

                Intent intent = new Intent();
                intent.putExtra("attentChanged", isAttent);
                getActivity().setResult(1, intent);
            }
        });


    }
}
