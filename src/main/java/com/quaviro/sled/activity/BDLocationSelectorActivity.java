/*
 * Lets the user pick a location on a BDLocationView and returns its longitude, latitude and
 * address as the activity result. The title and whether the map can be dragged come from intent
 * extras. A watchdog runnable, checkLocation, is scheduled for eleven seconds later. A location
 * update or a failure callback cancels it; if it fires, it shows a failure toast and finishes. The
 * OK view stays invisible until a location arrives, so curLocationInfo is set before it can be
 * tapped. Lifecycle calls and saved state are forwarded to the location view.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.common.R;
import com.quaviro.sled.view.BDLocationView;

public class BDLocationSelectorActivity extends CMBaseActivity {

    protected String title;
    protected boolean canDrag;

    protected View toolbar;
    protected View backView;
    protected View okView;
    protected BDLocationView locationView;

    protected BDLocationView.LocationInfo curLocationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bdlocation_selector_activity);

        // 1000 * 11 is 11,000 ms; if no location callback arrives by then, checkLocation reports
        // failure and closes the screen.
        locationView.postDelayed(checkLocation, 1000 * 11);
        locationView.addCurrentLocationView();
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        canDrag = intent.getBooleanExtra("canDrag", false);
        headBarTitleView.setText(title);
        locationView.setCanDrag(canDrag);
    }

    protected Runnable checkLocation = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), "获取位置信息失败", Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        toolbar = findViewById(R.id.head_bar_layout);
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        locationView = (BDLocationView) findViewById(R.id.location_view);

        okView.setVisibility(View.INVISIBLE);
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
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller reads these back under the keys longitude, latitude and addr.
                intent.putExtra("longitude", curLocationInfo.getLongitude());
                intent.putExtra("latitude", curLocationInfo.getLatitude());
                intent.putExtra("addr", curLocationInfo.getAddress());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        locationView.setOnBDLocationViewListener(new BDLocationView.OnBDLocationViewListener() {
            @Override
            public void onLocationInfoChanged(BDLocationView.LocationInfo li) {
                locationView.removeCallbacks(checkLocation);
                curLocationInfo = li;
                toolbar.setVisibility(View.VISIBLE);
                okView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail() {
                locationView.removeCallbacks(checkLocation);
                // The pending watchdog is cancelled before it is run directly here, so the toast
                // and finish happen only once.
                checkLocation.run();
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
        // Removing the watchdog stops it from firing after the activity has been destroyed.
        locationView.removeCallbacks(checkLocation);
        locationView.destory();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        locationView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        locationView.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
}
