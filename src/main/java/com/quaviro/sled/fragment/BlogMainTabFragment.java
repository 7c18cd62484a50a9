package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quaviro.link.business.MicroblogBusiness.DisplayType;
import com.quaviro.link.model.BlogFilterModel;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.blog.BlogNewChecker;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.NotifyUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.BlogTabView;
import com.quaviro.sled.view.MessageTipsView;

import java.util.List;

public class BlogMainTabFragment extends TabItemFragment
{
    protected LoginInfo loginInfo;
    protected DisplayType displayType;
    protected View backView, filterView, createView, userView, filterLayout, filterResetView;
    protected BlogTabView blogTabView;
    protected BlogRemoteListFragment blogRemoteListFragment;
    protected BlogRemoteListFragment blogFilterListFragment;
    protected BlogFilterModel blogFilterModel;
    protected boolean isNotify = false;

    public BlogMainTabFragment() {
        this.loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!StringUtil.isNullOrWhiteSpace(NotifyUtil.getDcDynamicText()))
            isNotify = true;
        return inflater.inflate(R.layout.blog_main_tab_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        displayType = DisplayType.ALL;
        blogRemoteListFragment.setDisplayType(DisplayType.ALL);
        headBarTitleView.setText("动态");
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (BlogNewChecker.getInstance().hasNewest() && blogFilterModel == null)
            blogRemoteListFragment.loadData();
    }

    @Override
    protected void setSoftInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        filterView = findViewById(R.id.filter_view);
        createView = findViewById(R.id.create_view);
        userView = findViewById(R.id.user_view);;
        blogTabView = (BlogTabView)findViewById(R.id.blog_tab_view);
        filterLayout = findViewById(R.id.filter_layout);
        filterResetView = findViewById(R.id.filter_reset_view);

        initFragment();
        initTabView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getBaseActivity(),
                        ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName(),
                        ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId(), 0);
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = NormalFragmentActivity.makeIntent(getActivity(), BlogFilterFragment.class);
                it.putExtra("filterModel", blogFilterModel);
                it.putExtra("hasCategoryCondition", true);
                startActivityForResult(it, activity.new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == activity.RESULT_OK) {
                            blogFilterModel = (BlogFilterModel) data.getSerializableExtra("filterModel");
                            if (blogFilterModel != null) {
                                filterLayout.setVisibility(View.VISIBLE);
                                if (blogFilterListFragment == null) {
                                    blogFilterListFragment = new BlogRemoteListFragment();
                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.add(R.id.filter_content_layout, blogFilterListFragment);
                                    ft.commitAllowingStateLoss();
                                }
                                blogFilterListFragment.setDisplayType(displayType, blogFilterModel);
                                if (blogFilterListFragment.isAdded())
                                    blogFilterListFragment.loadData();
                            }
                            else {
                                filterLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        });

        filterResetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blogFilterModel = null;
                filterLayout.setVisibility(View.INVISIBLE);
            }
        });

        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlogHelper.startTweetActivity(getActivity());
            }
        });
        headBarLayout.setOnClickListener(new View.OnClickListener() {
            boolean isClick = false;
            @Override
            public void onClick(View v) {
                // A second tap within two seconds resets the list's away state
                if (blogRemoteListFragment.isAway) {
                    if (isClick) {
                        isClick = false;
                        blogRemoteListFragment.isAway = false;
                    } else {
                        isClick = true;
                        headBarLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isClick = false;
                            }
                        }, 2000);
                    }
                }
            }
        });

    }

    protected void initTabView() {
        blogTabView.loadFromExtend("//Config/MicroBlog/Menu");
        blogTabView.setOnSelectedListener(new BlogTabView.OnSelectedListener() {
            @Override
            public void onSelected(BlogTabView.TabItemModel model) {
                if (blogFilterListFragment != null)
                    blogFilterListFragment.hideGoTopView();
                if (blogRemoteListFragment != null)
                    blogRemoteListFragment.hideGoTopView();
                DisplayType displayType = DisplayType.getTypeByKey(model.getKey());
                load(displayType);
            }
        });
        blogTabView.setSelected(blogTabView.getData().get(0));
    }

    protected void initFragment() {
        blogRemoteListFragment = new BlogRemoteListFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_layout, blogRemoteListFragment);
        ft.commitAllowingStateLoss();
    }

    protected void load(DisplayType displayType) {
        this.displayType = displayType;
        blogRemoteListFragment.setDisplayType(displayType);
        if (blogRemoteListFragment.isAdded())
            blogRemoteListFragment.loadData();
    }

    public static class BlogRemoteListFragment extends BlogListFragment
            implements BlogListFragment.OnBlogListListener
    {
        protected boolean isAway;
        protected boolean hasHeadTipsView = true;
        private MessageTipsView messageTipsView;

        @Override
        public void setDisplayType(DisplayType displayType, BlogFilterModel filterModel) {
            super.setDisplayType(displayType, filterModel);
            setEnableCache(filterModel == null);
        }

        @Override
        public void onFragmentResume() {
            super.onFragmentResume();
            if(hasHeadTipsView)
                initTipsView();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (hasHeadTipsView)
                setHeadView(messageTipsView);
        }

        @Override
        protected void initViews() {
            super.initViews();
            if (hasHeadTipsView) {
                messageTipsView = new MessageTipsView(activity);
                setHeadView(messageTipsView);
            }
        }

        @Override
        protected void initListeners() {
            super.initListeners();
            if (messageTipsView != null) {
                messageTipsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogMessageFragment.class);
                        intent.putExtra("UnreadMessages", true);
                        startActivity(intent);
                    }
                });
            }
            setListener(this);
        }

        @Override
        protected void initReceivers() {
            super.initReceivers();
            if (hasHeadTipsView) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BlogHelper.SEND_BLOG_SUCCESS_ACTION);
                filter.addAction(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG);
                registerReceiver(broadcastReceiver, filter);
            }
            registerReceiver(tabClickReceiver, new IntentFilter(TabActivity.CLICK_ACTION));
        }

        protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ModuleApiManager.getAuthApi().isLogin()) {
                    if (intent.getAction().equals(BlogHelper.SEND_BLOG_SUCCESS_ACTION))
                        loadData();
                    else if (intent.getAction().equals(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG))
                        initTipsView();
                }
            }
        };

        BroadcastReceiver tabClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String tabKey = intent.getStringExtra("tabKey");
                if (BlogMainTabFragment.class.getName().equals(tabKey)) {
                    goListTopAndTryRefresh();
                }
            }
        };


        private void initTipsView() {
            List<BlogMessageModel> list = BlogMessageModel.getUnreadMessageList(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
            if(list!=null && list.size()>0){
                BlogMessageModel model = list.get(0);
                messageTipsView.setData(model.getFromId(), list.size());
                messageTipsView.setVisibility(View.VISIBLE);
            }else {
                messageTipsView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrollTop(int itemCount) {
        }

        @Override
        public void onScrollAway(boolean away) {
            if (this.isAway != away) {
                this.isAway = away;
            }
        }

        @Override
        public void onRelease() {
        }

        Runnable autoHideHeadView = new Runnable() {
            @Override
            public void run() {
            }
        };

        @Override
        public void onLoadDataAfter() {
            BlogNewChecker.getInstance().clearNewest();
        }

        public boolean isHasHeadTipsView() {
            return hasHeadTipsView;
        }

        public void setHasHeadTipsView(boolean hasHeadTipsView) {
            this.hasHeadTipsView = hasHeadTipsView;
        }
    }
}
