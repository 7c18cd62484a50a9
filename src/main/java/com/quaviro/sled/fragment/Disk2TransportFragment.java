/*
 * Hosts a two-tab screen that switches between the download list and the upload list fragments.
 * initViews builds the tab strip through an IndicatorView adapter, wires pager page changes back
 * to the strip, and attaches a FragmentPagerAdapter over two prebuilt fragments. Tab clicks and
 * pager swipes both go through the pager: a click sets the indicator and pager position, and
 * onPageSelected then moves the indicator and recolours the tab texts. tabTextViews is shared
 * between tab creation and recolouring, so its order must match tab positions.
 */
package com.quaviro.sled.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.IndicatorView;

import java.util.ArrayList;
import java.util.List;

public class Disk2TransportFragment extends CMBaseFragment {
    protected View backView;
    protected IndicatorView tabsView;
    protected ViewPager viewPager;

    /**
     * Filled by the tab adapter's getView in position order; onPageSelected reads it by pager
     * position.
     */
    protected List<TextView> tabTextViews = new ArrayList<>();
    /**
     * ARGB colour used for the selected tab's text and for the indicator line.
     */
    protected int tabSelectedColor = 0xFF0072C5;
    protected Fragment []fragmentList;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_transport_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        tabsView = (IndicatorView) findViewById(R.id.tabs_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Reset before the adapter builds the tabs so that entries 0 and 1 here stay aligned with
        // tab positions 0 and 1.
        tabTextViews.clear();

        tabsView.setAdapter(new IndicatorView.Adapter() {
            // Converted from dip to pixels once per adapter: 44 dip for the tab row and 2 dip for
            // the indicator line.
            int tabsHeight = (int) UnitConverter.applyDimension(getActivity(),
                    TypedValue.COMPLEX_UNIT_DIP, 44);
            int lineHeight = (int) UnitConverter.applyDimension(getActivity(),
                    TypedValue.COMPLEX_UNIT_DIP, 2);

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Fixed at two to match the two labels in the switch below and the two pages in
                // fragmentList; a third tab would need all three changed together.
                return 2;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.WHITE);
                // The same params give both the cell and the label the full tab height; with
                // weight 1 inside the vertical cell, the label takes the space left above the
                // strip added below.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, tabsHeight);
                llp.weight = 1;
                linearLayout.setLayoutParams(llp);

                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(llp);
                tv.setGravity(Gravity.CENTER);
                Resources resource = getActivity().getResources();
                tv.setTextColor(0xFF808080);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resource.getDimensionPixelSize(R.dimen.li_name_size));
                switch (position){
                    case 0:
                        tv.setText("下载列表");
                        break;
                    case 1:
                        tv.setText("上传列表");
                        break;
                }
                // A click moves the indicator at once and scrolls the pager smoothly; the pager's
                // onPageSelected then recolours the labels, so this listener does not.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tabsView.setIndex(position);
                        viewPager.setCurrentItem(position, true);
                    }
                });
                linearLayout.addView(tv, llp);

                // Empty strip of indicator height under the label, keeping the text clear of the
                // bottom line drawn by getIndicatorView.
                View view = new View(getActivity());
                linearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));

                tabTextViews.add(tv);
                return linearLayout;
            }

            @Override
            public View getIndicatorView() {
                // The indicator is a full-height container with a coloured line of lineHeight
                // pinned to its bottom and spanning its width.
                RelativeLayout indicatorView = new RelativeLayout(getActivity());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight);

                View view = new View(getActivity());
                view.setBackgroundColor(tabSelectedColor);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                indicatorView.addView(view, rlp);
                indicatorView.setLayoutParams(lp);
                return indicatorView;
            }
        });

        // The pager starts on page 0, so the first tab begins in the selected colour.
        tabTextViews.get(0).setTextColor(tabSelectedColor);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every label is first reset to the unselected colour, then only the label at the
                // new position is coloured; moving to page 1 resets label 0 and colours label 1.
                tabsView.setIndex(position);

                for(TextView tv : tabTextViews){
                    tv.setTextColor(0xFF808080);
                }

                tabTextViews.get(position).setTextColor(tabSelectedColor);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // FragmentPagerAdapter asks getItem only for positions whose fragment its manager does not
        // already hold, and then gets these instances by position.
        fragmentList = new Fragment[]{
                new Disk2DownloadListFragment(),
                new Disk2UploadListFragment()
        };

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList[position];
            }

            @Override
            public int getCount() {
                return fragmentList.length;
            }
        });

        // After a 20 ms delay, an "index" extra from the intent picks the starting page; a missing
        // extra or 0 keeps the first page, and a positive value jumps there without smooth
        // scrolling.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = getIntent().getIntExtra("index", 0);
                if(index > 0)
                    viewPager.setCurrentItem(index);
            }
        }, 20);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // The back control defers to onBackPressed.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
