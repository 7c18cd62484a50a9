/*
 * Screen that lists the members of one group and lets the user pick one. The group id comes from
 * the intent, and the screen closes if no group matches it. The list is paged from the database:
 * loadData builds a fresh query, pager and loader row. Each time the loader row is displayed,
 * loadMore reads ten members on a background thread, drops ignored ids, inserts section header
 * strings and appends the page on the UI thread. Typing in the search bar reruns loadData, and a
 * tapped member is returned as id and name in the result, optionally handled by a listener popped
 * from the static stack.
 */
package com.quaviro.sled.selectorold;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.GroupUserListItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CSGroupUserActivity extends CMBaseActivity {
    /**
     * Callers push a listener before starting this screen and onCreate pops the top one, so each
     * push is used by one screen; an empty stack leaves onSelectedListener null.
     */
    public static Stack<IContactApi.OnSelectedListener> onSelectedListenerStack = new Stack<>();
    /**
     * Read when the activity object is constructed, before onCreate runs.
     */
    protected String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    protected ListView listView;
    protected BGAdapter adapter;
    protected List<Object> dataList;
    protected SearchBarView searchBarView;
    protected View backView, optionView;
    protected TextView titleView;
    protected LoaderView moreLoaderView;
    protected DModelPager<DGroupUserRelationModel> modelPager;
    protected DGroupModel groupModel;
    protected boolean isOwner, isAdmin;
    protected IContactApi.OnSelectedListener onSelectedListener;
    protected String title;
    protected ArrayList<String> userIgnoreList;
    /**
     * Tracks which section header was added last; loadData resets it and only loadMore's page
     * thread changes it.
     */
    protected int groupHeadType = -1; //-1：默认 0：群主 1：管理员 2：成员

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onSelectedListenerStack.size() > 0)
            onSelectedListener = onSelectedListenerStack.pop();
        // The layout is set only when initData found the group; otherwise the activity is already
        // finishing.
        if(initData()) {
            setContentView(R.layout.cs_group_users_activity);
        }
    }

    protected boolean initData() {
        boolean flag = true;
        String groupId = getIntent().getStringExtra("groupId");
        groupModel = DGroupModel.getById(groupId);
        if (groupModel == null) {
            Toast.makeText(CMBaseApplication.Instance, "找不到该群组！", Toast.LENGTH_LONG).show();
            finish();
            flag = false;
        } else {
            isOwner = loginUserId.equals(groupModel.getOwnerId());
            isAdmin = groupModel.isAdmin(loginUserId);
        }
        return flag;
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // Search bar setup and list setup, which starts the first loadData, run before the title
        // and userIgnoreList are read from the intent.
        setSearchBarView();
        initListView();
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        userIgnoreList = intent.getStringArrayListExtra("userIgnoreList");
        titleView.setText(title);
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
        searchBarView.addTextChangedListener(new TextWatcher() {
            // Starts empty, so an edit that leaves the box at its previous text triggers no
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
                // While the top row is visible the search bar is scrolled by the negative top of
                // the first child so it moves with the list; for example, a top of -20 scrolls it
                // to 20. Once the top row is gone it is scrolled by its full height.
                if (firstVisibleItem == 0) {
                    if (view.getChildCount() > 0)
                        searchBarView.scrollTo(0, -view.getChildAt(0).getTop());
                } else {
                    searchBarView.scrollTo(0, searchBarView.getHeight());
                }
            }
        });
    }

    protected void setSearchBarView() {
        searchBarView.setHint("按文字、拼音搜索");
    }

    protected void initListView() {
        ViewUtil.initListViewStyle(listView);
        listView.setHeaderDividersEnabled(false);
        // An invisible SearchBarView is the first header, a row shaped like the search bar at the
        // top of the list; the scroll listener keeps the real bar in line with it.
        SearchBarView tmpView = new SearchBarView(this);
        tmpView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(tmpView);
        if (onSelectedListener != null) {
            View extraView = onSelectedListener.getExtraView(this);
            if (extraView != null)
                listView.addHeaderView(extraView);
        }
        // loadData puts the loader row in place; the first page loads only when the list displays
        // that row.
        loadData();
    }

    protected void loadData() {
        // Resetting to -1 makes the next page start the section headers over.
        groupHeadType = - 1;
        listView.setSelection(0);
        dataList = new ArrayList<>();
        String whereValue = searchBarView.getText().toString();
        Where<DGroupUserRelationModel> query = DGroupUserRelationModel.getDefaultQuery(groupModel.getGroupId(), whereValue);
        // The old pager is cancelled before it is replaced by a pager for the new search text.
        if (modelPager != null) {
            modelPager.cancel();
        }
        modelPager = new DModelPager<>(query);
        // A new loader view per load lets loadMore's UI step recognise pages from an earlier
        // search, which still hold the old loader, and drop them.
        moreLoaderView = new LoaderView(this);
        dataList.add(moreLoaderView);
        // View types: 0 is the loader row, 1 a header string, 2 a member model, as getItemViewType
        // decides.
        listView.setAdapter(adapter = new BGAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view = null;
                switch (getItemViewType(position)) {
                    case 0: {
                        // Displaying the loader row asks for the next page; loadMore ignores the
                        // call unless the loader is NORMAL.
                        loadMore();
                        view = moreLoaderView;
                        break;
                    }
                    case 1: {
                        String text = (String) dataList.get(position);
                        TextView view1 = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.list_group_head, null));
                        view = view1;
                        view1.setText(text);
                        break;
                    }
                    case 2: {
                        final DGroupUserRelationModel userModel = (DGroupUserRelationModel) dataList.get(position);
                        if (convertView == null)
                            convertView = new GroupUserListItemView(getActivity());
                        GroupUserListItemView itemView = (GroupUserListItemView) convertView;
                        itemView.setModel(userModel);
                        itemView.slideView.setCurrentItem(1, 0);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String id = userModel.getUserId();
                                String name = userModel.getName();
                                Intent intent = new Intent();
                                intent.putExtra("id", id);
                                intent.putExtra("name", name);
                                // The result is set before the listener runs, so it holds this
                                // member even if the listener keeps the screen open.
                                setResult(RESULT_OK, intent);
                                // The listener is cast to the single-select type; if its
                                // onSelected returns true the screen stays open, otherwise it
                                // finishes.
                                if (onSelectedListener != null) {
                                    IContactApi.OnSingleSelectedListener onSingleSelectedListener = (IContactApi.OnSingleSelectedListener) onSelectedListener;
                                    if (onSingleSelectedListener.onSelected(getActivity(), id, name, userModel))
                                        return;
                                }
                                finish();
                            }
                        });
                        view = itemView;
                        break;
                    }
                }
                return view;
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
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // The loader is matched with equals against the current moreLoaderView; any String
                // is a header and anything else a member.
                return moreLoaderView.equals(obj) ? 0 :
                        (obj instanceof String ? 1 : 2);

            }
        });
    }

    protected void loadMore() {
        // Only a NORMAL loader starts a load; setting LOADING at once stops repeated getView calls
        // from starting parallel loads, and COMPLETE ends paging.
        if (moreLoaderView.getStatus() == LoaderView.Status.NORMAL) {
            moreLoaderView.setStatus(LoaderView.Status.LOADING);
            // The loader and pager are copied into finals so the thread reads this search's pager
            // and the UI step can compare against this loader.
            final LoaderView loader = moreLoaderView;
            final DModelPager<DGroupUserRelationModel> pager = modelPager;
            new Thread() {
                @Override
                public void run() {
                    int pageSize = 10;
                    List<DGroupUserRelationModel> dataModels = pager.load(pageSize);
                    // A null page returns without touching the loader, which stays LOADING.
                    if (dataModels == null)
                        return;
                    final List<Object> data = new ArrayList<>();
                    for (DGroupUserRelationModel userModel : dataModels) {
                        // Members whose user id appears in userIgnoreList are skipped; a null user
                        // id never matches.
                        if (userIgnoreList != null) {
                            boolean isIngore = false;
                            for (String ignoreId : userIgnoreList) {
                                if (userModel.getUserId() != null && userModel.getUserId().equals(ignoreId)) {
                                    isIngore = true;
                                    break;
                                }
                            }
                            if (isIngore) {
                                continue;
                            }
                        }
                        // Headers are considered only until the members header (2) has been added;
                        // later members on this and later pages get none.
                        if (groupHeadType < 2) {
                            String text =  null;
                            // Trace with an owner, two admins and then members: -1 gives the owner
                            // header and 0, the first admin the admin header and 1, the second
                            // admin matches no branch and gets no header, and the first non-admin
                            // the members header and 2. If the owner or that admin is the
                            // logged-in user, the header text is "我" instead.
                            if (groupHeadType != 0 && userModel.isOwner()) {
                                text = "群主";
                                if (userModel.getUserId().equals(loginUserId))
                                    text = "我";
                                groupHeadType = 0;
                            }
                            else if (groupHeadType != 1 && userModel.isAdmin()) {
                                text = "管理员";
                                if (userModel.getUserId().equals(loginUserId))
                                    text = "我";
                                groupHeadType = 1;
                            }
                            else if (groupHeadType != 2 && !userModel.isAdmin()) {
                                // The logged-in user among the non-admins goes, under its own "我"
                                // header, to the front of this page's rows and skips the members
                                // header; groupHeadType stays unchanged so the next non-admin
                                // still gets that header.
                                if (userModel.getUserId().equals(loginUserId)) {
                                    data.add(0, userModel);
                                    data.add(0, "我");
                                    continue;
                                }
                                text = "成员";
                                groupHeadType = 2;
                            }
                            if (!TextUtils.isEmpty(text))
                                data.add(text);
                        }
                        data.add(userModel);
                    }
                    // The count is of the members the pager returned, before ignored ones are
                    // skipped and headers added. For example, 10 members with 2 ignored stay NORMAL.
                    final LoaderView.Status newStatus = dataModels.size() < pageSize ? LoaderView.Status.COMPLETE : LoaderView.Status.NORMAL;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A page from a loader that loadData has since replaced is dropped.
                            if (loader != moreLoaderView)
                                return;
                            moreLoaderView.setStatus(newStatus);
                            if (moreLoaderView.getStatus() == LoaderView.Status.COMPLETE)
                                dataList.remove(moreLoaderView);
                            // While the loader remains, the page goes in just before it so it
                            // stays the last row; for example, [loader] becomes [header, m1, …,
                            // loader]. After a COMPLETE page has removed it, the rows are
                            // appended.
                            if (dataList.contains(moreLoaderView))
                                dataList.addAll(dataList.size() - 1, data);
                            else
                                dataList.addAll(data);
                            // Notifying redraws the list; if the loader row is still shown, its
                            // getView calls loadMore for the next page.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }.start();
        }
    }

}
