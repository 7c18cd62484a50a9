/*
 * Runs the message-center tab: a recycler list with a search row, a most-used-services row and one
 * row per chat conversation, under a header with a two-tab indicator whose second tab hosts a
 * schedule fragment, a drop-down service grid with drag-to-trash removal, and a more-operations
 * menu. onViewCreated resets the per-user conversation and hint state, resends pending messages,
 * registers receivers and an observer, and installs the adapter. After that, onFragmentResume and
 * most broadcasts call loadData, which reads the ordered conversations on a worker thread and
 * rebuilds dataList on the UI thread. The adapter picks each row's view type by reference identity
 * against searchView and mMostUsedServiceView, which loadData always puts first.
 * isServiceLayoutShow and the checked state of startServiceView flip together in
 * switchServiceLayout, and myHandler shows or hides the network banner after the delays chosen by
 * the network helpers.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.SettingPwdDialogActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.ChatMsgHintBusinessCenterAccountManager;
import com.quaviro.sled.dao.ChatMsgHintManager;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BezierBadgeView;
import com.quaviro.sled.view.ChatConversationViewHolder;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.DcStartServiceGridView;
import com.quaviro.sled.view.DragGridView;
import com.quaviro.sled.view.ExtendHeadbarToolsLayout;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.MoreOperationDropDownView;
import com.quaviro.sled.view.MostUsedServiceLayout;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * onViewCreated reads headBarTitleView, tabsView and startServiceView, so those must already be
 * assigned by initViews and by initExtendHead, which onViewCreated calls before it touches
 * startServiceView.
 */
public class MessageCenterFragment extends TabItemFragment {
    /**
     * Codes for the what field handled by myHandler. MESSAGE_UPDATE_CODE hides the tip and
     * reloads, the two UPDATE codes toggle the tip view, and the two NETWORK codes toggle the
     * network banner.
     */
    private static final int MESSAGE_UPDATE_CODE = 0;
    private static final int UPDATE_NO_CODE = 1000;
    private static final int UPDATE_YES_CODE = 1001;
    private static final int NETWORK_FAIL_CODE = 10;
    private static final int NETWORK_SUCCESS_CODE = 11;
    /**
     * Raw action string for system connectivity broadcasts. initReceiver registers it and
     * MsgMainBroadcastReceiver checks it first.
     */
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static String currTalkWithId = null;

    /**
     * Backing rows for the adapter. Position 0 holds searchView, position 1 holds
     * mMostUsedServiceView, and the DChatConversationModel rows follow in the manager's order.
     * Only loadData's posted runnable changes it; the adapter and the divider decoration read it.
     */
    protected List<Object> dataList = new ArrayList<Object>();

    private RecyclerView messageRecyclerView;
    private TextView tipTv;

    private RecyclerView.Adapter adapter;

    private View netWorkLlyt;
    private String userId;
    private boolean isSearch = false;

    protected LinearLayoutManager layoutManager;
    private SharedPrefManager spm;
    protected View headBarLayout;
    protected TextView headBarTitleView;
    protected CheckedImageView startServiceView;
    protected View headBarWrapper;
    protected View listLayout;
    protected View trashHeadView;
    protected View trashView;

    //扩展head
    protected ExtendHeadbarToolsLayout extendHeadbarToolsLayout;

    protected IndicatorView tabsView;
    protected McTabAdapter tabsAdapter;
    protected DcStartServiceGridView serviceGridView;
    private MaskView serviceMaskView;
    protected BaseFragment mHeadSegment2Fragment;
    protected FrameLayout mHeadSegment2RootLayout;


    /**
     * Set when the MORE tile of the service grid is tapped in DROP_DOWN mode, so the next
     * onFragmentResume leaves the grid open once and then clears the flag.
     */
    protected boolean keepServiceGrid;

    protected ACache acache;

    /**
     * Created only on SDK 11 or later. On older versions it stays null and is passed as null into
     * every ChatConversationViewHolder.
     */
    protected BezierBadgeView bezierBadgeView;
    protected MoreOperationDropDownView mMoreOptionLayout;
    protected MostUsedServiceLayout mMostUsedServiceView;

    private SearchBarView searchView;

    protected ViewGroup maskLayout;

    private ImageView mMoreOperationBtn;

