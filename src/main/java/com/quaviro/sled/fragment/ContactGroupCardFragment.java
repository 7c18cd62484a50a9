/*
 * Shows one group's card screen and lets the logged-in user act on that group. It loads a
 * DGroupModel from the intent, either from the "model" extra or by looking up the "groupId" extra
 * in the local database. From that model it works out whether the user is the owner, an admin or a
 * member, and setViews turns those flags into row visibility and labels. Each action runs its
 * network and database work on a worker thread and reports back on the UI thread, mostly through a
 * ProgressDialog. A content observer on this group's URI and a local broadcast filtered by group
 * id both refresh the screen by calling updateData and then setViews. initData must succeed before
 * any view code reads groupModel.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ImageBroswer;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.extend.EMenuView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.w3c.dom.Node;

public class ContactGroupCardFragment extends CMBaseFragment{
    final int layoutId =99;

    /**
     * Read once when the fragment is constructed; every owner, admin and member check uses this
     * login's user id.
     */
    protected LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

    protected View backView;
    protected TextView titleView;

    protected View infoLayout;
    protected ImageView photoView;
    protected TextView nameView;
    protected View memoLayout;
    protected TextView memoView;

    protected AbsoluteLayout removeLayout;
    protected View noDisturbingLayout;
    protected SwitchView1 noDisturbingView;
    protected View publicLayout;
    protected SwitchView1 publicView;

    protected View chatView;
    protected TextView exitView;
    protected TextView joinView;

    protected DGroupModel groupModel;
    protected View groupEditLayout;

    protected View userCountLayout;
    protected TextView userCountTextView;
    protected TextView userCountView;

    protected ImageBroswer imageViewer;
    /**
     * Set together with isOwner and isInGroup in initData and again in updateData; setViews only
     * reads these flags and never computes them itself.
     */
    protected boolean isAdmin;
    protected boolean isOwner;
    protected boolean isInGroup;

    protected View diskView;
    protected ProgressDialog progressDialog;
    protected View changeOwnerLaout;

    /**
     * Holds the "groupId" extra until a model is found, then is replaced by the model's own id;
     * updateData returns without reloading while it is empty.
     */
    protected String groupId;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When initData finds no group, this stays null, a toast is shown and the host is
        // finished, so no layout is inflated for the missing group.
        View rootView = null;
        if(initData()){
            rootView = inflater.inflate(R.layout.contact_group_card_activity, null);
        }
        else{
            // Uses the application instance as context because the fragment is about to finish.
            Toast.makeText(CMBaseApplication.Instance, "该群组不存在", Toast.LENGTH_LONG).show();
            this.finish();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup and registration are skipped when there is no root view; in that case groupModel
        // was never loaded and the observer URI below could not be built.
        if(rootView != null){
            setViews();
            imageViewer = new ImageBroswer(getActivity());

            // The receiver gets every group's change broadcast; it ignores intents whose "groupId"
            // extra is not this group's id.
            BaseApplication.Instance.registerLocalBroadcastReceiver(dataChangedReceiver, new IntentFilter(DGroupModel.GROUP_SINGLE_CHANGED));
            // Watches only this group's URI, built from its id; a notification there reloads the
            // screen through onDataChangedHandler.
            getContentResolver().registerContentObserver(ContentProvider.createDUri(DGroupModel.class, groupModel.getGroupId()), false, dataChangedObserver);

        }
    }

    @Override
    public void onDestroy() {
        // Registration only happens when a root view exists, so unregistering is wrapped and any
        // exception is printed instead of stopping super.onDestroy.
        try {
            BaseApplication.Instance.unregisterLocalBroadcastReceiver(dataChangedReceiver);
            getContentResolver().unregisterContentObserver(dataChangedObserver);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = (TextView)findViewById(R.id.title_view);
        backView = findViewById(R.id.back_view);
        infoLayout = findViewById(R.id.info_layout);
        photoView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);
        memoLayout = findViewById(R.id.memo_layout);
        memoView = (TextView)findViewById(R.id.memo_view);

        removeLayout = (AbsoluteLayout) findViewById(R.id.remove_layout);
        noDisturbingLayout = findViewById(R.id.no_disturbing_layout);
        noDisturbingView = (SwitchView1)findViewById(R.id.no_disturbing_view);
        publicLayout = findViewById(R.id.public_layout);
        publicView = (SwitchView1) findViewById(R.id.public_view);
        diskView = findViewById(R.id.disk_view);

        chatView = findViewById(R.id.chat_view);
        exitView = (TextView)findViewById(R.id.exit_view);
        joinView = (TextView)findViewById(R.id.join_view);

        groupEditLayout = findViewById(R.id.group_edit_layout);
        userCountLayout = findViewById(R.id.user_count_layout);
        changeOwnerLaout = findViewById(R.id.group_change_owner_layout);

        userCountTextView = (TextView) findViewById(R.id.user_count_text_view);
        userCountView = (TextView)findViewById(R.id.user_count_view);

        // With no group id these three rows are hidden here; setViews may later change their
        // visibility again by role.
        if (TextUtils.isEmpty(groupModel.getGroupId())) {
            groupEditLayout.setVisibility(View.GONE);
            userCountLayout.setVisibility(View.GONE);
            changeOwnerLaout.setVisibility(View.GONE);
        }
        // The click listener in initListeners sets this switch's state itself through setChecked,
        // so it can refuse the change for force-receive groups.
        noDisturbingView.setAutoForPerformClick(false);
        initExtendsView();
    }

    /**
     * Adds the "child" menu keyed "groupcard" from the XML config, if such a node exists. Each
     * entry of excludes lines up by index with the key array. For example, a member of the group
     * in a build without microblog gets {true,false,false}, which hides only GroupBlogList; a
     * non-member hides all three. setViews does not call this method, so a later membership change
     * does not rebuild the menu.
     */
    protected void initExtendsView(){
        ViewGroup extensionLayout = (ViewGroup) findViewById(R.id.extension_layout);
        Node root = XmlConfig.getConfig();
        Node node = XmlUtil.getNode(root, "Menu", new String[]{"type", "key"}, new String[]{"child", "groupcard"});
        if(node != null) {
            boolean  excludes[] = {!ATCompileUtil.MICROBLOG_ENABLED || !isInGroup,!isInGroup, !isInGroup};
            EMenuView view = new EMenuView(getActivity());
            view.excludeKeys(excludes, new String[]{"GroupBlogList", "GroupAnnouncementList", "CheckInList"});
            view.setMenuNode(node);
            Properties params = view.getDefaultParams();
            // Every menu entry receives this group's id through the menu's default params.
            params.setProperty("groupId", groupModel.getGroupId());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 20dp of space below the menu, converted to pixels for this device.
            lp.bottomMargin = UnitConverter.dip2px(getActivity(), 20);
            extensionLayout.addView(view, lp);
        }
    }

    protected void initListeners(){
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
                // Opens the viewer at once with the bitmap already drawn in photoView, then swaps
                // in the loaded image from the avatar URL once it arrives; nothing is loaded when
                // the URL is empty.
                if(groupModel != null){
                    imageViewer.showFromTargetView(photoView);
                    imageViewer.setBitmap(GraphicsHelper.view2Bitmap(photoView));
                    String photoUrl = ContactAvatarManager.packRequestUrl(2, groupModel.getGroupId(), 0, 0);
                    if(!TextUtils.isEmpty(photoUrl)) {
                        ImageLoader.getInstance().loadImage(photoUrl, new EmptyImageLoadingListener() {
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
        publicView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
            @Override
            public void onChanged(View view, final boolean checked) {
                // The new public flag is saved locally first. A second thread then sends the whole
                // group to the server, and any failure there is only printed, so the local value
                // is kept even when the server update fails.
                new Thread(){
                    @Override
                    public void run() {
                        groupModel.setPublic(checked);
                        groupModel.save();
                        new Thread(){
                            @Override
                            public void run() {
                                try {
                                    ContactBusiness.updateGroup(groupModel, null, null);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }.start();
            }
        });
        noDisturbingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For force-receive groups the switch stays off; setViews also shows it unchecked
                // for them.
                if(groupModel.isForceReceive()) {
                    Toast.makeText(getActivity(), "该群已禁用消息免打扰功能。", Toast.LENGTH_LONG).show();
                    return;
                }
                // The switch is flipped by hand from its current state, because the click does not
                // change it by itself.
                final boolean newChedked = !noDisturbingView.isChecked();
                noDisturbingView.setChecked(newChedked, true);
                // Stores 1 when no-disturb is turned on and 0 when it is turned off; setViews
                // compares this value with DGroupModel.MSG_RECEIVE_TYPE_NO_DISTURBING to decide
                // the switch state.
                groupModel.setMsgReceiveType(newChedked ? 1 : 0);
                groupModel.save();

                // The chat conversation's no-notify flag is kept in line with the group setting,
                // but only when a conversation for this group already exists.
                DChatConversationModel conversationModel =
                        ChatConversationManager.getInstance()
                                .find(groupModel.getGroupId());
                if(conversationModel != null){
                    conversationModel.setNoNotify(newChedked);
                    conversationModel.save();
                }
                // This broadcast also reaches dataChangedReceiver on this screen, which reloads
                // the group and runs setViews again.
                DGroupModel.sendGroupChangedBroadcast(groupModel.getGroupId());
                new Thread() {
                    @Override
                    public void run() {
                        try{
                            JSONObject postData = new JSONObject();
                            postData.put("groupId", groupModel.getGroupId());
                            postData.put("notifySetting", newChedked ? "1" : "0");
                            // The server call runs after the local save and the broadcast. When
                            // isS() is false, the getM() text is posted as a toast; exceptions are
                            // only printed, and the local change is not undone in either case.
                            JSONObject jsonResult = HttpRequestClient.doRequest("odata/setGroupNotify?$format=json", HttpRequest.HttpType.POST, postData, null, 3, null, true);
                            DataResult<Object> dr = new DataResult<Object>(jsonResult.getString("setGroupNotify"));
                            if(!dr.isS()){
                                CMBaseApplication.Instance.postToast(dr.getM(), 0);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group chat using the group's id and name.
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, groupModel.getGroupId(), groupModel.getName(), BaseMessageModel.TALK_WITH_TYPE_GROUP);
            }
        });
        changeOwnerLaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOwner();
            }
        });
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner's button dismisses the whole group; everyone else, admins included,
                // only leaves it.
                if(isOwner)
                    tryRemoveGroup();
                else
                    tryExitGroup();
            }
        });
        joinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGroup();
            }
        });
        groupEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both row handlers open a NormalFragmentActivity hosting the target fragment and
                // pass the group id as the "groupId" extra.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactGroupEditFragment.class);
                intent.putExtra("groupId", groupModel.getGroupId());
                startActivity(intent);
            }
        });
        userCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactGroupUsersFragment.class);
                intent.putExtra("groupId", groupModel.getGroupId());
                startActivity(intent);
            }
        });

    }

    /**
     * A model passed in the "model" extra wins over the "groupId" extra. Only when the model extra
     * is absent is the id looked up with DGroupModel.getById, and false comes back when neither
     * path yields a group. On success, groupId is taken from the model and the three role flags
     * are computed against the logged-in user.
     */
    protected boolean initData(){
        Intent intent = this.getIntent();
        DGroupModel curGroup = (DGroupModel)intent.getSerializableExtra("model");
        if(curGroup ==null) {
            groupId = intent.getStringExtra("groupId");
            curGroup = DGroupModel.getById(groupId);
        }
        if (curGroup == null) {
            return false;
        }
        groupModel = curGroup;
        groupId = groupModel.getGroupId();
        isOwner = loginInfo.getUserModel().getUserId().equals(groupModel.getOwnerId());
        isAdmin = groupModel.isAdmin(loginInfo.getUserModel().getUserId());
        isInGroup = groupModel.hasUser(loginInfo.getUserModel().getUserId());
        return true;
    }

    /**
     * Reloads the group by groupId. When the row is gone, for example after a local delete, the
     * old model and role flags are kept, so setViews redraws the previous state.
     */
    private void updateData(){
        if(TextUtils.isEmpty(groupId))return;
        DGroupModel  tempGroupModel = DGroupModel.getById(groupId);
        if (tempGroupModel != null) {
            groupModel = tempGroupModel;
            isOwner = loginInfo.getUserModel().getUserId().equals(groupModel.getOwnerId());
            isAdmin = groupModel.isAdmin(loginInfo.getUserModel().getUserId());
            isInGroup = groupModel.hasUser(loginInfo.getUserModel().getUserId());
        }
    }

    /**
     * Runs again on every refresh, so each branch sets views both ways; that way a repeated call
     * never leaves a row showing from an earlier state.
     */
    protected void setViews(){
        boolean isShowChatButton = true;
        // The chat button is shown unless the intent explicitly passes "isShowChatButton" as
        // false, and also requires the HAS_GROUP_CHAT build flag.
        if(getIntent() != null && getIntent().hasExtra("isShowChatButton")){
            isShowChatButton = getIntent().getBooleanExtra("isShowChatButton", true);
        }
        chatView.setVisibility((ATCompileUtil.ATContact.HAS_GROUP_CHAT && isShowChatButton ? View.VISIBLE : View.GONE));
        nameView.setText(groupModel.getName());

        // The notes row and its divider are hidden together when the group has no notes.
        if(TextUtils.isEmpty(groupModel.getNotes())){
            memoLayout.setVisibility(View.GONE);
            findViewById(R.id.description_divider).setVisibility(View.GONE);
        }else{
            memoLayout.setVisibility(View.VISIBLE);
            memoView.setText(groupModel.getNotes());
            findViewById(R.id.description_divider).setVisibility(View.VISIBLE);
        }

        publicView.setChecked(groupModel.isPublic(), false);
        ContactHelper.setGroupPhoto(photoView, groupModel);
        // Role decides the rows. A plain member sees neither the public, edit nor transfer rows.
        // An admin gets the edit row and member management but no public or transfer row. The
        // owner gets all of them, and the exit button becomes the dismiss action.
        if(!isAdmin && !isOwner){
            exitView.setText(getResources().getString(R.string.contact_exit_group));
            publicLayout.setVisibility(View.GONE);
            groupEditLayout.setVisibility(View.GONE);
            changeOwnerLaout.setVisibility(View.GONE);
            userCountTextView.setText("查看群成员");
        }
        else {
            if (isOwner) {
                exitView.setText(getResources().getString(R.string.contact_dismiss_group));
                publicLayout.setVisibility(View.VISIBLE);
                changeOwnerLaout.setVisibility(View.VISIBLE);
            } else {
                exitView.setText(getResources().getString(R.string.contact_exit_group));
                publicLayout.setVisibility(View.GONE);
                changeOwnerLaout.setVisibility(View.GONE);
            }
            groupEditLayout.setVisibility(View.VISIBLE);
            userCountTextView.setText("管理群成员");
        }


        // Force-receive overrides the stored receive type and always shows no-disturb as off.
        if(groupModel.isForceReceive()){
            noDisturbingView.setChecked(false, false);
        }else {
            noDisturbingView.setChecked(groupModel.getMsgReceiveType() == DGroupModel.MSG_RECEIVE_TYPE_NO_DISTURBING, false);
        }

        // Membership is applied after the role rows, so for non-members it hides the chat button
        // and member count even when an earlier line made them visible.
        if(isInGroup){
            joinView.setVisibility(View.GONE);
            exitView.setVisibility(View.VISIBLE);
            noDisturbingLayout.setVisibility(View.VISIBLE);
            userCountLayout.setVisibility(View.VISIBLE);
        }
        else {
            exitView.setVisibility(View.GONE);
            chatView.setVisibility(View.GONE);
            noDisturbingLayout.setVisibility(View.GONE);
            joinView.setVisibility(View.VISIBLE);
            userCountLayout.setVisibility(View.GONE);

        }

        // Applies the ViewUtil.BG_RES2 item style to the two groups of rows.
        ViewUtil.setItemStyle(new View[]{groupEditLayout, userCountLayout, changeOwnerLaout}, ViewUtil.BG_RES2);
        ViewUtil.setItemStyle(new View[]{publicLayout, noDisturbingLayout}, ViewUtil.BG_RES2);

        // The member count is read off the UI thread and only written when above zero, so a count
        // of zero or a failure leaves the earlier text in place.
        new Thread(){
            @Override
            public void run() {
                try {
                    final long userCount = groupModel.getMemberCount();
                    if(userCount > 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userCountView.setText(userCount + "人");
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Groups with an empty eCode are joined by adding the user to the group directly; groups with
     * an eCode go through the published-group join request.
     */
    protected void joinGroup(){
        if(TextUtils.isEmpty(groupModel.getECode())){
            joinInternalCompanyGroup();
        }else{
            joinExtarnalCompanyGroup();
        }
    }

    /**
     * Adds the logged-in user through ContactBusiness.updateGroup and then re-syncs all groups; a
     * failed sync is thrown as a CustomException. On success, group and relation change
     * notifications are sent and the id is taken off the saved invalid-group list, which
     * removeGroup and exitGroup add it to. The dialog's result is posted to the UI thread.
     */
    protected void joinInternalCompanyGroup(){
        try {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(){
                // Written only by the worker thread before it posts the UI runnable, which reads
                // it to choose between the success and error dialog.
                Exception ex;
                @Override
                public void run() {
                    try {
                        String userId = loginInfo.getUserModel().getUserId();
                        List<String> addUsers = new ArrayList<String>();
                        addUsers.add(userId);
                        ContactBusiness.updateGroup(groupModel, addUsers, null);
                        if(!ModuleApiManager.getContactApi().syncGroupData())
                            throw new CustomException("同步群组失败！");
                        Model.notifyDChange(DGroupModel.class);
                        Model.notifyDChange(DGroupUserRelationModel.class);
                        SharedPrefManager.getInstance(CMBaseApplication.Instance).removeInvalidGroupId(groupModel.getGroupId());

                    } catch (Exception e) {
                        e.printStackTrace();
                        ex = e;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ex == null) {
                                progressDialog.success("提交成功！", null);
                            }
                            else{
                                progressDialog.error(CustomException.formatMessage(ex, "提交失败！"), null);
                            }
                        }
                    });
                }
            }.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts eCode and groupId to joinPublishedGroup. A result whose isS() is false is thrown with
     * its getM() text. Users and then groups are re-synced, and either sync failing stops the
     * sequence before the change notification. The error dialog shows the raw exception message,
     * without the fallback text the internal join uses.
     */
    protected void joinExtarnalCompanyGroup(){
        try {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread() {
                Exception ex;

                @Override
                public void run() {
                    try {
                        String url = "odata/joinPublishedGroup?$format=json";
                        JSONObject param = new JSONObject();
                        param.put("eCode",groupModel.getECode());
                        param.put("groupId",groupModel.getGroupId());
                        JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
                        DataResult<JSONObject> dr = new DataResult<JSONObject>();
                        dr.init(jsonResult.getString("joinPublishedGroup"));
                        if(!dr.isS()) throw new Exception(dr.getM());
                        if(!ModuleApiManager.getContactApi().syncUserData())
                            throw new Exception("同步用户数据失败！");
                        if(!ModuleApiManager.getContactApi().syncGroupData())
                            throw new Exception("同步群组数据失败！");
                        // Notifies the URI for all groups, not just this one, since the sync may
                        // have changed any group row.
                        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createDUri(DGroupModel.class, null), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ex = e;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ex == null) {
                                progressDialog.success("提交成功！", null);
                            } else {
                                progressDialog.error(ex.getMessage(), null);
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The current user is left out of the selector. Choosing someone who is not a member while the
     * group is at its limit only shows a toast; for example, with 200 members and a maximum of
     * 200, a non-member cannot be picked. Otherwise a confirmation dialog on the selector activity
     * leads to changeGroupOwner. The listener returns true in both branches.
     */
    protected void changeOwner(){
        ArrayList<String> userIgnoreList = new ArrayList<String>();
        userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        ModuleApiManager
                .getContactApi()
                .startContact2SingleSelectorActivity(getActivity(), 1, "群组转让", 1, new IContactApi.OnSingleSelectedListener() {
                            @Override
                            public boolean onSelected(final Activity selectorActivity, final String id, final String name, Object model) {
                                if(!groupModel.hasUser(id) && groupModel.getMemberCount() >= groupModel.getMaxMemberCount()){
                                    Toast.makeText(getActivity(), "群组人数已超出限制，请确认后重试！", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    CommonDialog dlg = new CommonDialog(selectorActivity);
                                    dlg.showCommonDialog("转让群组", String.format("确定后%s将成为群主，您会失去群主身份", name), new Method.Action1<String>() {
                                        @Override
                                        public void invoke(String p) {
                                            changeGroupOwner(selectorActivity, id);
                                        }
                                    });
                                }
                                return true;
                            }
                        },
                        userIgnoreList,
                        null,
                        null,
                        null);
    }

    /**
     * The dialog is attached to the selector activity that is still on screen. After the server
     * accepts the transfer, only this group is re-synced, and a successful dialog closes the
     * selector. A result whose isS() is false is raised as a CustomException, so its getM() text
     * reaches the error dialog.
     */
    protected void changeGroupOwner(final Activity selectorActivity, final String id){
        final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
        progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(){
            protected Exception ex;
            @Override
            public void run() {
                try {
                    DataResult<String> result = new DataResult<String>();
                    String url = String.format("odata/transferGroupOwner?$format=json");
                    JSONObject postData = new JSONObject();
                    postData.put("groupId", groupModel.getGroupId());
                    postData.put("newOwnerId", id);
                    JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, postData, null);
                    result.init(jsonResult.getString("transferGroupOwner"));

                    if(!result.isS())throw new CustomException(result.getM());
                    ModuleApiManager.getContactApi().syncGroupData(groupModel.getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                    ex = e;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("转让成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    selectorActivity.finish();
                                }
                            });
                        }
                        else {
                            progressDialog.error(CustomException.formatMessage(ex, "转让不成功！"), null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks for confirmation before removeGroup runs.
     */
    protected void tryRemoveGroup(){
        CommonDialog dlg = new CommonDialog(getActivity());
        dlg.showCommonDialog("解散群组", "解散后您将无法发送和接收此群聊消息", new Method.Action1<String>() {
            @Override
            public void invoke(String p) {
                removeGroup();
            }
        });
    }

    /**
     * Sends a DELETE request with the group id in the query string. On success the local row is
     * deleted, the id is saved as invalid and a change broadcast is sent, and then the screen
     * finishes once the success dialog completes.
     */
    protected void removeGroup(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = String.format("odata/deleteGroup?$format=json&groupId=%s", groupModel.getGroupId());
        new HttpRequestClient.HttpRequestClientAsyncTask(url, HttpRequest.HttpType.DELETE, null) {
            @Override
            public void handleSuccess(JSONObject result) {
                super.handleSuccess(result);
                // Reads the id from the model instead of the groupId field, so this also works
                // when it is reached through the 404 path with a null result.
                String groupId = groupModel.getGroupId();
                DGroupModel.delete(groupId);
                SharedPrefManager.getInstance(getActivity().getApplicationContext()).saveInvalidGroupId(groupId);
                DGroupModel.sendGroupChangedBroadcast(groupId);
                progressDialog.success(getResources().getString(R.string.contact_option_success), new Method.Action() {
                    @Override
                    public void invoke() {
                        progressDialog.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void handleFail(Exception ex) {
                // A 404 means the group no longer exists on the server
                if(ex instanceof HttpRequestClient.HttpRequestClientException){
                    HttpRequestClient.HttpRequestClientException requestClientException = (HttpRequestClient.HttpRequestClientException)ex;
                    if(requestClientException.httpCode == 404){
                        handleSuccess(null);
                        return;
                    }
                }
                // Any other failure is passed to the base handler first, and then its message is
                // shown in the error dialog.
                super.handleFail(ex);
                progressDialog.error(ex.getMessage(), null);
            }
        }.execute();
    }

    /**
     * Asks for confirmation before exitGroup runs.
     */
    protected void tryExitGroup(){
        CommonDialog dlg = new CommonDialog(getActivity());
        dlg.showCommonDialog("退出群组", "退出后您将不再接收此群聊消息", new Method.Action1<String>() {
            @Override
            public void invoke(String p) {
                exitGroup();
            }
        });
    }

    /**
     * Removes the logged-in user through ContactBusiness.updateGroup. Only after that returns does
     * it delete the local group, save the id as invalid and notify the all-groups URI. A 404 from
     * the server is treated as success, as in removeGroup, while any other exception shows its
     * message in the error dialog.
     */
    protected void exitGroup(){
        try {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread() {
                @Override
                public void run() {
                    try {
                        String userId = loginInfo.getUserModel().getUserId();
                        List<String> removeUsers = new ArrayList<String>();
                        removeUsers.add(userId);
                        ContactBusiness.updateGroup(groupModel, null, removeUsers);
                        DGroupModel.delete(groupModel.getGroupId());
                        SharedPrefManager.getInstance(getActivity().getApplicationContext()).saveInvalidGroupId(groupModel.getGroupId());
                        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createDUri(DGroupModel.class, null), null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleSuccess();
                            }
                        });

                    } catch (final Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(e instanceof HttpRequestClient.HttpRequestClientException){
                                    HttpRequestClient.HttpRequestClientException requestClientException = (HttpRequestClient.HttpRequestClientException)e;
                                    if(requestClientException.httpCode == 404){
                                        handleSuccess();
                                        return;
                                    }
                                }
                                progressDialog.error(e.getMessage(), null);
                            }
                        });
                    }
                }

                // Shared by the normal path and the 404 path; the screen finishes when the success
                // dialog completes.
                protected void handleSuccess() {
                    progressDialog.success("提交成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            finish();
                        }
                    });
                }
            }.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used only by dataChangedObserver; the broadcast receiver below does its own checks and does
     * not look at the transaction state.
     */
    protected Method.Action onDataChangedHandler = new Method.Action() {
        @Override
        public void invoke() {
            // Skipped until a view exists and while an ActiveAndroid transaction is open, since
            // rows may then be only partly written. The group is reloaded from the database by its
            // id, whichever extra opened the screen.
            if(ContactGroupCardFragment.this.rootView == null || ActiveAndroid.inTransaction()) return;
            updateData();
            setViews();
        }
    };

    /**
     * The Handler is made when the fragment is constructed and binds to that thread's looper, so
     * onChange runs there and can touch the views when that thread is the main thread.
     */
    protected android.database.ContentObserver dataChangedObserver = new ContentObserver(new android.os.Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            onDataChangedHandler.invoke();
        }
    };

    /**
     * Reacts only to broadcasts carrying this group's id. A non-null userCountView stands for the
     * views having been looked up, so setViews is not run on an unbuilt screen.
     */
    protected BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String groupId = intent.getStringExtra("groupId");
            if(groupModel == null || TextUtils.isEmpty(groupId) || !groupId.equals(groupModel.getGroupId())){
                return;
            }
            if(userCountView != null) {
                updateData();
                setViews();
            }
        }
    };
}
