/*
 * Lists accounts from a local query filtered by the search bar's text and offers a popup that
 * opens the attent and create screens. initViews adds an invisible search-bar header and calls
 * initListView, which attaches the adapter and performs the first loadData. Later reloads come
 * from search text changes and from a ContentObserver on the DAccountModel URI, registered in
 * onViewCreated and removed in onDestroy. dataList is the one backing list: loadData clears and
 * refills it, and the adapter reads it for counts, items and view types. A scroll listener slides
 * the real search bar to follow the placeholder header.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.view.AccountListItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述: 联系人服务号主界面视图
 */
public class ContactAccountMainFragment extends CMBaseFragment {
    protected View backView, accountOptionView;
    protected SearchBarView searchBarView;
    protected ListView listView;
    protected LoaderView mLoaderView;
    protected PopupWindow optionPopupWindow;

    protected BaseAdapter adapter;
    /**
     * Rows for the adapter, rebuilt by loadData; getItemViewType also recognises the two cached
     * group head views in it by identity.
     */
    protected List<Object> dataList = new ArrayList<>();

    private View favoriteGroupHeadView, unFavoriteGroupHeadView;
    /**
     * Last search text that triggered a reload. It starts empty, so the empty-state message cannot
     * appear until the user has typed something.
     */
    private String lastWhereValue = "";

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact2_account_main_activity, null);

        return rootView;
    }

    // 注册数据变化监听
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered with notifyForDescendants set to true, so changes to URIs under the
        // DAccountModel URI also reach dataChangedObserver.
        Uri uri = ContentProvider.createDUri(DAccountModel.class, null);
        getActivity().getContentResolver().registerContentObserver(uri, true, dataChangedObserver);
    }

    // 解注册数据变化监听
    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity() still returns the host.
        getActivity().getContentResolver().unregisterContentObserver(dataChangedObserver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = rootView.findViewById(R.id.back_view);
        accountOptionView = findViewById(R.id.account_option_view);
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        mLoaderView = (LoaderView) findViewById(R.id.contact_account_main_loader_view);

        // An invisible SearchBarView is added as the list header so the first rows start below
        // where the real bar sits; the scroll listener then moves the real bar in step with this
        // header.
        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(tmpView);
        setSearchBarView();
        initListView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        accountOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap and reused on later ones.
                getOptionPopupWindow().showAsDropDown(accountOptionView);
            }
        });

        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newWhereValue = s.toString();
                // Reloads only when the text really differs from the last one that triggered a
                // query, so repeated callbacks with the same text don't requery.
                if (!newWhereValue.equals(lastWhereValue)) {
                    lastWhereValue = newWhereValue;
                    loadData();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position 0 is the placeholder header. While it is visible, the real bar scrolls
                // by the header's offset: a header top of -30 px gives scrollTo(0, 30), moving the
                // bar's content up 30 px.
                if (firstVisibleItem == 0) {
                    if (view.getChildCount() > 0) {
                        View v = view.getChildAt(0);
                        int top = v.getTop();
                        searchBarView.scrollTo(0, -top);
                    }
                } else {
                    // Once the header has left the screen, the bar is scrolled by its full height
                    // so its content stays out of view.
                    searchBarView.scrollTo(0, searchBarView.getHeight());
                }
            }
        });
    }

    /**
     * Builds the popup lazily and caches it in optionPopupWindow, so both item listeners dismiss
     * the same instance after starting the chosen screen through NormalFragmentActivity.
     */
    protected PopupWindow getOptionPopupWindow() {
        if (optionPopupWindow == null) {
            View optionsMenuView = inflater.inflate(R.layout.contact_account_operate_popup_view, null);
            View attentAccountView = optionsMenuView.findViewById(R.id.attent_view);
            View createAccountView = optionsMenuView.findViewById(R.id.create_view);
            attentAccountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactAccountAttentFragment.class);
                    startActivity(intent);
                    optionPopupWindow.dismiss();
                }
            });

            createAccountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactAccountCreateFragment.class);
                    startActivity(intent);
                    optionPopupWindow.dismiss();
                }
            });

            optionPopupWindow = new PopupWindow(optionsMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT) {
                @Override
                public void showAtLocation(View parent, int gravity, int x, int y) {
                    super.showAtLocation(parent, gravity, x, y);
                }

                @Override
                public void dismiss() {
                    super.dismiss();
                }
            };
            // A background drawable together with focusable and outside-touchable lets a touch
            // outside the popup, or the back key, dismiss it.
            optionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            optionPopupWindow.setFocusable(true);
            optionPopupWindow.setOutsideTouchable(true);
            optionPopupWindow.setAnimationStyle(R.style.PopDown_Right);
        }
        return optionPopupWindow;
    }

    protected void initListView() {
        ViewUtil.initListViewStyle(listView);

        // Anonymous BGAdapter that reads dataList directly; getView2 picks the row view according
        // to getItemViewType.
        adapter = new BGAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                return 8;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                final View retView;

                switch (getItemViewType(position)) {
                    case 0:
                        // Account rows reuse convertView through AccountListItemView.getView. Each
                        // row gets a fresh click listener bound to its own model, so a recycled
                        // view never keeps an older model.
                        final DAccountModel model = (DAccountModel) dataList.get(position);
                        retView = AccountListItemView.getView(getActivity(), convertView, model);
                        retView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ContactHelper.AccountClickHandle(getActivity(), model);
                            }
                        });
                        break;
                    case 1:
                        retView = getFavoriteGroupHeadView();        // 默认不会被调到!
                        break;
                    case 2:
                        retView = getUnFavoriteGroupHeadView();        // 默认不会被调到!
                        break;
                    default:
                        retView = convertView;
                }

                return retView;
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id, so ids are not stable across reloads.
                return position;
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public int getViewTypeCount() {
                // Three types, 0 to 2, matching the three branches in getView2.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                // DAccountModel maps to 0, the cached favorite head view to 1 and the cached
                // unfavorite head view to 2. Anything else gives -1, for which getView2 returns
                // convertView unchanged.
                Object obj = getItem(position);

                return obj instanceof DAccountModel ? 0 : obj == getFavoriteGroupHeadView() ? 1 : obj ==
                        getUnFavoriteGroupHeadView() ? 2 : -1;
            }
        };
        listView.setAdapter(adapter);
        // First load, right after the adapter is attached.
        loadData();
    }

    protected void setSearchBarView() {
        searchBarView.setHint("按文字、拼音搜索");
    }

    /**
     * Builds the query from the bar's current text through DAccountModel.getDefaultQuery; loadData
     * calls it on every reload.
     */
    protected Where<DAccountModel> getQuery() {
        String whereValue = searchBarView.getText().toString();
        Where<DAccountModel> query = DAccountModel.getDefaultQuery(whereValue);

        return query;
    }

    /**
     * Clears the list, then refills it. An empty result with non-empty search text hides the list
     * and shows the loader's EMPTY status naming that text, so searching "abc" with no match puts
     * abc in the message. An empty result with empty search text keeps the list visible with no
     * rows.
     */
    protected void loadData() {
        dataList.clear();

        List<DAccountModel> datas = getQuery().queryList();

        if ((datas == null || datas.isEmpty()) && !TextUtils.isEmpty(lastWhereValue)) {
            mLoaderView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            mLoaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的服务号", lastWhereValue));
        } else {
            mLoaderView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        dataList.addAll(datas);
        // Tells the adapter that dataList has been refilled.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inflated once and cached, so the identity check in getItemViewType always compares against
     * the same instance.
     */
    protected View getFavoriteGroupHeadView() {
        if (favoriteGroupHeadView == null) {
            favoriteGroupHeadView = inflater.inflate(R.layout.contact_list_group_favorite_head, null);
        }
        return favoriteGroupHeadView;
    }

    protected View getUnFavoriteGroupHeadView() {
        if (unFavoriteGroupHeadView == null) {
            TextView tv = (TextView) inflater.inflate(R.layout.list_group_head, null);
            // The label is a single space.
            tv.setText(" ");
            unFavoriteGroupHeadView = tv;
        }
        return unFavoriteGroupHeadView;
    }

    /**
     * The Handler is created when the fragment is constructed, so onChange is delivered on that
     * thread's looper.
     */
    protected ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Reloads only when CMBaseActivity.currentActivity is an activity other than the host
            // and rootView exists; while this screen is current, changes are ignored. The reload
            // waits 1000 ms through postDelayed, then reapplies the hint and requeries with the
            // bar's current text.
            if (!CMBaseActivity.currentActivity.equals(getActivity()) && rootView != null) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSearchBarView();
                        loadData();
                    }
                }, 1000);
            }
        }
    };
}