    /**
     * Built without an explicit Looper, so it binds to the looper of the thread that constructs
     * the fragment. The delayed NETWORK_FAIL_CODE messages from showNetworkUnabledLayout are
     * delivered here and can be cancelled by removeMessages.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_CODE:
                    tipTv.setVisibility(View.GONE);
                    loadData();
                    break;
                case NETWORK_FAIL_CODE:
                    netWorkLlyt.setVisibility(View.VISIBLE);
                    break;
                case NETWORK_SUCCESS_CODE:
                    netWorkLlyt.setVisibility(View.GONE);
                    break;
                case UPDATE_YES_CODE:
                    tipTv.setVisibility(View.GONE);
                    break;
                case UPDATE_NO_CODE:
                    // Shows a fixed no-data text in the tip view and makes it visible.
                    tipTv.setText("无数据");
                    tipTv.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private MsgMainBroadcastReceiver msgMainReceiver;

    @Override
    protected View onCreateView2(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Cached for showTipDialog, which asks it whether the password prompt has already appeared
        // for this user.
        spm = SharedPrefManager.getInstance(getActivity());
        // Inflated with a null parent, so the layout params of the XML root are not resolved
        // against the container.
        return inflater.inflate(R.layout.activity_message_center_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the in-memory conversation state and reloads the hint managers for the logged-in
        // user before any receiver is registered or loadData can run.
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        ChatConversationManager.getInstance().reset();
        ChatMsgHintManager.reset(getActivity(), loginInfo.getUserId());
        ChatMsgHintBusinessCenterAccountManager.reset(getActivity(), loginInfo.getUserId());
        // Kept for the per-user preference keys used by initDatabase and showTipDialog.
        userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        // Registers one receiver for connectivity, push-connection, message, group and read
        // broadcasts; see MsgMainBroadcastReceiver for how each is handled.
        initReceiver();

        // Called before the resend query, so the query below sees the message statuses as this
        // call leaves them.
        MessageOperateApi.setInitDataStatusSendFailed();

        // 重发未发送成功的消息
        List<MessageModel> resendList = new Select().from(MessageModel.class).where("msg_type=? and send_status<>?",
                Integer.valueOf(97), Integer.valueOf(3))
                .execute();
        // Runs on the calling thread; each matching message is handed to APNSManager.sendMessage
        // in query order.
        for (MessageModel msg : resendList) {
            APNSManager.getInstance(getActivity()).sendMessage(msg);
        }

        // Observes the ServiceModel content URI with descendants included, so changes under that
        // table's URI trigger serviceDataChangedObserver.
        Uri uri = ContentProvider.createUri(ServiceModel.class, null);
        registerContentObserver(uri, true, serviceDataChangedObserver);

        // Listens for tab clicks so a repeated tap on this tab can act on the list or return from
        // the schedule tab.
        registerReceiver(tabClickReceiver, new IntentFilter(TabActivity.CLICK_ACTION));

        acache = ACache.get(CMBaseApplication.Instance);
        // The intent's isShowService wins when present. Otherwise it defaults to 1 when the
        // HAS_SERVICE build flag is set and to 0 when it is not.
        int isShowService = getIntent().getIntExtra("isShowService",
                ATCompileUtil.ATMessageCenter.HAS_SERVICE ? 1 : 0);
        // Resets the header to title shown and tabs hidden, reversing the defaults set in
        // initViews; the mode checks below may flip this back.
        headBarTitleView.setVisibility(View.VISIBLE);
        tabsView.setVisibility(View.INVISIBLE);

        initExtendHead();

        //启动服务按钮
        startServiceView.setVisibility(View.GONE);
        if (isShowService == 1) {
            if (ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE
                    == ATCompileUtil.OpenServiceMenuMode.DROP_DOWN) {
                startServiceView.setVisibility(View.VISIBLE);
            } else if (ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE
                    == ATCompileUtil.OpenServiceMenuMode.TAB) {
                headBarTitleView.setVisibility(View.INVISIBLE);
                tabsView.setVisibility(View.VISIBLE);
            }
        }

        // Installed last, after the views and header items exist, because the adapter wraps
        // searchView and mMostUsedServiceView directly.
        setAdapter();
    }

    @Override
    public void initWithThemes() {
        super.initWithThemes();
    }

    @Override
    public void onFragmentPause() {
        // Closes the more-operations menu without animation so it is not found open when the
        // fragment comes back.
        if (mMoreOptionLayout != null && mMoreOptionLayout.isShowing()) {
            mMoreOptionLayout.hideWithoutAnim();
        }
        super.onFragmentPause();
        // Hint data is saved only while a user is logged in, and is keyed by that user's id.
        IAuthApi authApi = ModuleApiManager.getAuthApi();
        if (authApi.isLogin()) {
            ChatMsgHintBusinessCenterAccountManager.save(getActivity(), authApi.getLoginInfo().getUserId());
        }
        // Drops focus from the search box so the keyboard does not stay attached to it after
        // leaving the tab.
        searchView.getTextboxView().clearFocus();
    }

    @Override
    public void onDestroy() {
        // Releases the most-used-services view before the base class tears down.
        if (mMostUsedServiceView != null) {
            mMostUsedServiceView.dispose();
        }
        super.onDestroy();
    }

    /**
     * Reads the ordered conversation list and the unread counts on a new thread, then posts to the
     * UI thread to rebuild dataList and notify the adapter. Every call starts its own thread, so
     * overlapping calls can post in any order, and the last post decides what is shown.
     */
    protected void loadData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<DChatConversationModel> tmpData = ChatConversationManager.getInstance().getListByOrder();
                // Only index 1 of the returned array is used; it becomes the unread count on the
                // tab badge.
                final int unread = ChatConversationManager.getInstance().getUnreadInfo()[1];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and refills in one UI-thread pass, with searchView and
                        // mMostUsedServiceView first so getItemViewType maps positions 0 and 1 to
                        // types 1 and 2. The divider decoration also relies on this, since it
                        // never draws a line at position 0.
                        dataList.clear();
                        dataList.add(searchView);
                        dataList.add(mMostUsedServiceView);
                        dataList.addAll(tmpData);
                        adapter.notifyDataSetChanged();
                        // 消息标签上的未读数，拖走即全部已读（onMenuNotifyClear）
                        TabActivity.setMenuNotifyStatic(MessageCenterFragment.class, unread > 0 ? String.valueOf(unread) : "");
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean canDragInTab() {
        // Badge dragging is allowed unless the indicator is on index 1, the schedule tab. A null
        // tabsView counts as allowed.
        return tabsView == null || tabsView.getIndex() != 1;
    }

    @Override
    public boolean canClearMenuNotify() {
        return true;
    }

    @Override
    public void onMenuNotifyClear() {
        // Marks messages read off the UI thread, then calls loadData, which starts another thread
        // of its own and posts the refresh.
        new Thread() {
            @Override
            public void run() {
                ModuleApiManager.getMsgCenterApi().setMessageReaded();
                loadData();
            }
        }.start();
    }

