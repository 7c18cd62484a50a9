/*
 * Shows the app market screen: a swipeable pager of three app lists kept in step with a segment
 * control, plus back and search buttons. The first page is a paged app list whose header is a
 * banner of recommended apps. The banner is fetched asynchronously, each banner image opens that
 * app's detail screen, and a row of dots follows the current banner. The base class calls
 * onCreateView2 and then initViews and initListeners, so the views found in initViews exist before
 * listeners attach. The banner fields are set only when the first page is built, and loadHot
 * writes through them.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.link.moel.AppHotModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AppCategoryListView;
import com.quaviro.sled.view.AppFuncView;
import com.quaviro.sled.view.AppListView;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.SegmentView;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppMarketFragment extends CMBaseFragment {

    protected View backView;
    protected View searchView;
    protected SegmentView segmentView;
    protected ViewPager listViewPager;

    /**
     * Banner header, its pager and its dots; they stay null until createAppView first builds page
     * 0.
     */
    protected View hotView;
    protected ViewPager hotViewPager;
    protected IndicatorView hotIndicatorView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.app_market,null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every AppFuncView anywhere under the root, on any of the built pages, is told to refresh
        // its status on each resume, so it is redone when the user comes back from the detail or
        // search screen.
        for (AppFuncView funcView : ViewUtil.findViewsByType(rootView,AppFuncView.class)){
            funcView.updateStatus();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        searchView = findViewById(R.id.search_view);
        segmentView = (SegmentView) findViewById(R.id.segment_view);
        listViewPager = (ViewPager) findViewById(R.id.list_viewpager);

        // Two listeners keep the segment control and the pager in step: picking a segment scrolls
        // the pager with animation, and a swipe sets the segment's index.
        segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener() {
            @Override
            public void onChanged(SegmentView segmentView, int index) {
                listViewPager.setCurrentItem(index,true);
            }
        });
        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                segmentView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        listViewPager.setAdapter(new PagerAdapter() {

            // Pages are built on first use and cached here, so a page that the pager drops in
            // destroyItem is re-added later as the same view with its loaded list intact. The
            // array length of three is also the page count.
            View[] views = new View[3];
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                return views.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views[position];
                if(view == null) {
                    // Index 0 is the app list with the banner header, 1 is the list from
                    // createTopView and 2 is the category list; getCount keeps positions within 0
                    // to 2, so one case always matches.
                    switch (position) {
                        case 0: {
                            view = createAppView();
                            break;
                        }
                        case 1: {
                            view = createTopView();
                            break;
                        }
                        case 2: {
                            view = createCategoryView();
                            break;
                        }
                    }

                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    views[position] = view;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view from the container; the reference stays in views, so the
                // page is not rebuilt next time.
                container.removeView((View)object);
            }
        });
    }

    /**
     * Requests the recommended apps and fills the banner when the response arrives. It must run
     * after hotView, hotViewPager and hotIndicatorView are set, because the success callback
     * writes to all three.
     */
    protected void loadHot(){
        String url = "odata/$query?q=market.getAppRecommends&$inlinecount=allpages&x$verbose=1&supportPlat=2";
        new HttpRequestClient.HttpRequestClientAsyncTask(url, HttpRequest.HttpType.GET,null) {

            List<AppHotModel> hotModels;
            @Override
            public void handleSuccess(JSONObject d) {
                super.handleSuccess(d);
                try {
                    // Each entry of "results" is copied into a new AppHotModel by
                    // ModelHelper.fill, in array order, which becomes the banner page order. A
                    // parse or fill error falls to the catch at the end, which prints it and
                    // leaves the banner without an adapter.
                    hotModels = new ArrayList<>();
                    JSONArray jsonArray = d.getJSONArray("results");
                    int len = jsonArray.length();
                    for (int i=0;i<len;i++){
                        AppHotModel hotModel = new AppHotModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        hotModels.add(hotModel);
                        ModelHelper.fill(hotModel,jsonObject);
                    }
                    // With an empty result no adapter is set, so the header keeps its current
                    // height and shows no images.
                    if(hotModels.size()>0){
                        hotViewPager.setAdapter(new PagerAdapter() {

                            // One slot per recommended app; each image view is made the first time
                            // its page is shown and is then reused.
                            ImageView[] views = new ImageView[hotModels.size()];
                            @Override
                            public boolean isViewFromObject(View view, Object o) {
                                return view == o;
                            }

                            @Override
                            public int getCount() {
                                return views.length;
                            }

                            @Override
                            public Object instantiateItem(ViewGroup container, int position) {
                                ImageView view = views[position];
                                if(view == null) {
                                    final AppHotModel model = hotModels.get(position);
                                    view = new ImageView(getActivity());
                                    final ImageView finalImageView = view;
                                    // The image loads asynchronously. finalImageView is used
                                    // inside the callback because the callback's own view
                                    // parameter hides the outer name.
                                    ImageLoader.getInstance().loadImage(HttpRequestClient.getFileUrl(model.getImagePath()), new EmptyImageLoadingListener(){
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            // grow the header to fit the image at the header's width
                                            int height = (int)(hotView.getWidth()*1.0/loadedImage.getWidth()*loadedImage.getHeight());
                                            // Worked example: a header 1080 px wide and an image
                                            // of 720x360 give 1080.0/720*360 = 540. The 1.0 factor
                                            // keeps the division in floating point. Taking the max
                                            // means the header only grows, so the tallest image
                                            // loaded so far sets its height. A WRAP_CONTENT or
                                            // MATCH_PARENT height is negative, so it is replaced
                                            // by the computed one.
                                            ViewGroup.LayoutParams vlp = hotView.getLayoutParams();
                                            vlp.height = Math.max(vlp.height,height);

                                            finalImageView.setImageBitmap(loadedImage);
                                            hotView.setLayoutParams(vlp);
                                        }
                                    });
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A tap opens the app's detail, which reads the
                                            // app id from the "appId" extra.
                                            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), AppDetailFragment.class);
                                            intent.putExtra("appId",model.getAppId());
                                            startActivity(intent);
                                        }
                                    });

                                    // A touch on a banner image stops the outer pager from taking
                                    // the gesture. Returning false still lets the click listener
                                    // and the banner pager handle the event.
                                    view.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            listViewPager.requestDisallowInterceptTouchEvent(true);
                                            return false;
                                        }
                                    });
                                    views[position] = view;
                                }
                                // The white background is applied every time the page is attached,
                                // for both new and cached views.
                                view.setBackgroundColor(0xFFFFFFFF);
                                container.addView(view);
                                return view;
                            }

                            @Override
                            public void destroyItem(ViewGroup container, int position, Object object) {
                                container.removeView((View)object);
                            }
                        });
                        // One dot per recommended app, each with 3 dp margins on all sides.
                        // getItem carries no data and the id is just the position. The view from
                        // getIndicatorView uses dot_abled and the per-item views use dot_unabled;
                        // IndicatorView decides how they are placed.
                        hotIndicatorView.setAdapter(new IndicatorView.Adapter() {
                            int margin1 = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP,3),
                                    margin2 = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP,3);
                            @Override
                            public int getCount() {
                                return hotModels.size();
                            }

                            @Override
                            public Object getItem(int i) {
                                return null;
                            }

                            @Override
                            public long getItemId(int i) {
                                return i;
                            }

                            @Override
                            public View getIndicatorView() {
                                ImageView indicatorView = new ImageView(getActivity());
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                indicatorView.setLayoutParams(lp);
                                indicatorView.setImageResource(R.drawable.dot_abled);
                                return indicatorView;
                            }

                            @Override
                            public View getView(int i, View view, ViewGroup viewGroup) {
                                ImageView iv = new ImageView(getActivity());
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                llp.setMargins(margin1,margin2,margin1,margin2);
                                iv.setLayoutParams(llp);
                                iv.setImageResource(R.drawable.dot_unabled);
                                return iv;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Back closes the hosting activity through the base class's finish.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(),AppSearchFragment.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds page 0: an app list paged through AppBusiness.getAppList, with the banner as its list
     * header. loadRemoteData returns null when the call throws.
     */
    protected View createAppView(){
        AppListView appListView = new AppListView(getActivity()) {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip) {
                List<AppModel> list = null;
                try {
                    list = AppBusiness.getAppList(top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }
        };

        final ListView listView = appListView.getActualListView();
        hotView = inflater.inflate(R.layout.app_hot,null);
        hotViewPager = (ViewPager) hotView.findViewById(R.id.hot_viewpager);
        hotIndicatorView = (IndicatorView) hotView.findViewById(R.id.hot_indicator_view);
        hotIndicatorView.setAnimEnabled(false);
        hotViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                hotIndicatorView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A touch on the banner asks both the outer pager and the list not to intercept it, so a
        // horizontal banner swipe is not taken as a page switch or as a list scroll. Returning
        // false leaves the event to the banner pager itself.
        hotViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listViewPager.requestDisallowInterceptTouchEvent(true);
                listView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // This call must follow the three banner assignments above. The request is asynchronous,
        // so its results arrive after this method has returned and the header has already been
        // added to the list.
        loadHot();
        appListView.getActualListView().addHeaderView(hotView);

        appListView.bindListView();
        return appListView;
    }

    /**
     * Builds page 1 from AppBusiness.getAppTopList and binds it with bindListView(true) instead of
     * the no-argument form; null is returned when the call throws.
     */
    protected View createTopView(){
        AppListView appListView = new AppListView(getActivity()) {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip) {
                List<AppModel> list = null;
                try {
                    list = AppBusiness.getAppTopList(top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }
        };
        appListView.bindListView(true);
        return appListView;
    }

    /**
     * Builds page 2, the category list, and binds it right after construction.
     */
    protected View createCategoryView(){
        AppCategoryListView categoryListView = new AppCategoryListView(getActivity());
        categoryListView.bindListView();
        return categoryListView;
    }
}
