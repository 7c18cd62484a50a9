/*
 * Lists the user's friends from the local database as a paged list, with a search bar that filters
 * on name or keyword. A PageLoaderView is kept as the last row of dataList; when the adapter draws
 * that row it asks for the next page. Each new load builds a DModelPager from the current search
 * text, and onLoaded inserts the page in front of the loader row. On COMPLETE it drops that row,
 * so paging stops. loadData resets the list and starts a first load; it runs when the view is
 * created and when the search text changes to a new value.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.PageLoaderData;
import com.quaviro.sled.view.PageLoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserListItemView;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;

public class ContactFriendUsersFragment extends CMBaseFragment {

    protected BGAdapter adapter;
    protected ListView listView;
    /**
     * Holds DUserModel rows, plus pageLoaderView as the final element while more pages may remain;
     * the adapter tells them apart with equals.
     */
    protected ArrayList<Object> dataList = new ArrayList<>();
    protected PageLoaderView pageLoaderView;
    protected SearchBarView searchBarView;
    /**
     * Replaced on every loadVerChanged so paging restarts under the current filter; loadMoreData
     * pulls pages from whichever pager is current.
     */
    protected DModelPager modelPager;
    protected View backView;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_friend_users_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // Built in code rather than found in the layout, because it is inserted into dataList and
        // shown as a list row.
        pageLoaderView = new PageLoaderView(getActivity());

        searchBarView.setHint("按文字、拼音搜索");

        initListView();

        Intent intent = getIntent();
        // An optional "title" extra replaces the head bar title; without it the layout's title
        // stays.
        if(intent.hasExtra("title"))
            headBarTitleView.setText(intent.getStringExtra("title"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        searchBarView.addTextChangedListener(new TextWatcher() {
            // Starts empty, matching the initial load, so a text event that leaves the field empty
            // does not trigger a second reload.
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
                // Text watchers can fire without a real change; comparing with the last value
                // avoids restarting the query needlessly.
                if(!newWhereValue.equals(lastWhereValue)) {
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
                // Position 0 is the invisible header, so while it is visible the search bar's
                // content is shifted by the header's offset, e.g. header top at -30 gives
                // scrollTo(0, 30), making the bar appear to scroll with the list.
                if (firstVisibleItem == 0) {
                    if(view.getChildCount() > 0) {
                        View firstVisibleItemView = view.getChildAt(0);
                        searchBarView.scrollTo(0, -firstVisibleItemView.getTop());
                    }
                } else {
                    // Once the header is off screen the content is moved a full bar height, hiding
                    // it.
                    searchBarView.scrollTo(0, searchBarView.getHeight());
                }
            }
        });


        pageLoaderView.setOnLoadThreadListener(new PageLoaderView.OnLoadThreadListener<List<DUserModel>>() {
            @Override
            protected void loadVerChanged() {
                super.loadVerChanged();

                String whereValue = searchBarView.getText().toString();
                // Only rows with isFriend true are listed; the search condition below is ANDed
                // onto this.
                Where<DUserModel> where = new Select().from(DUserModel.class).where(DUserModel_Table.isFriend.eq(true));
                if(!TextUtils.isEmpty(whereValue)) {
                    // Wrapping in % makes LIKE match anywhere, e.g. "li" becomes "%li%" and
                    // matches either name or keyword through the OR group.
                    whereValue = "%" + whereValue + "%";
                    where.and(ConditionGroup.clause().or(DUserModel_Table.name.like(whereValue))
                            .or(DUserModel_Table.keyword.like(whereValue)));
                }
                modelPager = new DModelPager<DUserModel>(where);
            }

            @Override
            protected PageLoaderData<List<DUserModel>> loadMoreData() {
                return new PageLoaderData<List<DUserModel>>(modelPager.load());
            }

            @Override
            protected void onLoaded(LoaderView.Status status, PageLoaderData<List<DUserModel>> pageLoaderData) {
                super.onLoaded(status, pageLoaderData);
                List<DUserModel> data = pageLoaderData.getData();

                // COMPLETE means no more pages, so the loader row is removed before this last
                // batch is appended and no further loadMore fires.
                if(status == LoaderView.Status.COMPLETE)
                    dataList.remove(pageLoaderView);
                // Inserting at size - 1 keeps the loader row last, e.g. [a, b, loader] plus [c]
                // becomes [a, b, c, loader].
                if(dataList.contains(pageLoaderView))
                    dataList.addAll(dataList.size() - 1, data);
                else
                    dataList.addAll(data);
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected void initListView() {
        ViewUtil.initListViewStyle(listView);
        listView.setHeaderDividersEnabled(false);

        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(tmpView);

        // ListView offsets positions past the header view, so positions here index dataList
        // directly.
        listView.setAdapter(adapter = new BGAdapter() {

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View rv = null;
                switch (getItemViewType(position)) {
                    case 0:
                        // Drawing the loader row is what requests the next page, so scrolling near
                        // the end drives paging.
                        pageLoaderView.loadMore();
                        rv = pageLoaderView;
                        break;
                    case 1:
                        // Any entry other than the loader row is a DUserModel, so the cast follows
                        // from getItemViewType.
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        if(convertView == null)
                            convertView = new UserListItemView(getActivity());
                        rv = (UserListItemView) convertView;
                        ((UserListItemView)rv).setModel(userModel);
                        break;
                }
                return rv;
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
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                return pageLoaderView.equals(obj) ? 0 : 1;
            }
        });
    }

    protected void loadData() {
        // Scrolls back to the top before clearing, then reinstates the loader row as the only
        // entry before the first load starts.
        listView.setSelection(0);
        dataList.clear();
        dataList.add(pageLoaderView);
        pageLoaderView.loadFirst();
    }
}
