/*
 * Hosts the to-do list screen: it inflates a layout with a back button and puts a fresh
 * TWTodoListFragment into its list container.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.teamwork.R;

public class TWTodoListMainFragment extends CMBaseFragment {
    protected View backView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tw_todo_list_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.backView = findViewById(R.id.back_view);
        TWTodoListFragment fragment = new TWTodoListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved, though then the change may not be restored.
        ft.replace(R.id.list_layout, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        this.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
