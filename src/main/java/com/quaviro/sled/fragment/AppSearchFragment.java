/*
 * Keyword search screen: a text box with clear and OK buttons sits above an app list whose pages
 * come from AppBusiness.getAppListByKeywords. The base onCreateView already runs initViews and
 * initListeners. The list is created later, in onViewCreated, so the OK listener refers to
 * appListView before it exists but only uses it when clicked. The keyword is captured only on a
 * load with skip 0.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.view.AppListView;

import java.util.List;

public class AppSearchFragment extends CMBaseFragment {

    protected View backView;
    protected TextView searchTextView;
    protected View searchClearView;
    protected View searchOkView;
    protected ViewGroup listviewContainerView;

    protected AppListView appListView;

    /**
     * Keyword shared by every page of the current search; it starts empty.
     */
    private String searchKeyword = "";

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.app_search,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs a second time here and finds the same views again. initListView needs
        // listviewContainerView to be set first.
        initViews();
        initListView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        searchTextView = (TextView) findViewById(R.id.search_textbox_view);
        searchClearView = findViewById(R.id.search_clear_view);
        searchOkView = findViewById(R.id.search_ok_view);
        listviewContainerView = (ViewGroup) findViewById(R.id.listview_container_layout);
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
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while the box has text; INVISIBLE keeps its space in
                // the layout.
                searchClearView.setVisibility(TextUtils.isEmpty(editable)?View.INVISIBLE:View.VISIBLE);
            }
        });
        searchOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initListView adds the list without calling bindListView, so this click is where
                // the list is first bound.
                appListView.bindListView();
            }
        });
        searchClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchTextView.setText("");
            }
        });
    }

    protected void initListView(){
        appListView = new AppListView(getActivity()) {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip) {
                List<AppModel> list = null;
                try {
                    // The text is read when the first page loads. Later pages reuse that keyword,
                    // and an empty box is passed through as "".
                    if (skip == 0) {
                        searchKeyword = searchTextView.getText().toString();
                    }
                    list = AppBusiness.getAppListByKeywords(searchKeyword, top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }
        };
        // The list fills the container in both directions.
        listviewContainerView.addView(appListView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
