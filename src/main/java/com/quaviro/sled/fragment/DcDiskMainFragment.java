/*
 * Shows the disk home screen: a disabled search bar whose overlay opens a separate search screen,
 * a link to the user's own disk browser, and a three-page pager kept in step with a segment
 * control. Pages are built lazily by the adapter and cached in listViews. Page 0 loads itself when
 * it is created, while pages 1 and 2 load once, on first selection, as tracked by loadedMap. A
 * disk-file-change broadcast reloads page 0 and clears loadedMap, so the other pages reload when
 * they are next selected.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.listview.DcDiskSearchListView;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.DcDiskMainView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.SegmentView;

import java.util.ArrayList;
import java.util.List;

public class DcDiskMainFragment extends CMBaseFragment{
    protected View backView;
    protected View selfDiskView;
    protected DcDiskMainView dcDiskMainView;
    protected SearchBarView searchBarView;
    protected View searchBarMaskView;
    protected SegmentView segmentView;
    protected ViewPager listViewPager;
    /**
     * Page cache indexed by pager position: 0 is the main view, 1 the shared-to-me list and 2 the
     * shared-from-me list. Its length is also the page count.
     */
    protected View[] listViews = new View[3];
    /**
     * Pages whose data has already been requested. A page is loaded again only after it has left
     * this list.
     */
    protected List<View> loadedMap = new ArrayList<>();
    /**
     * On a disk-file change it reloads the main page directly and forgets which other pages were
     * loaded. Those pages then reload the next time they are selected, not at once.
     */
    protected BroadcastReceiver diskFileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dcDiskMainView.loadData();
            loadedMap.clear();
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dc_disk_main_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy, so change broadcasts arrive for the whole
        // life of the view.
        registerReceiver(diskFileChangedReceiver, new IntentFilter(DiskFileModel.DISK_FILE_CHANGED_ACTION));
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(diskFileChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        selfDiskView = findViewById(R.id.self_disk_view);
        searchBarView  = (SearchBarView)findViewById(R.id.search_bar_view);
        searchBarMaskView  = findViewById(R.id.search_bar_mask_view);
        segmentView  = (SegmentView)findViewById(R.id.segment_view);
        listViewPager = (ViewPager)findViewById(R.id.list_viewpager);

        searchBarView.setHint("点击搜索");
        // The text box is disabled so no typing happens here; the mask view laid over it takes the
        // tap instead.
        searchBarView.getTextboxView().setEnabled(false);

        searchBarMaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSearch();
            }
        });

        segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener() {
            @Override
            public void onChanged(SegmentView view, int index) {
                // Smooth-scrolls the pager; the pager's page-selected callback then loads the page
                // if needed.
                listViewPager.setCurrentItem(index, true);
            }
        });
        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the segment control in step when the user swipes instead of tapping a
                // segment.
                segmentView.setIndex(position);
                tryLoadCurrentView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        listViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return listViews.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each position's view is created once and reused. destroyItem only detaches it,
                // so its loaded data survives while it is off screen.
                View view = listViews[position];
                if(view == null){
                    switch (position) {
                        case 0:
                            view = createMainView();
                            break;
                        case 1:
                            view = createShareToMeView();
                            break;
                        case 2:
                            view = createShareFromMeView();
                            break;
                    }

                    // Positions 0 to 2 each have a case, and getCount limits positions to those
                    // three.
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    listViews[position] = view;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selfDiskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the disk browser only when a network is available; otherwise it shows a
                // short toast and does not navigate.
                if(NetworkUtil.checkNetwork(getActivity())){
                    ModuleApiManager.getDiskApi().goDiskBrowse(getActivity(), 0);
                }else{
                    Toast.makeText(getActivity(), "当前网络不可用，请检查你的网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchBarMaskView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing below runs only on the first layout pass.
                searchBarMaskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // A mask with no height copies the search bar's measured height, so its tap area
                // covers the bar. The cast assumes the mask sits in a FrameLayout.
                if(searchBarMaskView.getHeight() == 0) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) searchBarMaskView.getLayoutParams();
                    flp.height = searchBarView.getHeight();
                    searchBarMaskView.setLayoutParams(flp);
                }
            }
        });
    }

    protected void gotoSearch() {
        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), DcDiskSearchFragment.class);
        startActivity(intent);
    }

    protected void tryLoadCurrentView(){
        // Page 0 is skipped because createMainView already loads it and the change receiver
        // reloads it directly.
        if(listViewPager.getCurrentItem() != 0) {
            View view = listViews[listViewPager.getCurrentItem()];
            // The view is marked before loading, so repeated selections of the same page cause at
            // most one load until loadedMap is cleared.
            if (!loadedMap.contains(view)) {
                loadedMap.add(view);
                if (view instanceof PageRefreshListView) {
                    ((PageRefreshListView) view).loadData();
                } else if(view instanceof DcDiskMainView){
                    ((DcDiskMainView) view).loadData();
                }
            }
        }
    }

    protected View createMainView(){
        dcDiskMainView = new DcDiskMainView(getActivity());
        // Loads as soon as it is built, which is why tryLoadCurrentView leaves page 0 alone.
        dcDiskMainView.loadData();

        dcDiskMainView.setOnImageItemViewTouchListener(new DcDiskMainView.OnImageItemViewTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Stops the pager from intercepting the rest of this gesture, so drags on image
                // items are not taken as page swipes. Returning false leaves the event to the
                // item's own handling.
                listViewPager.requestDisallowInterceptTouchEvent(true);
                return false;
            }

        });
        return dcDiskMainView;
    }

    protected View createShareToMeView(){
        DcDiskSearchListView refreshListView = new DcDiskSearchListView(getActivity());
        // Only sets the search type; the load happens in tryLoadCurrentView when this page is
        // first selected.
        refreshListView.setSearchType(DcDiskSearchListView.SearchType.SHARE_TO_ME);

        return refreshListView;
    }

    protected View createShareFromMeView(){
        DcDiskSearchListView refreshListView = new DcDiskSearchListView(getActivity());
        // Loaded lazily on first selection, like page 1.
        refreshListView.setSearchType(DcDiskSearchListView.SearchType.SHARE_FROM_ME);

        return refreshListView;
    }
}
