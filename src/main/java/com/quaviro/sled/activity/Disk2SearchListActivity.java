/*
 * Full-text search screen: it hosts a Disk2SearchFragment in the inherited content layout and runs
 * its search one second after the user stops typing. initViews must give the content layout an id
 * before the fragment transaction can target it. initListeners then attaches a watcher that
 * restarts one shared delayed runnable on every edit.
 */
package com.quaviro.sled.activity;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2SearchFragment;

public class Disk2SearchListActivity extends SearchActivity {
    protected Disk2SearchFragment searchFragment;

    @Override
    protected void initViews() {
        super.initViews();
        contentLayout.setId(R.id.fragment_layout);
        searchFragment = new Disk2SearchFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(contentLayout.getId(), searchFragment);
        ft.commitAllowingStateLoss();

        searchBarView.setHint("全文搜索");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Handler handler = BaseApplication.uiHandler;
                // Removing the pending runnable first debounces the input: typing "abc" quickly
                // schedules a single search for "abc", one second after the last key.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 1000);
            }
        });
    }

    /**
     * Reads the search box when it fires, not when it was scheduled, so it searches the latest
     * text.
     */
    protected Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String key = searchBarView.getText().toString();
            searchFragment.search(key);
        }
    };
}
