/*
 * Shows a searchable, pull-to-refresh list of options for a cascade option form item, which
 * arrives with a title through the launching Intent. While no full list is cached, rows come page
 * by page from the model's getListData with the current search text. Once an unsearched load
 * reaches the loader's END or EMPTY status, every row is kept in memory, and later searches filter
 * that copy locally by the title field. Row views write the choice straight onto the shared form
 * item model. On back, the model's value is returned as the "value" extra with RESULT_OK.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.form.CascadeOptionFormItemModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CascadeOptionFormSelectFragment extends CMBaseFragment {
    protected View backView;
    protected ViewGroup listLayout;
    protected PageRefreshListView refreshListView;
    protected ListView listView;

    protected CascadeOptionFormItemModel formItemModel;
    protected SearchBarView searchBarView;
    private boolean reloadAllData;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_choice_select_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            headBarTitleView.setText(title);
        }

        // The model must be read before bindListView, because the adapter's rows and the first
        // loadData call both use it.
        formItemModel = (CascadeOptionFormItemModel)intent.getSerializableExtra("formItemModel");

        bindListView();
    }

    /**
     * The result is set on every back press, including the one from the back view's click
     * listener, so the caller always gets the model's current value even if nothing changed.
     */
    @Override
    public boolean onBackPressedIntercept() {
        Intent intent = new Intent();
        intent.putExtra("value", formItemModel.getValue());
        setResult(Activity.RESULT_OK, intent);
        return super.onBackPressedIntercept();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);

        refreshListView = createListView();
        listLayout.addView(refreshListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView = new ListView(getActivity());
        refreshListView.addListView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.initListViewStyle(listView);
        searchBarView = new SearchBarView(getActivity());
        searchBarView.setHint("搜索");
        // The search bar is added as a list header, so it scrolls with the rows rather than
        // staying fixed above them.
        listView.addHeaderView(searchBarView);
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
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a fresh load from page 1 with the new text, which goes either
                // to the server query or to the local filter.
                refreshListView.loadData();
            }
        });
    }

    protected PageRefreshListView createListView() {
        PageRefreshListView refreshListView = new PageRefreshListView(getActivity()) {
            // allData is the cached unfiltered row list; null means rows must still be fetched
            // from the model.
            List<Object> allData;
            int curPage;
            String searchText;

            @Override
            public void loadData() {
                // reloadAllData is set only by pull-to-refresh, so the cache is dropped only when
                // the user asks for fresh data.
                if (reloadAllData) {
                    reloadAllData = false;
                    allData = null;
                }
                curPage = 1;
                // Remote loads fetch 50 rows a page; once rows are cached, a page size of
                // Integer.MAX_VALUE lets the whole filtered list be served as a single page.
                setPageSize(allData == null ? 50 : Integer.MAX_VALUE);
                searchText = searchBarView.getText().toString();

                super.loadData();
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> result = new ArrayList<>();
                // For example, searching "Ab" with no cache passes "Ab" to getListData; with a
                // cache it lowercases to "ab" and keeps a row titled "Cab" but drops one titled
                // "Bed".
                if (allData == null) {
                    JSONArray data = formItemModel.getListData(curPage, pageSize, searchText);
                    int len = data.length();
                    for (int i = 0; i < len; i ++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        result.add(jsonObject);
                    }
                } else {
                    if (TextUtils.isEmpty(searchText)) {
                        result.addAll(allData);
                    } else {
                        String lowerCaseSearchText = searchText.toLowerCase();
                        for (Object o : allData) {
                            JSONObject jsonObject = (JSONObject)o;
                            String title = JsonUtil.getString(jsonObject, formItemModel.getRefEntityTitleField(), "");
                            // Rows whose title field is missing or empty are never matched by a
                            // non-empty search.
                            if (TextUtils.isEmpty(title)) continue;
                            if (title.toLowerCase().contains(lowerCaseSearchText)) {
                                result.add(o);
                                continue;
                            }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                super.loadDataAfter(data, e, extraObject);
                if (data != null) {
                    // curPage is advanced only after a load that returned data, so the next page
                    // request asks for the following page, while a failed load retries the same
                    // one.
                    curPage++;
                }
                // Once the unfiltered list is fully loaded, keep it so later searches filter locally
                if (TextUtils.isEmpty(searchText)) {
                    if (loader.getStatus() == LoaderView.Status.EMPTY
                            || loader.getStatus() == LoaderView.Status.END) {
                        // dataList also holds the loader item, so it is removed from the clone to
                        // leave only option rows in the cache.
                        allData = (List<Object>) dataList.clone();
                        allData.remove(loader);
                    }
                }
            }
        };

        refreshListView.setOnRefreshListioner(new RefreshListView.OnRefreshListioner() {
            @Override
            public void onRefresh() {
                // Clearing the model's cache and the local cache together makes the reload go back
                // to getListData for every row.
                formItemModel.clearThisCache();
                reloadAllData = true;
                refreshListView.loadData();
            }
        });

        return refreshListView;
    }

    protected void bindListView() {
        refreshListView.setAdapter(refreshListView.new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                return 15;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // View type 0 is an option row; other types, such as the loader, are drawn by the
                // base adapter.
                switch (getItemViewType(position)) {
                    case 0: {
                        JSONObject model = (JSONObject)getItem(position);
                        if (convertView == null) {
                            convertView = new CascadeOptionFormSelectListItemView(getActivity()) {
                                @Override
                                protected void onClick() {
                                    super.onClick();
                                    // The clicked row updates only itself, so the whole list is
                                    // redrawn to clear the check mark on a previously selected
                                    // row.
                                    notifyDataSetChanged();
                                }
                            };
                            ((CascadeOptionFormSelectListItemView)convertView).setCascadeOptionFormItemModel(formItemModel);
                        }
                        // Recycled views keep the model set when they were created and only need
                        // the new row bound.
                        CascadeOptionFormSelectListItemView itemView = (CascadeOptionFormSelectListItemView) convertView;
                        itemView.setModel(model);
                        break;
                    }
                    default:
                        convertView = super.getView2(position, convertView, parent);
                        break;
                }
                return convertView;
            }
        });

        refreshListView.loadData();
    }
}