    /**
     * Inserts one local welcome message when three conditions hold: the build enables a default
     * notice, the message table is empty, and the makeSystemMessage preferences have no done-flag
     * for this user. The flag key is "maked" followed by userId, so each account gets the message
     * at most once while that flag is kept.
     */
    private void initDatabase() {
        SharedPreferences sp = getActivity().getSharedPreferences("makeSystemMessage", Context.MODE_PRIVATE);
        if (ATCompileUtil.ATMessageCenter.HAS_DEFAULT_NOTICE
                && MessageOperateApi.getAllMessageCount() == 0
                && !sp.getBoolean("maked" + userId, false)) {
            try {
                // Fallback sender id and name, used when no system account model is found; a found
                // model overrides both.
                String systemAccountId = "43b80351-2c0a-4e84-a3d0-43eb7d35bc00";
                String name = "系统通知";
                DAccountModel accountModel = DAccountModel.getSystemAccountModel();
                if (accountModel != null) {
                    systemAccountId = accountModel.getAccountId();
                    name = accountModel.getName();
                }

                MessageModel msg = new MessageModel();
                // Uses the same fixed id every time this runs.
                msg.setMsgId("MSG_CTR_LOCAL_SYS_MSG");
                msg.setFromId(systemAccountId);
                msg.setFromName(name);
                msg.setFromType(BaseMessageModel.TALK_WITH_TYPE_ACCOUNT);
                msg.setToType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                msg.setTalkWithId(systemAccountId);
                msg.setTalkWithName(name);
                msg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_ACCOUNT);
                // Stored as received, unread and successfully sent, with both the send time and
                // the created time set to now.
                msg.setIsReceived(BaseMessageModel.TRUE);
                msg.setKeyword(getText(R.string._msgctr_system_tip_text).toString());
                msg.setIsRead(BaseMessageModel.FALSE);
                msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
                msg.setSendTime(System.currentTimeMillis());
                msg.setCreatedTime(System.currentTimeMillis());
                msg.setContent(MessageOperateApi.generateWelcomeMsgContent());
                msg.setMsgType(BaseMessageModel.MSG_TYPE_COMPLEX);

                // The flag is written with a synchronous commit only after save returns. If
                // anything in the try throws, the catch logs it and the flag stays unset, so a
                // later call tries again.
                msg.save();

                sp.edit().putBoolean("maked" + userId, true).commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initReceiver() {
        // Registers one receiver for all seven actions; MsgMainBroadcastReceiver branches on the
        // action string.
        msgMainReceiver = new MsgMainBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);
        filter.addAction(CommonStatic.ACTION_APNS_CONNECT_CHANGED);
        filter.addAction(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        filter.addAction(DGroupModel.GROUP_SINGLE_CHANGED);
        filter.addAction(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
        filter.addAction(CommonStatic.ACTION_REFRESH_ONE_MSG);
        filter.addAction(CommonStatic.ACTION_MESSAGE_READED);
        registerReceiver(msgMainReceiver, filter);
    }

    @Override
    protected void initViews() {
        super.initViews();

        headBarLayout = findViewById(R.id.head_bar_layout);
        headBarTitleView = (TextView) findViewById(R.id.head_bar_title_view);
        tabsView = (IndicatorView) findViewById(R.id.tabs_view);
        messageRecyclerView = (RecyclerView) findViewById(R.id.message_recycler_view);
        netWorkLlyt = findViewById(R.id.network);
        headBarWrapper = findViewById(R.id.head_bar_wrapper);
        trashView = findViewById(R.id.trash_view);
        trashHeadView = findViewById(R.id.trash_head_view);
        listLayout = findViewById(R.id.list_layout);
        extendHeadbarToolsLayout = (ExtendHeadbarToolsLayout) findViewById(R.id.headbar_tools_layout);
        maskLayout = (ViewGroup) findViewById(R.id.mask_layout);

        serviceGridView = (DcStartServiceGridView) findViewById(R.id.service_grid_view);
        tipTv = (TextView) findViewById(R.id.result_tv);

        mMoreOptionLayout = (MoreOperationDropDownView) findViewById(R.id.more_option_layout);
        // Uses the lazily created service mask, so the menu and the drop-down service grid share
        // one MaskView inside maskLayout.
        mMoreOptionLayout.setMaskView(getServiceMaskView());
        mMoreOptionLayout.loadFromExtend("//Config/MessageCenterMoreOperation");
        mMoreOptionLayout.setMaskParentView(maskLayout);
        // The mask's show and hide drive the more-operations button: showing rotates it from 0 to
        // 45 degrees, and hiding rotates it back.
        mMoreOptionLayout.getMaskView().setOnMaskListener(new MaskView.MaskListener() {
            @Override
            public void onShow() {
                startMoreOperationBtnAmin(false);
            }

            @Override
            public void onHide() {
                startMoreOperationBtnAmin(true);
            }
        });

        // The badge view is layered over the whole root, at full size, only on SDK 11 and above.
        if (CMBaseApplication.getSdkVersion() >= 11) {
            bezierBadgeView = new BezierBadgeView(getActivity());
            ((ViewGroup) rootView).addView(bezierBadgeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        searchView = new SearchBarView(getActivity());
        searchView.setHint("搜索");
        searchView.addTextChangedListener(
                new TextWatcher() {
                    // Last text seen, starting empty. afterTextChanged reloads only when the text
                    // differs, so onFragmentResume clearing a box that is already empty triggers
                    // no reload here.
                    String lastWhereValue = "";

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String newWhereValue = s.toString();
                        if (!newWhereValue.equals(lastWhereValue)) {
                            lastWhereValue = newWhereValue;
                            loadData();
                        }
                    }
                });
        // Tapping the box requests focus and opens the soft keyboard explicitly.
        searchView.getTextboxView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.getTextboxView().requestFocus();
                InputMethodManager.showSoftInput(v);
            }
        });

        UnitySearchFragment.initStart(getContext(), searchView);

        mMostUsedServiceView = new MostUsedServiceLayout(getActivity());
        mMostUsedServiceView.setAlwaysHide(false);
        // The network banner starts hidden until myHandler receives NETWORK_FAIL_CODE.
        netWorkLlyt.setVisibility(View.GONE);

        // Defaults to tabs shown and title hidden; onViewCreated then adjusts both from
        // isShowService and the menu mode.
        headBarTitleView.setVisibility(View.INVISIBLE);
        tabsView.setVisibility(View.VISIBLE);

        // The schedule fragment is installed before the tabs, so the index listener added later
        // can find mHeadSegment2Fragment set.
        initSecondHeadSegmentView();
        initTabs();

        // Kept in a field so subclasses can reach the same layout manager.
        messageRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));

    }

    /**
     * onIndexChange(0) reads tabTextViews.get(0), so it relies on the indicator having requested
     * the view for position 0 during setAdapter.
     */
    protected void initTabs() {
        tabsView.setAdapter(tabsAdapter = new McTabAdapter());
        tabsAdapter.onIndexChange(0);
    }

    /**
     * Places the schedule module's fragment into head_segment_view_2_root. commitAllowingStateLoss
     * lets the replace go through even after the host has saved its state, in which case that
     * change may not survive a restore.
     */
    private void initSecondHeadSegmentView() {
        mHeadSegment2RootLayout = (FrameLayout) findViewById(R.id.head_segment_view_2_root);
        // Shown here; the tab listener hides it again when index 0 is selected.
        mHeadSegment2RootLayout.setVisibility(View.VISIBLE);
        mHeadSegment2Fragment = ModuleApiManager.getScheduleApi().getScheduleFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.head_segment_view_2_root, mHeadSegment2Fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds an adapter with three row kinds chosen by what each dataList entry is, and a divider
     * decoration that draws only between two consecutive conversation rows.
     */
    protected void setAdapter() {

        adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 1:
                        // Types 1 and 2 wrap the existing shared views instead of inflating new
                        // ones and need no binding.
                        viewHolder = new RecyclerView.ViewHolder(searchView) {
                        };
                        break;
                    case 2:
                        viewHolder = new RecyclerView.ViewHolder(mMostUsedServiceView) {
                        };
                        break;
                    case 3:
                        // Type 3 holders get the shared badge view and the recycler; their model
                        // is set later in onBindViewHolder.
                        ChatConversationViewHolder chatConversationViewHolder = new ChatConversationViewHolder(getActivity(), bezierBadgeView, messageRecyclerView);
                        viewHolder = chatConversationViewHolder;
                        // Reads the holder's model at long-click time, so it acts on whichever
                        // conversation was most recently bound to this recycled holder.
                        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                InputMethodManager.hideSoftInputFromWindow();
                                DChatConversationModel chatConversationModel = chatConversationViewHolder.getModel();
                                DMessageModel msgModel = chatConversationModel.getMessageModel();
                                String[] items;
                                // A non-null top time means the conversation is pinned, so the
                                // second option becomes unpin; otherwise it is pin.
                                if (chatConversationModel.getTopTime() != null) {
                                    items = new String[]{"删除消息", "取消置顶"};
                                } else {
                                    items = new String[]{"删除消息", "置顶消息"};
                                }
                                CommonPopupWindow popupWindow = new CommonPopupWindow(getActivity());
                                final String[] ss = items;
                                popupWindow.showPopupWindow(v, msgModel.getTalkWithName(), items, new CommonPopupWindow.PopupWindowItemClickListener() {
                                    @Override
                                    public void itemClick(int index) {

                                        // Options are matched by label rather than index because
                                        // both arrays share index 0 but differ at index 1.
                                        if (ss[index].contains("删除消息")) {
                                            // Deletion goes through the manager. The local
                                            // ACTION_MESSAGE_CENTER_UPDATE broadcast carries an
                                            // action this fragment's receiver reloads on.
                                            ChatConversationManager.getInstance().deleteMessage(
                                                    chatConversationModel.getTalkWithId());
                                            CMBaseApplication.Instance.sendLocalBroadcast(
                                                    new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));

                                        } else if (ss[index].contains("取消置顶")) {
                                            // Clearing the top time unpins. The save comes before
                                            // loadData so the reread sees the change.
                                            chatConversationModel.setTopTime(null);
                                            chatConversationModel.save();
                                            loadData();

                                        } else if (ss[index].contains("置顶消息")) {
                                            // Pins by storing the current time, then saves and
                                            // reloads in the same order as unpinning.
                                            chatConversationModel.setTopTime(new Date());
                                            chatConversationModel.save();
                                            loadData();

                                        }
                                    }
                                });
                                // Returning true consumes the long press, so no ordinary click
                                // follows it.
                                return true;
                            }
                        });
                        break;
                }
                // Views built in code arrive without layout params. RecyclerView needs its own
                // LayoutParams type, so full width and wrap-content height are set only when none
                // exist.
                if (viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only conversation rows need binding; the search and services rows are fixed
                // views.
                switch (holder.getItemViewType()) {
                    case 3:
                        DChatConversationModel chatConversationModel = (DChatConversationModel) dataList.get(position);
                        ChatConversationViewHolder chatConversationViewHolder = (ChatConversationViewHolder) holder;
                        chatConversationViewHolder.setModel(chatConversationModel);
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);

                // Uses reference equality, so only the exact searchView and mMostUsedServiceView
                // instances map to 1 and 2. For example, dataList [searchView, services, c1, c2]
                // yields types 1, 2, 3, 3.
                return
                        obj == searchView ? 1
                                : obj == mMostUsedServiceView ? 2
                                : obj instanceof DChatConversationModel ? 3
                                : -1;
            }
        };
        messageRecyclerView.setAdapter(adapter);
        // Overrides drawLine so a divider is drawn for a conversation row only when the row before
        // it is also a conversation.
        messageRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 8) {
            @Override
            protected void drawLine(Canvas c, int left, int top, int right,
                                    int bottom, Paint paint, int position) {
                Object obj = dataList.get(position);
                if (obj instanceof DChatConversationModel) {
                    // position - 1 stays in range because a conversation row never sits at
                    // position 0. Position 2 follows mMostUsedServiceView and gets no line;
                    // position 3 follows a conversation and does.
                    Object preObj = dataList.get(position - 1);
                    if (preObj instanceof DChatConversationModel) {
                        super.drawLine(c, left, top, right, bottom, paint, position);
                    }
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        tabsView.setOnIndexChangedListener(new IndicatorView.OnIndexChangedListener() {
            @Override
            public void onChanged(IndicatorView view, int index) {
                // Index 0 shows the message list and hides both the service grid and the schedule
                // root.
                if (index == 0) {
                    listLayout.setVisibility(View.VISIBLE);
                    serviceGridView.setVisibility(View.INVISIBLE);
                    if (mHeadSegment2RootLayout != null) {
                        mHeadSegment2RootLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // For the second tab, the header wrapper and the more-operations menu are
                    // raised above the content before the list is hidden.
                    headBarWrapper.bringToFront();
                    mMoreOptionLayout.bringToFront();
                    listLayout.setVisibility(View.INVISIBLE);

                    // Without the schedule fragment or its root, the service grid fills the second
                    // tab. Otherwise the schedule root is shown and the fragment is told its
                    // switch status changed.
                    if (mHeadSegment2Fragment == null || mHeadSegment2RootLayout == null) {
                        serviceGridView.setVisibility(View.VISIBLE);
                    } else {
                        mHeadSegment2RootLayout.setVisibility(View.VISIBLE);
                        if (mHeadSegment2Fragment != null) {
                            mHeadSegment2Fragment.switchStatusChange(true);
                        }
                    }
                    // Rebinds only when the grid's top padding differs from the header height or
                    // its data changed. With a 120 px header and padding 0, the first show sets
                    // padding 120 and rebinds; later shows with padding 120 and no change skip
                    // bindList.
                    int titleHeight = headBarLayout.getHeight();
                    if (serviceGridView.getTopPadding() != titleHeight || serviceGridView.hasChanged()) {
                        serviceGridView.setTopPadding(titleHeight);
                        serviceGridView.bindList();
                    }
                }

            }
        });
        // Starts on the message tab.
        tabsView.setIndex(0);

        netWorkLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the service registered for ACTION_APNS_RECONNECT_SERVICE; setPackage
                // limits the intent to this app's package.
                Intent intent = new Intent(CommonStatic.ACTION_APNS_RECONNECT_SERVICE);
                intent.setPackage(BaseApplication.Instance.getPackageName());
                getActivity().startService(intent);
            }
        });

        // The listener is an inner class of serviceGridView, so it is created with
        // serviceGridView.new. Its three fields track whether the trash bar is shown, whether the
        // dragged item is over it, and the trash bar's screen rectangle.
        serviceGridView.setOnDcStartServiceGridViewListener(serviceGridView.new DcStartServiceGridViewListener() {
            boolean isTrashShowing;
            boolean isTrashFocusing;
            RectF trashRect;

            @Override
            protected void click(DragGridView.ItemMeta clickMeta) {
                super.click(clickMeta);
                if (ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE
                        == ATCompileUtil.OpenServiceMenuMode.DROP_DOWN) {
                    // In DROP_DOWN mode, tapping MORE sets keepServiceGrid so the next resume
                    // keeps the grid open; tapping any other tile closes the grid.
                    if (clickMeta.data.equals(DcStartServiceGridView.MORE_OBJECT)) {
                        keepServiceGrid = true;
                    } else {
                        switchServiceLayout();
                    }
                }
            }

            @Override
            protected void dragBegin(DragGridView.ItemMeta selectedMeta) {
                super.dragBegin(selectedMeta);
                // Clears any leftover lid rotation before the trash bar slides in.
                trashHeadView.clearAnimation();
                showTrashView();
            }

            protected void drag(DragGridView.ItemMeta selectedMeta, MotionEvent event) {
                super.drag(selectedMeta, event);
                // Computed lazily on the first drag from trashView's on-screen position and size,
                // then cached for every later drag through this listener.
                if (trashRect == null) {
                    int[] location = new int[2];
                    trashView.getLocationOnScreen(location);
                    trashRect = new RectF(location[0], location[1],
                            location[0] + trashView.getWidth(), location[1] + trashView.getHeight());
                }
                // Raw coordinates are in screen space, matching the getLocationOnScreen values
                // used for trashRect.
                float x = event.getRawX();
                float y = event.getRawY();
                focusTrash(trashRect.contains(x, y));
            }

            @Override
            protected boolean dragEnd(DragGridView.ItemMeta selectedMeta) {
                boolean ret = false;
                super.dragEnd(selectedMeta);
                // Snapshots the items into an array on the UI thread so the background save
                // iterates a fixed set.
                List<DragGridView.ItemMeta> metaList = getMetaList();
                final DragGridView.ItemMeta[] metaArray = new DragGridView.ItemMeta[metaList.size()];
                metaList.toArray(metaArray);

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // Waits 500 ms, then saves each ServiceModel's final index as its
                            // local order; items that are not ServiceModel are skipped by the
                            // instanceof check.
                            Thread.sleep(500);
                            for (DragGridView.ItemMeta meta : metaArray) {
                                if (meta.data instanceof ServiceModel) {
                                    ServiceModel serviceModel = (ServiceModel) meta.data;
                                    serviceModel.setLocalOrder(meta.index);
                                    serviceModel.save();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                // The trash bar is hidden after every drop; removal follows only when the item was
                // released over it.
                hideTrashView();
                if (true == isTrashFocusing) {
                    final ServiceModel serviceModel = (ServiceModel) selectedMeta.data;
                    // Recommended services, where recommend is 1, are refused with a toast and ret
                    // stays false.
                    if (serviceModel.getRecommend() == 1) {
                        Toast.makeText(getActivity(), "推荐收藏的服务不能移除", Toast.LENGTH_SHORT).show();
                    } else {
                        // The rebind is posted so it runs after the current drag-end handling.
                        // Unfavoriting runs on its own thread, and the analytics event is logged
                        // right away.
                        serviceGridView.post(new Runnable() {
                            @Override
                            public void run() {
                                serviceGridView.bindList();
                            }
                        });
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    ModuleApiManager.getDiscoveryApi().favoriteService(serviceModel, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        EventLogHelper.onEvent(Event.ModuleCategory.Service, "服务", "取消收藏", "消息中心",
                                serviceModel.getId(), serviceModel.getName());
                        // Returns true only when the drop removed a service.
                        ret = true;
                    }
                }

                return ret;
            }

            // Acts only on a change of state. Entering rotates the lid from 0 to -35 degrees over
            // 200 ms, pivoting at its left edge and mid height, and switches to the pressed
            // background; leaving reverses both. Repeated calls with the same value do nothing, so
            // a stream of move events never restarts the animation.
            protected void focusTrash(boolean isFocus) {
                if (isFocus) {
                    if (!isTrashFocusing) {
                        isTrashFocusing = true;
                        trashView.setBackgroundResource(R.drawable.trash_bg_p);
                        trashHeadView.clearAnimation();
                        RotateAnimation animation = new RotateAnimation(0, -35, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setFillAfter(true);
                        animation.setDuration(200);
                        trashHeadView.startAnimation(animation);
                    }
                } else {
                    if (isTrashFocusing) {
                        isTrashFocusing = false;
                        trashView.setBackgroundResource(R.drawable.trash_bg_n);
                        trashHeadView.clearAnimation();
                        RotateAnimation animation = new RotateAnimation(-35, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setFillAfter(true);
                        animation.setDuration(200);
                        trashHeadView.startAnimation(animation);
                    }
                }
            }

            // Raises the grid, then slides the header up out of view over 200 ms. When that ends
            // it swaps visibility and slides the trash bar down into place over another 200 ms.
            // The isTrashShowing guard makes a second call before hiding do nothing.
            protected void showTrashView() {
                if (true != isTrashShowing) {
                    serviceGridView.bringToFront();
                    isTrashShowing = true;
                    headBarLayout.clearAnimation();
                    trashView.clearAnimation();
                    headBarLayout.setVisibility(View.VISIBLE);
                    trashView.setVisibility(View.INVISIBLE);
                    TranslateAnimation hideAnimation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                    hideAnimation.setDuration(200);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            trashView.setVisibility(View.VISIBLE);
                            headBarLayout.setVisibility(View.INVISIBLE);
                            TranslateAnimation showAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                            showAnimation.setDuration(200);
                            trashView.startAnimation(showAnimation);
                        }
                    });
                    headBarLayout.startAnimation(hideAnimation);
                }
            }

            // Mirrors showTrashView: it raises the header wrapper, slides the trash bar up out of
            // view over 200 ms, then swaps visibility and slides the header back down over 200 ms.
            // It does nothing unless the trash bar is marked shown.
            protected void hideTrashView() {
                if (isTrashShowing) {
                    headBarWrapper.bringToFront();
                    isTrashShowing = false;
                    headBarLayout.clearAnimation();
                    trashView.clearAnimation();
                    headBarLayout.setVisibility(View.INVISIBLE);
                    trashView.setVisibility(View.VISIBLE);
                    TranslateAnimation hideAnimation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                    hideAnimation.setDuration(200);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            headBarLayout.setVisibility(View.VISIBLE);
                            trashView.setVisibility(View.INVISIBLE);
                            TranslateAnimation showAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                            showAnimation.setDuration(200);
                            headBarLayout.startAnimation(showAnimation);
                        }
                    });
                    trashView.startAnimation(hideAnimation);
                }
            }
        });

    }


    @Override
    public void onFragmentResume() {
        // Closes the more-operations menu without animation, as on pause, so resuming never shows
        // it half-open.
        if (mMoreOptionLayout != null && mMoreOptionLayout.isShowing()) {
            mMoreOptionLayout.hideWithoutAnim();
        }
        super.onFragmentResume();

        // In DROP_DOWN mode, a resume closes an open service grid unless keepServiceGrid was set
        // by tapping MORE. In that case the flag is consumed and the grid stays open this time.
        if (ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE
                == ATCompileUtil.OpenServiceMenuMode.DROP_DOWN) {
            if (keepServiceGrid) {
                keepServiceGrid = false;
            } else if (isServiceLayoutShow) {
                switchServiceLayout();
            }
        }

        if (mHeadSegment2Fragment != null) {
            mHeadSegment2Fragment.onFragmentResume();
        }

        showTipDialog();

        // The watcher reloads on this only if the box held text; loadData at the end of this
        // method reloads regardless.
        searchView.getTextboxView().setText("");
        getActivity().sendOrderedBroadcast(new Intent(
                CommonStatic.ACTION_CLEAR_NOTIFICATION), null);

        // Drops this cache entry on every resume of the tab.
        acache.remove("MSG_AT_FOR_NOTIFY_KEY");

        if (mMostUsedServiceView != null) {
            mMostUsedServiceView.onResume();
        }
        // Reloads on every resume, so the list and the tab badge reflect any changes made while
        // the tab was away.
        loadData();
    }

    /**
     * True while the drop-down service grid is open; switchServiceLayout is the only place that
     * sets it.
     */
    private boolean isServiceLayoutShow = false;

    @Override
    public boolean onBackPressedIntercept() {
        boolean ret ;
        if (ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE
                == ATCompileUtil.OpenServiceMenuMode.DROP_DOWN && isServiceLayoutShow) {
            switchServiceLayout();
            ret = true;
        } else {
            ret = super.onBackPressedIntercept();
        }
        return ret;
    }

    private void showSettingPwdTipDialog(boolean hasInitPassword) {
        if (!hasInitPassword) {
            startActivity(new Intent(getActivity(), SettingPwdDialogActivity.class));
        }
    }

    /**
     * hasInitPassword defaults to true, so a missing user JSON or a failed read shows no prompt.
     * The password activity starts only when the build flag is on, the JSON's hasInitPassword is
     * not 1, and the preference says this user has not seen the prompt.
     */
    private void showTipDialog() {
        if (ATCompileUtil.ATGlobal.SETTING_PWD_ENABLED) {
            boolean hasInitPassword = true;
            if (CommonStatic.currUserJson != null) {
                try {
                    hasInitPassword = CommonStatic.currUserJson.getInt("hasInitPassword") == 1 ? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!hasInitPassword) {
                if (!spm.getHasAppearSettingsPwdDialog(userId)) {
                    showSettingPwdTipDialog(hasInitPassword);
                }
            }
        }
    }

    /**
     * For group messages whose group is found, replaces the talk-with name with the group's
     * current name; all other messages are left unchanged.
     */
    protected void processData(List<MessageModel> data) {
        for (MessageModel msgModel : data) {
            if (msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                DGroupModel model = DGroupModel.getById(msgModel
                        .getTalkWithId());
                if (model != null)
                    msgModel.setTalkWithName(model.getName());
            }
        }
    }

    protected void gotoNextUnreadPosition() {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    /**
     * 网络异常时延迟显示网络不可用提示：网络可用时延迟8秒，不可用时延迟1秒
     */
    protected void showNetworkUnabledLayout() {
        // isShow records that a fail message may be pending, so hideNetworkUnabledLayout knows to
        // cancel it.
        isShow = true;
        //网络是否可用
        if (NetworkUtil.checkNetwork(BaseApplication.Instance)) {
            myHandler.sendEmptyMessageDelayed(NETWORK_FAIL_CODE, 8000);
        } else {
            myHandler.sendEmptyMessageDelayed(NETWORK_FAIL_CODE, 1000);
        }
    }

    boolean isShow = false;

    /**
     * Cancels a pending delayed fail message and, if the banner is already visible, sends
     * NETWORK_SUCCESS_CODE to hide it. Both checks are needed because the delayed message may
     * already have fired and shown the banner.
     */
    protected void hideNetworkUnabledLayout() {
        if (isShow) {
            isShow = false;
            myHandler.removeMessages(NETWORK_FAIL_CODE);
        }
        if (netWorkLlyt.getVisibility() == View.VISIBLE) {
            myHandler.sendEmptyMessage(NETWORK_SUCCESS_CODE);
        }
    }

    /**
     * Ignores a null or empty groupId. For a known group it renames the conversation in the
     * manager, then posts a reload only when CMBaseActivity.currentActivity is not this fragment's
     * host.
     */
    private void dealGroupSingleChanageAction(Intent intent) {
        String groupId = intent.getStringExtra("groupId");
        if (groupId != null && !groupId.equals("")) {
            DGroupModel model = DGroupModel.getById(groupId);
            if (model != null) {
                ChatConversationManager.getInstance().updateTalkWithName(groupId, model.getName());
                if (!CMBaseActivity.currentActivity.equals(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        }
    }

    //扩展头部
    private void initExtendHead() {
        // Loads the header tools from the extension config at this path.
        extendHeadbarToolsLayout.loadFromExtend("//Config/MessageCenter/Menu/headbar");
        // The back button is added at slot 1 only in NORMAL mode.
        if (mode == CMBaseFragment.Mode.NORMAL) {
            ImageView backView = new ImageView(getActivity());
            backView.setImageResource(R.drawable.btn_back_selector);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            extendHeadbarToolsLayout.addItem(1, backView);
        }
        // Created here, so onViewCreated must call initExtendHead before it sets this view's
        // visibility.
        startServiceView = new CheckedImageView(getActivity());
        startServiceView.setImageResource(R.drawable.message_center_right_checked_bg);
        startServiceView.setScaleType(ImageView.ScaleType.CENTER);
        startServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the more-operations menu before toggling the grid so the menu is not left
                // open under it.
                if (mMoreOptionLayout != null && mMoreOptionLayout.isShowing()) {
                    mMoreOptionLayout.hide();
                }
                switchServiceLayout();
            }
        });
        extendHeadbarToolsLayout.addItem(2, startServiceView);

        mMoreOperationBtn = new ImageView(getContext());
        mMoreOperationBtn.setScaleType(ImageView.ScaleType.CENTER);
        mMoreOperationBtn.setImageResource(R.drawable.home_quick_start);
        mMoreOperationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the menu is still animating.
                if (mMoreOptionLayout != null && !mMoreOptionLayout.isAmin()) {
                    mMoreOptionLayout.switchVisibility();
                }
            }
        });
        extendHeadbarToolsLayout.addItem(2, mMoreOperationBtn);
    }

    /**
     * false rotates from 0 to 45 degrees and true from 45 back to 0, about the button's centre.
     * The duration comes from the menu's own animation so both finish together, and fillAfter
     * keeps the end angle.
     */
    private void startMoreOperationBtnAmin(boolean show) {
        mMoreOperationBtn.clearAnimation();
        if (show) {
            RotateAnimation animation = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(mMoreOptionLayout.getAnimDura());
            animation.setFillAfter(true);
            mMoreOperationBtn.startAnimation(animation);
        } else {
            RotateAnimation animation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(mMoreOptionLayout.getAnimDura());
            animation.setFillAfter(true);
            mMoreOperationBtn.startAnimation(animation);
        }
    }


    /**
     * Toggles the drop-down grid. Closing slides it up by its own height over 200 ms, sets it
     * INVISIBLE when the animation ends, and hides the mask. Opening refreshes the padding and
     * binding when stale, makes the grid visible, slides it down from above and shows the mask.
     */
    private void switchServiceLayout() {
        startServiceView.setChecked(!startServiceView.isChecked());
        headBarWrapper.bringToFront();

        Animation animation;
        if (isServiceLayoutShow) {
            isServiceLayoutShow = false;

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            animation.setAnimationListener(new EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    // The grid is made invisible only at the end, so the slide-out stays visible
                    // while it runs.
                    serviceGridView.setVisibility(View.INVISIBLE);
                }
            });
            getServiceMaskView().hide();
        } else {
            isServiceLayoutShow = true;
            int titleHeight = headBarLayout.getHeight();
            if (serviceGridView.getTopPadding() != titleHeight || serviceGridView.hasChanged()) {
                serviceGridView.setTopPadding(titleHeight);
                serviceGridView.bindList();
            }
            serviceGridView.setVisibility(View.VISIBLE);

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

            getServiceMaskView().show();
        }
        animation.setDuration(200);
        serviceGridView.startAnimation(animation);
    }

    /**
     * Creates one mask lazily and reuses it afterward; tapping it calls switchServiceLayout to
     * close the grid.
     */
    protected MaskView getServiceMaskView() {
        if (serviceMaskView == null) {
            serviceMaskView = new MaskView(getActivity(), maskLayout);
            serviceMaskView.setDurationMillis(200);
            serviceMaskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchServiceLayout();
                }
            });
        }
        return serviceMaskView;
    }

    /**
     * The observer's Handler delivers onChange on the thread that built it. It rebinds the grid
     * only when rootView exists and CMBaseActivity.currentActivity is not this fragment's host.
     */
    ContentObserver serviceDataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (!CMBaseActivity.currentActivity.equals(getActivity()) && rootView != null) {
                serviceGridView.bindList();
            }
        }
    };

    /**
     * Closes the more-operations menu on any tab click. For this fragment's tab, index 0 calls
     * gotoNextUnreadPosition, while index 1 returns to the message tab by both setting the
     * indicator and recolouring the labels.
     */
    BroadcastReceiver tabClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (mMoreOptionLayout != null && mMoreOptionLayout.isShowing()) {
                mMoreOptionLayout.hide();
            }
            String tabKey = intent.getStringExtra("tabKey");
            if (MessageCenterFragment.class.getName().equals(tabKey)) {
                switch (tabsView.getIndex()) {
                    case 0:
                        gotoNextUnreadPosition();
                        break;
                    case 1:  //如果在日程界面，回到消息
                        tabsView.setIndex(0);
                        tabsAdapter.onIndexChange(0);
                        break;
                }
            }
        }
    };

    /**
     * Two-tab adapter whose sizes are converted from dp once, when the adapter is created. getView
     * records every label in tabTextViews so onIndexChange can recolour them all.
     */
    private class McTabAdapter extends IndicatorView.Adapter {
        /**
         * Unselected label colour; the selected label is white.
         */
        final int normalColor = 0xFFA3C1E3;
        final int selectedColor = 0xFFFFFFFF;
        final int tabsHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 44);
        final int lineWidth = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 40);
        final int lineHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 1);

        final List<TextView> tabTextViews = new ArrayList<TextView>();

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(getActivity());
            // Each label is 44 dp tall with 15 dp side margins and 18 dp text.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabsHeight);
            llp.leftMargin = llp.rightMargin = UnitConverter.dip2px(getContext(), 15);
            tv.setLayoutParams(llp);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(normalColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            switch (position) {
                case 0:
                    tv.setText("消息");
                    break;
                case 1:
                    tv.setText("日程");
                    break;
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIndexChange(position);
                }
            });
            tabTextViews.add(tv);
            return tv;
        }

        /**
         * Greys every recorded label, whitens the one at position, moves the indicator, and closes
         * the more-operations menu if it is showing.
         */
        public void onIndexChange(int position) {
            for (TextView view : tabTextViews) {
                view.setTextColor(normalColor);
            }
            tabTextViews.get(position).setTextColor(selectedColor);
            tabsView.setIndex(position);
            if (mMoreOptionLayout != null && mMoreOptionLayout.isShowing()) {
                mMoreOptionLayout.hide();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public View getIndicatorView() {
            RelativeLayout indicatorView = new RelativeLayout(getActivity());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    tabsHeight
            );
            View view = new View(getActivity());
            view.setBackgroundColor(0xFFFFFFFF);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    lineWidth,
                    lineHeight
            );
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            rlp.bottomMargin = UnitConverter.dip2px(getContext(), 7);

            indicatorView.addView(view, rlp);
            indicatorView.setLayoutParams(lp);

            return indicatorView;
        }
    }

    /**
     * 广播消息接收--监听
     */
    class MsgMainBroadcastReceiver extends BroadcastReceiver {
        /**
         * A connectivity change shows the banner only when the network is unavailable. A
         * push-connection change with flag 0 shows it and 1 hides it, ignored while rootView is
         * null. Message, update, refresh and read actions reload the list, and group changes go to
         * dealGroupSingleChanageAction.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CONNECTIVITY_CHANGE_ACTION)) {
                if (!NetworkUtil.networkIsAvailable(getActivity())) {
                    showNetworkUnabledLayout();
                }
            } else if (intent.getAction().equals(CommonStatic.ACTION_RECEIVE_ONE_MSG)) {
                loadData();
            } else if (intent.getAction().equals(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE)) {
                loadData();
            } else if (intent.getAction().equals(CommonStatic.ACTION_APNS_CONNECT_CHANGED)) {
                if (rootView != null) {
                    int flag = intent.getIntExtra("flag", -1);
                    if (flag == 0) {
                        showNetworkUnabledLayout();
                    } else if (flag == 1) {
                        hideNetworkUnabledLayout();
                    }
                }
            } else if (intent.getAction().equals(DGroupModel.GROUP_SINGLE_CHANGED)) {
                dealGroupSingleChanageAction(intent);
            } else if (intent.getAction().equals(CommonStatic.ACTION_REFRESH_ONE_MSG)) {
                loadData();
            } else if (intent.getAction().equals(CommonStatic.ACTION_MESSAGE_READED)) {
                loadData();
            }
        }
    }

}
