/*
 * Shows one fixed location inside a fragment, using the selector layout. The location comes from
 * the host intent's longitude, latitude and addr extras. After the view is created, a runnable
 * posted 200 ms later builds a LocationInfo from those values and passes it to the location view's
 * addCurrentLocationView. Lifecycle calls and saved state are forwarded to the location view;
 * restored state is applied in onViewStateRestored.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.view.BDLocationView;

public class BDLocationViewFragment extends CMBaseFragment {

    protected String title;
    protected double longitude;
    protected double latitude;
    protected String addr;

    protected View toolbar;
    protected View backView;
    protected BDLocationView locationView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against any container.
        return inflater.inflate(R.layout.bdlocation_selector_activity, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // Missing coordinate extras fall back to 0.0.
        longitude = intent.getDoubleExtra("longitude", 0d);
        latitude = intent.getDoubleExtra("latitude", 0d);
        addr = intent.getStringExtra("addr");
        headBarTitleView.setText(title);
        // Title and coordinates are read before the delayed post, so the runnable uses the values
        // taken from the intent here.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // LocationInfo is an inner class, so it has to be created through the locationView
                // instance.
                BDLocationView.LocationInfo locationInfo = locationView.new LocationInfo();
                locationInfo.setLocation(longitude, latitude);
                locationInfo.setAddress(addr);
                locationView.addCurrentLocationView(locationInfo);
            }
        }, 200);
    }

    @Override
    protected void initViews() {
        super.initViews();
        toolbar = findViewById(R.id.head_bar_layout);
        backView = findViewById(R.id.back_view);
        locationView = (BDLocationView) findViewById(R.id.location_view);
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
    public void onResume() {
        locationView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        locationView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        locationView.destory();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        locationView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        locationView.onRestoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }
}
