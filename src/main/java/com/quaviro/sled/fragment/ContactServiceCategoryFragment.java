/*
 * Hosts a ServiceCategoryListView as a screen or tab, with a head bar showing a title and a back
 * button. initViews reads the "hideButton" and "title" intent extras and binds the list. The list
 * then reports through onDataChanged whether it is at the category level or inside one category,
 * and the fragment updates the title, the back button, tab visibility and tab dragging to match.
 * Back presses are first offered to the list's own onBack.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.listview.ServiceCategoryListView;
import com.quaviro.sled.model.ServiceCategoryModel;

public class ContactServiceCategoryFragment extends TabItemFragment implements ServiceCategoryListView.OnDataChangedListener {
    protected TextView titleView;
    protected View backView;
    protected ServiceCategoryListView categoryListView;
    protected String title;
    /**
     * True only while the list shows the category level. It is exposed to the tab host through
     * canDragInTab.
     */
    private boolean mCanDragInTab = true;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_account_category_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        boolean hideItemButton = getIntent().getBooleanExtra("hideButton", false);

        backView = findViewById(R.id.back_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            titleView.setText(title);
        }

        categoryListView = (ServiceCategoryListView) findViewById(R.id.list_rlyt);
        categoryListView.setOnDataChangedListener(this);
        categoryListView.hideItemButton(hideItemButton);
        categoryListView.bindListView();

        // Re-read from the view so it holds either the "title" extra or the layout's own text.
        // onDataChanged restores it when the list returns to the category level.
        title = titleView.getText().toString();
    }

    @Override
    public boolean canDragInTab() {
        return mCanDragInTab;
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
    }

    @Override
    public boolean onBackPressedIntercept() {
        // The list's onBack result is returned as the intercept decision for the back press.
        return categoryListView.onBack();
    }

    @Override
    public void onDataChanged(boolean isCategory, ServiceCategoryModel categoryModel) {
        // Only in TAB mode: at the category level the back button is hidden and the tab bar is
        // shown, and inside a category the reverse applies.
        if (mode == Mode.TAB) {
            backView.setVisibility(isCategory ? View.GONE : View.VISIBLE);
            TabActivity.instance.setTabVisibility(isCategory);
        }

        mCanDragInTab = isCategory;
        if (isCategory) {
            titleView.setText(TextUtils.isEmpty(title) ? "应用" : title);
        } else {
            // Inside a category, the title becomes the category name. A null model or an empty
            // name leaves the current text unchanged.
            if (categoryModel != null) {
                String name = categoryModel.getCategoryName();
                if (!TextUtils.isEmpty(name)) {
                    titleView.setText(name);
                }
            }
        }
    }
}
