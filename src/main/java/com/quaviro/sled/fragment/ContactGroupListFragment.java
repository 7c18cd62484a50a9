/*
 * Lists the groups returned by a local DGroupModel query, filtered by the search text and by the
 * isThirdGroup flag. Data is read synchronously in loadData. loadData runs when the adapter is
 * installed, when the search text actually changes and when setThirdGroup is called on an attached
 * fragment. It also runs one second after a group-change local broadcast, together with a refresh
 * of the search hint. A floating search bar is kept aligned with an invisible header row as the
 * list scrolls.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.GroupListItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupListFragment extends OldBaseFragment {
    protected SearchBarView searchBarView;
    protected View searchBarLayout;
    protected ListView listView;
    protected BaseAdapter adapter;
    /**
     * Adapter items; getItemViewType picks the row type from each element's class or identity.
     */
    protected List<Object> dataList = new ArrayList<Object>();
    /**
     * Saved in onCreateView and used by the header getters and the text rows, so those must not
     * run before the view is created.
     */
    protected LayoutInflater inflater;
    protected LoaderView mLoaderView;
    private View favoriteGroupHeadView;
    private View unFavoriteGroupHeadView;
    protected LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
    /**
     * Passed to both the count query for the hint and the list query, so both follow the same
     * group set.
     */
    protected boolean isThirdGroup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so change broadcasts are received for
        // the whole fragment lifetime, including while no view exists.
        IntentFilter intentFilter = new IntentFilter(DGroupModel.GROUP_SINGLE_CHANGED);
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(dataChangedObserver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(dataChangedObserver);
    }

    BroadcastReceiver dataChangedObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done while there is no root view; otherwise the hint count and the list
            // are refreshed after a 1000 ms delay.
            if(rootView!=null){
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        freedomRootView();
        // The root view is kept across view recreation, so views and listeners are set up only the
        // first time.
        if (rootView == null) {
            this.inflater = inflater;
            rootView = inflater.inflate(R.layout.contact_group_main_fragment, null);
            initViews();
            initListeners();
        }
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchBarLayout = rootView.findViewById(R.id.search_bar_layout);
        mLoaderView = (LoaderView) rootView.findViewById(R.id.loader_view_contact_group);
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The invisible header has the search bar's size, so the first real row starts below the
        // floating search bar layout instead of under it.
        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(tmpView);
        setSearchBarView();
        initListView();
    }

    protected void setSearchBarView() {
        // The count uses a null filter, so the hint shows the total number of groups whatever text
        // is typed.
        long groupCount = DModelPager.queryCount(DGroupModel.getDefaultQuery(null, isThirdGroup));
        searchBarView.setHint(String.format(BaseApplication.Instance.getResources().getString(R.string.contact_group_search_bar_hint), groupCount));
    }

    public void setThirdGroup(boolean isThirdGroup) {
        this.isThirdGroup = isThirdGroup;
        // Before the fragment is attached only the flag is stored; the loadData call in
        // initListView later uses it.
        if (isAdded())
            loadData();
    }


    @Override
    protected void initListeners() {
        super.initListeners();
        searchBarView.addTextChangedListener(new TextWatcher() {
            // Starts empty, so text that is set without changing the value does not trigger a
            // reload.
            String lastWhereValue = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keep the floating search bar in step with the invisible header row.
                if (firstVisibleItem == 0) {
                    // For example, when the header row's top is at -20 px the bar is scrolled by
                    // 20 px to follow it; once the header leaves the screen the else branch
                    // scrolls the bar by its full height.
                    if (view.getChildCount() > 0)
                        searchBarLayout.scrollTo(0, -view.getChildAt(0).getTop());
                } else {
                    searchBarLayout.scrollTo(0, searchBarLayout.getHeight());
                }
            }
        });
    }


    protected void initListView() {
        ViewUtil.initListViewStyle(listView);
        // Each row's layout depends on its type: 0 is a clickable group row, 1 and 2 are the
        // shared header views, and 3 is a plain text row.
        listView.setAdapter(adapter = new BGAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case 0:
                        final DGroupModel model = (DGroupModel) dataList.get(position);
                        convertView = GroupListItemView.getView(getActivity(), convertView, model);
                        convertView.setBackgroundResource(R.drawable.list_item_bg_selector);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This compile-time flag decides whether tapping a group opens a
                                // group chat or the group's card screen.
                                if (ATCompileUtil.ATContact.HAS_GROUP_CHAT)
                                    ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(),
                                            model.getECode(), model.getGroupId(), model.getName(), BaseMessageModel.TALK_WITH_TYPE_GROUP);
                                else
                                    ModuleApiManager.getContactApi().startContactGroupCardActivity(getActivity(), model.getGroupId(), false);
                            }
                        });
                        break;
                    case 1:
                        convertView = getFavoriteGroupHeadView();
                        break;
                    case 2:
                        convertView = getUnFavoriteGroupHeadView();
                        break;
                    case 3:
                        // Text rows reuse the recycled TextView when there is one and only inflate
                        // a new one otherwise.
                        String text = (String) dataList.get(position);
                        if (convertView == null) {
                            convertView = (TextView) inflater.inflate(R.layout.list_group_head, null);
                        }
                        TextView textView = (TextView) convertView;
                        textView.setText(text);
                        break;
                }
                return convertView;
            }

            @Override
            protected int getPaddingLeftDip() {
                return 8;
            }

            @Override
            public long getItemId(int position) {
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
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = getItem(position);
                return obj instanceof DGroupModel ? 0 :
                        obj == getFavoriteGroupHeadView() ? 1 :
                                obj == getUnFavoriteGroupHeadView() ? 2 : obj instanceof String ? 3 : -1;
            }
        });
        loadData();
    }

    protected void loadData() {
        dataList.clear();
        List<DGroupModel> data = getDatas();
        // && binds tighter than ||, so the list is shown when there are results or when the search
        // is empty; for example, "abc" with zero results shows the empty-state panel, while empty
        // text with zero results shows an empty list.
        if (data != null && !data.isEmpty() || TextUtils.isEmpty(searchBarView.getText().toString())) {
            mLoaderView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            mLoaderView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            mLoaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的群组", searchBarView.getText().toString()));
        }
        // The items are added after visibility is chosen, and notifying the adapter redraws the
        // list from the new contents.
        dataList.addAll(data);
        adapter.notifyDataSetChanged();
    }

    protected List<DGroupModel> getDatas() {
        String whereValue = searchBarView.getText().toString();
        // The current search text and the isThirdGroup flag both go into the query, and the result
        // list is returned directly.
        return DGroupModel.getDefaultQuery(whereValue, isThirdGroup).queryList();
    }

    protected View getFavoriteGroupHeadView() {
        // Inflated on first use and then reused, so the same instance can be matched by identity
        // in getItemViewType.
        if (favoriteGroupHeadView == null)
            favoriteGroupHeadView = inflater.inflate(R.layout.contact_list_group_favorite_head, null);
        return favoriteGroupHeadView;
    }

    protected View getUnFavoriteGroupHeadView() {
        if (unFavoriteGroupHeadView == null) {
            TextView textView = (TextView) inflater.inflate(R.layout.list_group_head, null);
            textView.setText("所有群组");
            unFavoriteGroupHeadView = textView;
        }
        return unFavoriteGroupHeadView;
    }
}
