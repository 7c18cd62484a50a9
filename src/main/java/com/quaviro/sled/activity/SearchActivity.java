/*
 * Implements a search screen that opens by sliding a screenshot of the previous screen instead of
 * playing a window transition. A host calls initStart with a SearchBarView, and that bar becomes a
 * read-only button. Clicking it stores a screenshot in the static screenshotBitmap, puts the bar's
 * screen position in the intent as x and y, and starts the activity. The new activity shows the
 * screenshot and scrolls it up by the bar's offset, then hides it and opens the keyboard; finish
 * plays the scroll backwards before really closing. An optional fragment class passed in the
 * intent fills the content area and receives the search bar.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import bingo.touch.newcore.utils.GraphicsHelper;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.ISearchFragment;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class SearchActivity extends CMBaseActivity {
    /**
     * Written by the click listener built in initStart and read in onCreate; onDestroy recycles
     * it, so each launch relies on a fresh capture taken at click time.
     */
    public static Bitmap screenshotBitmap;
    protected ImageView screenshotView;
    protected SearchBarView searchBarView;
    protected ViewGroup contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        if(screenshotBitmap != null && !screenshotBitmap.isRecycled()) {
            screenshotView.setImageBitmap(screenshotBitmap);
        }

        // Waits for the first layout so getLocationOnScreen in scrollToTop returns the view's real
        // position; the listener removes itself so the animation runs once.
        screenshotView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                screenshotView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollToTop();
            }
        });
        initContentFragment();
    }

    @Override
    protected void initViews() {
        super.initViews();
        screenshotView = (ImageView)findViewById(R.id.screenshot_view);
        searchBarView = (SearchBarView)findViewById(R.id.search_bar_view);
        contentLayout = (ViewGroup)findViewById(R.id.content_layout);
    }

    protected void initContentFragment() {
        try {
            // The extra is null when the intent came from initStartCustomSearchActivity, and then
            // no fragment is added; newInstance needs a public no-argument constructor, and any
            // failure is only printed.
            Class<Fragment> cls = (Class<Fragment>) getIntent().getSerializableExtra("contentFragment");
            if(cls != null) {
                Fragment fragment = cls.newInstance();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(contentLayout.getId(), fragment);
                ft.commitAllowingStateLoss();
                if(fragment instanceof ISearchFragment) {
                    ISearchFragment searchFragment = (ISearchFragment)fragment;
                    searchFragment.setSearchBar(searchBarView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field keeps pointing at the recycled bitmap, which is why every use checks
        // isRecycled first.
        if(screenshotBitmap != null && !screenshotBitmap.isRecycled()) {
            screenshotBitmap.recycle();
        }
    }

    protected void scrollToTop() {
        Intent intent = getIntent();
        int x = intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);
        final int[] location = new int[2];
        screenshotView.getLocationOnScreen(location);

        // Scrolls the screenshot from 0 to the bar's old y minus this view's top. Example: a bar
        // at y=240 on screen and a screenshotView at location[1]=80 give a 160 px scroll over 300
        // ms.
        ValueAnimator searchBarViewValueAnimator = ValueAnimator.ofInt(0, y -location[1]).setDuration(300);
        searchBarViewValueAnimator.start();
        searchBarViewValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the slide ends, the screenshot is hidden to reveal the live layout, and the
                // keyboard opens on the textbox.
                screenshotView.setVisibility(View.INVISIBLE);
                InputMethodManager.showSoftInput(searchBarView.getTextboxView());
            }
        });
        searchBarViewValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int to = (int)valueAnimator.getAnimatedValue();
                screenshotView.scrollTo(0, to);
            }
        });
    }

    @Override
    public void finish() {
        // The screenshot is shown again so the reverse scroll, from the same offset back to 0, is
        // visible.
        screenshotView.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        int x = intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);
        final int[] location = new int[2];
        screenshotView.getLocationOnScreen(location);
        ValueAnimator searchBarViewValueAnimator = ValueAnimator.ofInt(y -location[1], 0).setDuration(300);
        searchBarViewValueAnimator.start();
        searchBarViewValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The real finish happens only after the 300 ms animation;
                // overridePendingTransition(0, 0) drops the system exit animation.
                SearchActivity.super.finish();
                overridePendingTransition(0, 0);
            }
        });

        searchBarViewValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int to = (int)valueAnimator.getAnimatedValue();
                screenshotView.scrollTo(0, to);
            }
        });
    }

    public static Intent makeIntent(Context context, Class<? extends SearchActivity> activityClass, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, activityClass);
        // Suppresses the entry window animation, since the screenshot scroll replaces it; the
        // fragment class travels as a Serializable extra and may be null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("contentFragment", fragmentClass);
        return  intent;
    }

    public static void initStartCustomSearchActivity(Class<? extends SearchActivity> searchActivityClass, SearchBarView searchBarView) {
        Intent intent = SearchActivity.makeIntent(CMBaseApplication.currentActivity, searchActivityClass, null);
        initStart(intent, searchBarView);
    }

    public static void initStart(Class<? extends Fragment> searchFragmentClass, SearchBarView searchBarView) {
        final Intent intent = SearchActivity.makeIntent(CMBaseApplication.currentActivity, SearchActivity.class, searchFragmentClass);

        initStart(intent, searchBarView);
    }

    /**
     * The wiring is posted to the bar's message queue, so it runs after the current UI work
     * finishes rather than immediately.
     */
    public static void initStart(final Intent searchActivityIntent, final SearchBarView searchBarView) {
        final View.OnClickListener goSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int[] location = new int[2];
                searchBarView.getLocationOnScreen(location);
                // Position and screenshot are taken at click time, so scrollToTop can line the
                // picture up with where the bar was then; CMBaseApplication.currentActivity must
                // be the screen showing the bar.
                SearchActivity.screenshotBitmap = GraphicsHelper.takeScreenShot(CMBaseApplication.currentActivity);
                searchActivityIntent.putExtra("x", location[0]);
                searchActivityIntent.putExtra("y", location[1]);
                CMBaseApplication.currentActivity.startActivity(searchActivityIntent);
            }
        };

        searchBarView.post(new Runnable() {
            @Override
            public void run() {
        ViewUtil.makeReadOnlyTextView(searchBarView.getTextboxView());
        searchBarView.setOnClickListener(goSearchListener);
        searchBarView.getTextboxView().setOnClickListener(goSearchListener);}});
    }
}
