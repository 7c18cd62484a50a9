/*
 * Shows one microblog account's home card: a header with post, following and follower counts plus
 * an action button, above a child list of that account's posts. It fills accountId, accountName,
 * accountType and currAccount from the launching intent, shows any model it already has, then
 * fetches a fresh model on a worker thread and triggers the list load back on the UI thread. The
 * list calls back through OnBlogListListener as the user scrolls. Those callbacks resize the
 * header for pull-to-refresh, and a post-send broadcast or a delete updates the count. operateCode
 * is shared by the header, title and list to tell self, following and not-following apart.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.PullRefreshView;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogCardFragment extends CMBaseFragment implements BlogListFragment.OnBlogListListener {

    private String accountId;
    private String accountName;
    /**
     * Stays null until the intent or a lookup supplies it; the list refuses to load while it is
     * null, and it is replaced from a worker thread once the server model arrives.
     */
    private BlogAccountModel currAccount;
    private View backView, moreView, processView;
    private int accountType = BlogAccountModel.ACCOUNT_TYPE_PRIVATE;
    private BlogCardHeadView headView;
    /**
     * Starts at -1, which matches none of the three BLOG_OPERATE codes, so the action button does
     * nothing until setModel or setTitle assigns a code.
     */
    private int operateCode = -1;
    private DUserModel selfUser;
    private View resultLyt;
    protected ProgressDialog progressDialog;
    /**
     * Pixel height of the pull-to-refresh strip, 70dp converted for the screen; it is set when the
     * header is built.
     */
    private int refreshHeight;
    /**
     * Natural measured height of the header with nothing pulled; every resize returns to this
     * value.
     */
    private int start;

    /**
     * Called by the list after a post is removed; true makes the header count go down by one.
     */
    private void onDeleteBlog() {
        headView.setDynamicNumChanged(true);
    }

    //列表界面
    protected BlogListFragment listFragment = new CardListFragment(this);

    /** The card's list: a public static class, as the support library's fragment manager requires of a fragment. */
    public static class CardListFragment extends BlogListFragment {
        private BlogCardFragment card;

        public CardListFragment() {
        }

        /**
         * Links the list back to the owning card so the overrides below can read its account
         * fields.
         */
        CardListFragment(BlogCardFragment card) {
            this.card = card;
        }

        @Override
        protected Method.Func1<String, Boolean> startCardCheckr() {
            return new Method.Func1<String, Boolean>() {
                @Override
                public Boolean invoke(String accountInstanceId2) {
                    // Returns true when the card has no current account id, or when the given id
                    // differs from it, so only a different account counts as a new card.
                    return !(card.currAccount != null && card.currAccount.getAccountInstanceId() != null) || !card.currAccount.getAccountInstanceId().equals(accountInstanceId2);
                }
            };
        }

        @Override
        protected boolean canClickItem() {
            return true;
        }

        @Override
        protected void initParams(JSONObject params) throws JSONException {
            super.initParams(params);
            // Group cards query by groupId. Every other type sends the account type and instance
            // id, which requires currAccount to be non-null here.
            if (card.accountType == BlogAccountModel.ACCOUNT_TYPE_GROUP) {
                params.put("groupId", card.accountId);
            } else {
                params.put("accountType", card.currAccount.getAccountType());
                params.put("accountInstanceId", card.accountId);
            }
        }

        @Override
        public void loadData() {
            // Holds off the load until loadAccountModel has supplied an account, because
            // initParams reads currAccount.
            if (card.currAccount == null) {
                return;
            }
            super.loadData();
        }

        @Override
        protected String whosList() {
            return card.accountId;
        }

        @Override
        protected void gotoSendBlog() {
            // The owner posts through the microblog module with its own account preset; anyone
            // else gets the base list's default flow.
            if (card.operateCode == BLOG_OPERATE_ME)
                ModuleApiManager.getMicroblogApi().startTweetActivity(getActivity(), card.currAccount);
            else
                super.gotoSendBlog();
        }

        @Override
        protected void onDelete() {
            card.onDeleteBlog();
        }
    }
    /**
     * Set by onScrollAway; the head bar's double tap clears it.
     */
    boolean isAway;

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A successful send adds one to the post count (false means not deleted) and reloads
            // the list so the new post appears.
            if (intent.getAction().equals(BlogHelper.SEND_BLOG_SUCCESS_ACTION)) {
                headView.setDynamicNumChanged(false);
                listFragment.loadData();
            }
        }
    };

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Resize mode lets the layout shrink when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The intent is read before the layout is inflated, so the account fields are already
        // filled when views and the list fragment are set up.
        initData();
        return inflater.inflate(R.layout.blog_card_layout, null);
    }

    @Override
    protected void initReceivers() {
        super.initReceivers();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BlogHelper.SEND_BLOG_SUCCESS_ACTION);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cached model is shown and the fetch starts before setTitle, so the title reflects
        // the type found so far; setModel calls setTitle again later.
        loadAccountModel();
        setTitle();
        // A private account, or one whose type is still unknown (-1), that is not the logged-in
        // user's own can only be viewed by a colleague or friend; otherwise a toast is shown and
        // the screen closes.
        if (accountType == -1 || accountType == BlogAccountModel.ACCOUNT_TYPE_PRIVATE) {
            if (!ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(accountId)) {
                DUserModel userModel = DUserModel.getUserById(accountId);
                if (!LoginInfo.isSameCompanyOrIsFriend(userModel)) {
                    BaseApplication.Instance.postToast("你们还不是好友，不能查看Ta的主页", 0);
                    finish();
                }
            }
        }
    }

    /**
     * Priority is a serialized model extra first, whose values override the separate id, name and
     * type extras. Failing that, a local lookup by id; the type comes from that lookup only when
     * the intent gave none.
     */
    private void initData() {
        Intent intent = getIntent();
        accountType = intent.getIntExtra("account_type", -1);
        currAccount = (BlogAccountModel) intent.getSerializableExtra("model");
        accountId = intent.getStringExtra("id");
        accountName = intent.getStringExtra("name");
        selfUser = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        if (currAccount != null) {
            accountId = currAccount.getAccountInstanceId();
            accountName = currAccount.getAccountName();
            accountType = currAccount.getAccountType();
        }
        if (accountId != null && currAccount == null) {
            currAccount = MicroblogOperateApi.getBlogAccountModelByAccountId(accountId);
            if (accountType == -1 && currAccount != null) {
                accountType = currAccount.getAccountType();
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        moreView = findViewById(R.id.more_view);
        processView = findViewById(R.id.progressbar);
        resultLyt = findViewById(R.id.result_llyt);
        // The header is created here because refreshHeight and start are only known after it
        // inflates and measures itself.
        headView = new BlogCardHeadView(activity);
        initListFragment();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button only opens the message screen on the user's own card, and
                // setTitle keeps it hidden otherwise.
                if (selfUser.getUserId().equals(accountId)) {
                    Intent intent = NormalFragmentActivity.makeIntent(activity, BlogMessageFragment.class);
                    intent.putExtra("UnreadMessages", false);
                    startActivity(intent);
                }
            }
        });
        headBarLayout.setOnClickListener(new View.OnClickListener() {
            // A second tap within 2000 ms while the list reports isAway clears isAway. Each tap
            // re-arms the flag, and a delayed runnable drops it after two seconds.
            boolean isdoubleClick = false;

            @Override
            public void onClick(View v) {
                if (isAway && isdoubleClick) {
                    isAway = false;
                    isdoubleClick = false;
                }
                isdoubleClick = true;
                headBarLayout.postDelayed(new Runnable() {
                    public void run() {
                        isdoubleClick = false;
                    }
                }, 2000);

            }
        });
    }

    /**
     * Also called again after the profile editor returns OK, so it replaces any earlier instance
     * in list_layout. Allowing state loss keeps the commit from throwing if the activity has
     * already saved its state.
     */
    protected void initListFragment() {
        MicroblogBusiness.DisplayType type = MicroblogBusiness.DisplayType.OWN;// 默认值
        if (accountType == BlogAccountModel.ACCOUNT_TYPE_GROUP) {
            type = MicroblogBusiness.DisplayType.GROUP;
        }
        listFragment.setDisplayType(type);
        listFragment.setHeadView(headView);
        listFragment.setListener(this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.list_layout, listFragment);
        ft.commitAllowingStateLoss();
    }

    private void loadAccountModel() {
        // Shows what is already known at once and hides the spinner, before the network refresh
        // below.
        if (currAccount != null) {
            headView.setModel(currAccount);
            processView.setVisibility(View.GONE);
        }
        // Private, department, group and common accounts pass their own type; any other value,
        // including -1, is sent as -1.
        new Thread() {
            public void run() {
                BlogAccountModel model = null;
                if (accountType == BlogAccountModel.ACCOUNT_TYPE_PRIVATE
                        || accountType == BlogAccountModel.ACCOUNT_TYPE_DEPARTMENT
                        || accountType == BlogAccountModel.ACCOUNT_TYPE_GROUP) {
                    model = BlogHelper.getBlogAccountModel(accountName, accountId, Integer.valueOf(accountType), null);
                } else if (accountType == BlogAccountModel.ACCOUNT_TYPE_COMMON) {
                    model = BlogHelper.getBlogAccountModel(accountName, accountId, Integer.valueOf(accountType), null);
                } else {
                    model = BlogHelper.getBlogAccountModel(accountName, accountId, Integer.valueOf(-1), null);
                }
                // A null result means the account could not be loaded, so a top toast says it is
                // disabled (naming a service account when the type is common) and the cached view
                // stays.
                if (model == null) {
                    String type = "该账号";
                    if (accountType == BlogAccountModel.ACCOUNT_TYPE_COMMON) type = "服务号";
                    BaseApplication.Instance.postTopToast("亲，" + type + "已经被停用，不能再查看动态主页", 0);
                } else {
                    // Assigned on the worker thread; the UI work that reads it is posted
                    // afterwards.
                    currAccount = model;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Skips UI updates if the screen is already closing, such as after the
                            // friend check in onViewCreated.
                            if (!getBaseActivity().isFinishing()) {
                                // A card opened with only a model and no id takes its id from the
                                // fetched model before the list builds its query.
                                if (accountId == null) {
                                    accountId = currAccount.getAccountInstanceId();
                                }
                                listFragment.loadData();
                                accountName = currAccount.getAccountName();
                                accountType = currAccount.getAccountType();
                                headView.setModel(currAccount);
                                processView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Asks whether the user follows currAccount off the UI thread and hands the answer to action1
     * on the UI thread; currAccount must be non-null.
     */
    private void initAttention(final Method.Action1<Boolean> action1) {
        new Thread() {
            @Override
            public void run() {
                final boolean isAttention = BlogHelper.isAttention(currAccount.getAccountInstanceId(), currAccount.getAccountType());
                runOnUiThread(new Runnable() {
                    public void run() {
                        action1.invoke(isAttention);
                    }
                });
            }
        }.start();
    }

    private void setTitle() {
        // Hidden by default and shown only for the user's own private account, which is also where
        // operateCode becomes BLOG_OPERATE_ME.
        moreView.setVisibility(View.INVISIBLE);
        if (accountType == BlogAccountModel.ACCOUNT_TYPE_PRIVATE) {
            if (accountId != null && MicroblogOperateApi.isSelfMicroblogAccount(accountId)) {
                headBarTitleView.setText("我的主页");
                moreView.setVisibility(View.VISIBLE);
                operateCode = BLOG_OPERATE_ME;
            } else {
                moreView.setVisibility(View.INVISIBLE);
                headBarTitleView.setText("Ta的主页");
            }
        } else if (accountType == BlogAccountModel.ACCOUNT_TYPE_COMMON) {
            headBarTitleView.setText(accountName);
            // Common (service) accounts hide the following-count row in the header.
            headView.findViewById(R.id.attention_num_llyt).setVisibility(View.GONE);
        } else if (accountType == BlogAccountModel.ACCOUNT_TYPE_GROUP) {
            headBarTitleView.setText("群组动态");
        } else if (accountType == BlogAccountModel.ACCOUNT_TYPE_DEPARTMENT) {
            headBarTitleView.setText("部门动态");
        }
    }

    /**
     * Button states: 1 means not yet following (tap to follow), 2 means following (tap to
     * unfollow), 0 means own account (tap to edit).
     */
    private static final int BLOG_OPERATE_ATTENTION = 1;
    private static final int BLOG_OPERATE_ATTENTIONED = 2;
    private static final int BLOG_OPERATE_ME = 0;

    /**
     * Creates a fresh non-cancelable dialog each time; process reports through the newest one.
     */
    private void initProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Header placed at the top of the list. It holds the counts, avatar and action button, with a
     * pull-to-refresh strip anchored to its bottom. The card grows and shrinks its height to show
     * the strip.
     */
    class BlogCardHeadView extends FrameLayout implements View.OnClickListener {
        private PullRefreshView refreshView;
        private int blogCount;
        private int fansCount;
        private TextView dynamicNumTv;
        private TextView attentionNumTv;
        private TextView fansNumTv;
        private Button optateBtn;
        private ImageView photoView;

        public BlogCardHeadView(Context context) {
            super(context);
            initalize(context);
        }


        private void initalize(Context context) {
            LayoutInflater.from(context).inflate(R.layout.ui_microblog_card_listview_header, this);
            photoView = (ImageView) findViewById(R.id.photo_iv);
            dynamicNumTv = (TextView) findViewById(R.id.dynamic_num_tv);
            attentionNumTv = (TextView) findViewById(R.id.attention_num_tv);
            fansNumTv = (TextView) findViewById(R.id.fans_num_tv);
            optateBtn = (Button) findViewById(R.id.option_btn);
            refreshView = new PullRefreshView(activity);
            refreshView.down();
            // The strip is added at index 0, under the inflated content, and gravity BOTTOM makes
            // it appear as the header is stretched downward.
            refreshHeight = UnitConverter.dip2px(context, 70);
            LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, refreshHeight);
            flp.gravity = Gravity.BOTTOM;
            addView(refreshView, 0, flp);
            optateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (operateCode) {
                        case BLOG_OPERATE_ME:
                            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogEditFragment.class);
                            // On OK the editor result re-attaches and reloads the list so edits
                            // show.
                            intent.putExtra("type", 2);
                            intent.putExtra("account", currAccount);
                            String name = currAccount.getAccountName();
                            intent.putExtra("title", name);
                            BlogCardFragment.this.startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        initListFragment();
                                        listFragment.loadData();
                                    }
                                }
                            });
                            break;
                        case BLOG_OPERATE_ATTENTION:
                            // Follow: on success the follower count goes up by one and the button
                            // switches to the following state, for example 12 becomes 13.
                            process(true, new Method.Action() {
                                @Override
                                public void invoke() {
                                    ++fansCount;
                                    fansNumTv.setText(fansCount + "");
                                    operateCode = BLOG_OPERATE_ATTENTIONED;
                                    optateBtn.setBackgroundResource(R.drawable.blog_head_attentioned);
                                }
                            });
                            break;
                        case BLOG_OPERATE_ATTENTIONED:
                            DAccountModel account = DAccountModel.getById(accountId);
                            // System service accounts cannot be unfollowed, so the request is
                            // never sent.
                            if (null != account && account.isSystem()) {
                                Toast.makeText(getActivity(), "系统服务号不允许取消关注", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            process(false, new Method.Action() {
                                @Override
                                public void invoke() {
                                    --fansCount;
                                    fansNumTv.setText(fansCount + "");
                                    operateCode = BLOG_OPERATE_ATTENTION;
                                    optateBtn.setBackgroundResource(R.drawable.blog_head_attention);
                                }
                            });
                            break;
                    }
                }
            });
            findViewById(R.id.attention_num_llyt).setOnClickListener(this);
            findViewById(R.id.fans_num_llyt).setOnClickListener(this);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Private accounts open a user card and common accounts an account card; other
                    // types ignore the tap.
                    if (currAccount.getAccountType() == BlogAccountModel.ACCOUNT_TYPE_PRIVATE)
                        ModuleApiManager.getContactApi().startContactUserCardActivity(activity, currAccount.getAccountInstanceId());
                    else if (BlogAccountModel.ACCOUNT_TYPE_COMMON == currAccount.getAccountType()) {
                        ModuleApiManager.getContactApi().startContactAccountCardActivity(activity, currAccount.getAccountInstanceId());
                    }
                }
            });
            // Unspecified measure specs give the header's natural content height, kept in start as
            // the resting height.
            measure(0, 0);
            start = getMeasuredHeight();
        }

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            String title;
            // Screen titles use a first-person prefix on the user's own card and a third-person
            // prefix otherwise.
            if (operateCode == BLOG_OPERATE_ME) {
                title = "我";
            } else {
                title = "Ta";
            }
            if (vid == R.id.dynamic_num_llyt) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogAboutMeFragment.class);
                intent.putExtra("model", currAccount);
                intent.putExtra("interface_str", "getBlogByAccount");
                intent.putExtra("title", title + "的动态");
                startActivity(intent);
            } else if (vid == R.id.attention_num_llyt) {
                // Following and fan lists need the account model, so a toast replaces navigation
                // when it is missing.
                if (currAccount == null) {
                    BaseApplication.Instance.postToast("找不到该动态账号", 0);
                    return;
                }
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogAttentionFragment.class);
                intent.putExtra("model", currAccount);
                intent.putExtra("title", title + "关注的");
                startActivity(intent);
            } else if (vid == R.id.fans_num_llyt) {
                if (currAccount == null) {
                    BaseApplication.Instance.postToast("找不到该动态账号", 0);
                    return;
                }
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogFansFragment.class);
                intent.putExtra("model", currAccount);
                intent.putExtra("title", title + "的粉丝");
                startActivity(intent);
            }
        }

        /**
         * Refreshes counts and avatar, then picks the button: the write icon for the user's own
         * account, or, after an async follow check, the follow or unfollow icon. The button stays
         * in its previous state until that check returns.
         */
        public void setModel(BlogAccountModel model) {
            blogCount = model.getBlogCount();
            fansCount = model.getFunsCount();
            dynamicNumTv.setText(blogCount + "");
            attentionNumTv.setText(model.getFollowCount() + "");
            fansNumTv.setText(fansCount + "");
            MicroblogPhotoUtil.setMicroblogPhoto(model, photoView);
            if (accountId != null && MicroblogOperateApi.isSelfMicroblogAccount(accountId)) {
                operateCode = BLOG_OPERATE_ME;
                optateBtn.setBackgroundResource(R.drawable.blog_head_write);
                optateBtn.setVisibility(VISIBLE);
            } else {
                initAttention(new Method.Action1<Boolean>() {
                    @Override
                    public void invoke(Boolean isAttention) {
                        if (isAttention) {
                            operateCode = BLOG_OPERATE_ATTENTIONED;
                            optateBtn.setBackgroundResource(R.drawable.blog_head_attentioned);
                        } else {
                            operateCode = BLOG_OPERATE_ATTENTION;
                            optateBtn.setBackgroundResource(R.drawable.blog_head_attention);
                        }
                        optateBtn.setVisibility(VISIBLE);
                    }
                });
            }
            // Re-run because the fetched model may have changed the type, name or self status used
            // for the title.
            setTitle();
        }

        /**
         * Adjusts the local count without a reload: true subtracts one and false adds one, so 5
         * becomes 4 after a delete.
         */
        public void setDynamicNumChanged(boolean isDeleted) {
            if (isDeleted) {
                blogCount--;
            } else {
                blogCount++;
            }
            dynamicNumTv.setText(blogCount + "");
        }
    }

    /**
     * Follows or unfollows currAccount after a network check, showing a blocking dialog while the
     * request runs on a worker thread. On success it reloads the account model and passes action
     * to the dialog's success call, which updates the counter and button.
     */
    private void process(final boolean isAttention, final Method.Action action) {
        String dialogMsg = "";
        if (isAttention) {
            dialogMsg = "添加关注中...";
        } else {
            dialogMsg = "取消关注中...";
        }
        if (NetworkUtil.checkNetwork(getActivity())) {
            initProgressDialog(dialogMsg);
            new Thread() {
                public void run() {
                    super.run();
                    if (isAttention) {
                        try {
                            if (BlogHelper.attention(currAccount.getAccountInstanceId(), currAccount.getAccountType(), true)) {
                                currAccount = BlogHelper.getBlogAccountModel(currAccount.getAccountName(), currAccount.getAccountInstanceId(), Integer.valueOf(currAccount.getAccountType()), null);
                                progressDialog.success("关注成功", action);
                            } else {
                                progressDialog.error("关注失败，请重试", null);
                            }
                        } catch (Exception e) {
                            // Runtime exception messages are shown to the user as they are;
                            // checked exceptions get the generic retry message.
                            if (e instanceof RuntimeException) {
                                progressDialog.error(e.getMessage(), null);
                            } else {
                                progressDialog.error("关注失败，请重试", null);
                            }
                        }
                    } else {
                        try {
                            if (BlogHelper.cancelAttention(currAccount.getAccountInstanceId(), currAccount.getAccountType(), true)) {
                                currAccount = BlogHelper.getBlogAccountModel(currAccount.getAccountName(), currAccount.getAccountInstanceId(), Integer.valueOf(currAccount.getAccountType()), null);
                                progressDialog.success("取消关注成功", action);
                            } else {
                                progressDialog.error("关注失败，请重试", null);
                            }
                        } catch (Exception e) {
                            if (e instanceof RuntimeException) {
                                progressDialog.error(e.getMessage(), null);
                            } else {
                                progressDialog.error("关注失败，请重试", null);
                            }
                        }
                    }
                }
            }.start();
        } else {
            Toast.makeText(getActivity(), "无网络，操作失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * isRefresh is set when the pull passes the refresh threshold. distance is the slack
     * subtracted from the scroll offset so header growth stops at twice refreshHeight.
     */
    boolean isRefresh = false;
    int distance = 0;

    /**
     * The finger was lifted: the header starts shrinking, and if the pull passed the threshold,
     * the strip shows loading and the list reloads.
     */
    @Override
    public void onRelease() {
        hideRefresh();
        if (isRefresh) {
            headView.refreshView.loading();
            listFragment.loadData();
            processView.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each animation frame trims 50 px until the height reaches start plus refreshHeight, then
     * either holds the strip open while refreshing or snaps back to start. With start 300 and
     * refreshHeight 140, a 600 px header goes 550, 500, 450, 440, then 300 if not refreshing.
     */
    private void hideRefresh() {
        ViewCompat.postOnAnimation(headView, new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) headView.getLayoutParams();
                if (llp.height > start + refreshHeight) {
                    llp.height = Math.max(llp.height - 50, start + refreshHeight);
                    headView.setLayoutParams(llp);
                    hideRefresh();
                } else if (!isRefresh) {
                    llp.height = start;
                    headView.setLayoutParams(llp);
                    distance = 0;
                }
            }
        });
    }

    /**
     * y is how far the list is pulled past its top. With refreshHeight 140 and distance 0, y 100
     * shows the pull arrow, and y 200 arms a refresh and grows the header to start+200. At y 300
     * distance becomes 20, so the height stays at start+280.
     */
    @Override
    public void onScrollTop(int y) {
        // Beyond twice the strip height, distance absorbs the excess so the header stops growing.
        if (y > refreshHeight * 2 + distance) {
            distance = Math.max(distance, y - refreshHeight * 2);
        } else if (y >= refreshHeight + distance) {//刷新
            isRefresh = true;
            headView.refreshView.up();
        } else {
            isRefresh = false;
            headView.refreshView.down();
        }
        if (y > distance) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) headView.getLayoutParams();
            llp.height = start + y - distance;
            headView.setLayoutParams(llp);
        } else if (y > 0) {
            distance = y;
        }
    }

    @Override
    public void onScrollAway(boolean isAway) {
        this.isAway = isAway;
    }

    /**
     * The list finished loading: the refresh state clears, the strip completes, the header returns
     * to its resting height and the slack resets.
     */
    @Override
    public void onLoadDataAfter() {
        isRefresh = false;
        processView.setVisibility(View.GONE);
        // The more button is restored only on the user's own card, found by comparing the title
        // text that setTitle set.
        if ("我的主页".equals(headBarTitleView.getText().toString())) {
            moreView.setVisibility(View.VISIBLE);

        }
        headView.refreshView.complete();
        ViewGroup.LayoutParams vlp = headView.getLayoutParams();
        vlp.height = start;
        headView.setLayoutParams(vlp);
        distance = 0;
    }
}
