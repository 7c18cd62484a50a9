/*
 * Hosts three swipeable tabs (待办, 我的, 已办), each a list page in a ViewPager, under a custom
 * IndicatorView header. Pages are built on first instantiation and cached in listViews. Page 0
 * embeds a TWTodoListFragment that loads itself, while pages 1 and 2 are PageRefreshListViews that
 * tryLoadCurrentView loads at most once until loadedMap is cleared. Any of the five registered
 * broadcasts clears loadedMap and reloads only the visible page, so the other pages refresh when
 * they are next selected. Tapping a tab or swiping a page both move the indicator and recolor the
 * tab labels.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.TWDidListView;
import com.quaviro.sled.view.TWSelfListView;
import com.quaviro.sled.view.TWTodoListView;

import java.util.ArrayList;
import java.util.List;

public class TWMainFragment extends CMBaseFragment {

    protected View backView, searchView;

    protected IndicatorView tabsView;
    protected ViewPager listViewPager;
    /**
     * Tab labels in the order the indicator adapter built them, so each index matches a page
     * position. The list is cleared before the adapter is set.
     */
    protected List<TextView> tabTextViews = new ArrayList<>();

    /**
     * Page views by position. Each stays null until the pager first instantiates that page and is
     * then reused for later instantiations.
     */
    protected View[] listViews = new View[3];
    /**
     * Page list views already loaded since the last data-change broadcast. It is a list, not a
     * map, and is checked with contains.
     */
    protected List<View> loadedMap = new ArrayList<>();

    protected TWTodoListView todoListView;
    protected TWSelfListView selfListView;
    protected TWDidListView didListView;

    protected String deleteTodoId; //将要删除的id
    protected int deleteTodoType;

    // 广播
    protected BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When a view exists, marks every page stale but reloads only the current one.
            if(rootView != null){
                loadedMap.clear();
                tryLoadCurrentView();
            }
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tw_main_activity, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter filterNormal = new IntentFilter(TeamWorkUtil.CREATE_ACTION);
        filterNormal.addAction(TeamWorkUtil.SAVE_DRAFT_ACTION);
        filterNormal.addAction(TeamWorkUtil.DELETE_DRAFT_ACTION);
        filterNormal.addAction(TeamWorkUtil.SUBMIT_NEXT_ACTION);
        filterNormal.addAction(TeamWorkUtil.READED_ACTION);
        // No initial load here: page 0 loads itself, and the other pages load when they are first
        // selected.
        this.registerReceiver(dataChangedReceiver, filterNormal);
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(dataChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        searchView = findViewById(R.id.search_view);

        tabsView = (IndicatorView) findViewById(R.id.tabs_view);
        listViewPager = (ViewPager) findViewById(R.id.list_viewpager);

        tabTextViews.clear();
        tabsView.setAdapter(new IndicatorView.Adapter() {
            // Converted from dp to pixels once per adapter: 44dp tab height, 40dp indicator bar
            // width and 3dp bar height.
            int tabsHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 44f);
            int lineWidth = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 40f);
            int lineHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3f);

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(0xffffffff);
                // Shared by the container and the label: MATCH_PARENT wide, tabsHeight tall, with
                // weight 1 so the tabs split the header equally.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabsHeight);
                llp.weight = 1;
                linearLayout.setLayoutParams(llp);

                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(llp);
                tv.setGravity(Gravity.CENTER);
                Resources resource = getActivity().getResources();
                tv.setTextColor(resource.getColor(R.color.li_name_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resource.getDimensionPixelSize(R.dimen.li_name_size));

                // Positions 0 to 2 match the pager pages built in instantiateItem; any other
                // position would leave the label empty.
                switch (position) {
                    case 0:
                        tv.setText("待办");
                        break;
                    case 1:
                        tv.setText("我的");
                        break;
                    case 2:
                        tv.setText("已办");
                        break;
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the indicator directly and scrolls the pager with animation, which
                        // then fires onPageSelected to recolor the labels and load the page.
                        tabsView.setIndex(position);
                        listViewPager.setCurrentItem(position, true);
                    }
                });

                linearLayout.addView(tv, llp);

                View view = new View(getActivity());
                // An empty strip as tall as the indicator bar under the label, leaving room for
                // the bar drawn at the bottom.
                linearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));

                // Each getView call appends here, so indexes match positions only if each tab view
                // is built once per adapter.
                tabTextViews.add(tv);
                return linearLayout;
            }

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
                return 3;
            }

            @Override
            public View getIndicatorView() {
                RelativeLayout indicatorView = new RelativeLayout(getActivity());
                // As tall as a tab, with the 40dp by 3dp bar anchored at bottom centre, so the bar
                // sits under the middle of the selected tab.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tabsHeight);

                View view = new View(getActivity());
                view.setBackgroundColor(0xff0072c6);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lineWidth, lineHeight);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                indicatorView.addView(view, rlp);

                indicatorView.setLayoutParams(lp);
                return indicatorView;
            }
        });

        // Assumes setAdapter has already built the tab views; if the list is empty, get(0) throws
        // IndexOutOfBoundsException.
        tabTextViews.get(0).setTextColor(0xff52aef7);
        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabsView.setIndex(position);
                // Resets every label to grey before highlighting the selected one.
                for (TextView tv : tabTextViews)
                    tv.setTextColor(0xff333333);
                tabTextViews.get(position).setTextColor(0xff0072c6);
                // 加载当前页数据
                tryLoadCurrentView();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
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
                View view = listViews[position];
                // Built only on first use. Later calls, after destroyItem has detached the page,
                // add the cached view back, so its loaded data is kept.
                if (view == null) {
                    switch (position) {
                        case 0:
                            view = createTodoList();
                            break;
                        case 1:
                            view = createSelfList();
                            break;
                        case 2:
                            view = createDidList();
                            break;
                    }

                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    listViews[position] = view;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; the instance stays in listViews for reuse.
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

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens TWCreateFragment hosted in NormalFragmentActivity.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(),
                        TWCreateFragment.class);
                startActivity(intent);
            }
        });
    }

    protected void tryLoadCurrentView() {
        if (listViewPager.getCurrentItem() != 0) {//待办页由TWTodoListFragment自行加载
            // The cast is valid only for pages 1 and 2, which is why page 0 is excluded above.
            PageRefreshListView listView = (PageRefreshListView) listViews[listViewPager.getCurrentItem()];
            // Nothing loads while the page is not yet instantiated. Adding the page to loadedMap
            // before loading keeps a repeat call from starting a second load.
            if (listView != null && !loadedMap.contains(listView)) {
                loadedMap.add(listView);
                listView.loadData();
            }
        }
    }

    protected View createTodoList() {
        final FrameLayout frameLayout = new FrameLayout(getActivity());
        // The fragment transaction finds its container by this id, so the id must be set before
        // the replace runs.
        frameLayout.setId(R.id.web_view);
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the fragment is added on the first layout pass only, not on
                // every later pass.
                frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                TWTodoListFragment twTodoListFragment = new TodoListFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.web_view, twTodoListFragment);
                // commitAllowingStateLoss lets the commit proceed even after the activity state
                // has been saved; the change may then be lost on restore.
                ft.commitAllowingStateLoss();
            }
        });
        return frameLayout;
    }

    /**
     * The 待办 page: a named public class, as the fragment manager requires of the fragments it adds.
     */
    public static class TodoListFragment extends TWTodoListFragment {
        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // Hands the unReadTaskIdList extra, read through getIntent(), to the parent before
            // super.onViewCreated, so the list is in place when the parent sets up its view.
            setUnReadTaskIdList(getIntent().getStringArrayListExtra("unReadTaskIdList"));
            super.onViewCreated(view, savedInstanceState);
        }
    }

    protected View createSelfList() {
        // Creates a new list on each call; instantiateItem calls it only while listViews[1] is
        // still null.
        selfListView = new TWSelfListView(getActivity());
        return selfListView;
    }

    protected View createDidList() {
        // Same as createSelfList, for page 2.
        didListView = new TWDidListView(getActivity());
        return didListView;
    }
}
