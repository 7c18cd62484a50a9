/*
 * Plays a "scroll target to top" transition. A caller's view becomes a launcher: on click it
 * records the view's screen position, screenshots the current activity into a shared static bitmap
 * and opens this activity. Here the screenshot is shown over a content fragment built from a class
 * passed in the intent. The screenshot then scrolls up over 300 ms until the clicked view reaches
 * the top, is hidden, and the fragment is told the scroll ended. finish() replays the scroll in
 * reverse before actually closing, and onDestroy recycles the screenshot.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.quaviro.sled.fragment.ITargetScrollToTopFragment;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class TargetScrollToTopActivity extends CMBaseActivity {
    /**
     * Handed from the click listener in initWithTarget to the next instance of this activity
     * through this static field, not through the intent. onDestroy recycles it and sets it to
     * null.
     */
    public static Bitmap screenshotBitmap;

    protected ImageView screenshotView;
    protected ViewGroup contentLayout;

    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.target_scroll_to_top_activity);

        // screenshotView is read right after setContentView, so initViews must have assigned it by
        // then. A missing or recycled screenshot leaves the view empty, but the animation still
        // runs.
        if( screenshotBitmap != null && !screenshotBitmap.isRecycled() ) {
            screenshotView.setImageBitmap(screenshotBitmap);
        }

        // The scroll waits for the first layout because getLocationOnScreen in scrollToTop needs
        // the view placed. The listener removes itself, so it runs once.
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
        screenshotView = (ImageView) findViewById(R.id.screenshot_view);
        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
    }

    protected void initContentFragment() {
        try {
            // The extra holds a Fragment class that is created with newInstance, so the class
            // needs a public no-argument constructor. Any failure is only printed and fragment
            // stays null, which also skips the onScrollEnd callback.
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) getIntent().getSerializableExtra("contentFragment");
            fragment = fragmentClass.newInstance();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(contentLayout.getId(), fragment);
            // commitAllowingStateLoss lets the commit go through even if the activity's state was
            // already saved.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drawable's bitmap is the screenshotBitmap set in onCreate when one was given. The
        // isRecycled check below keeps it from being recycled twice.
        if( screenshotView.getDrawable() != null )
            ((BitmapDrawable)screenshotView.getDrawable()).getBitmap().recycle();
        screenshotView.setImageBitmap(null);
        if( screenshotBitmap != null && !screenshotBitmap.isRecycled() ) {
            screenshotBitmap.recycle();
            screenshotBitmap = null;
        }
    }

    /**
     * Example: the target was clicked at screen y=600 and screenshotView's top is at y=75. The
     * screenshot then scrolls from 0 to 525 px, which leaves the target's image at the top of
     * screenshotView.
     */
    protected void scrollToTop() {
        Intent intent = getIntent();
        intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);

        int[] location = new int[2];
        screenshotView.getLocationOnScreen(location);

        ValueAnimator animator = ValueAnimator.ofInt(0, y - location[1]).setDuration(300);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of the scroll the screenshot is hidden. If the fragment implements
                // ITargetScrollToTopFragment, it is told through onScrollEnd.
                screenshotView.setVisibility(View.INVISIBLE);
                if(fragment instanceof ITargetScrollToTopFragment) {
                    ITargetScrollToTopFragment scrollToTopFragment = (ITargetScrollToTopFragment)fragment;
                    scrollToTopFragment.onScrollEnd();
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (int) animation.getAnimatedValue();
                screenshotView.scrollTo(0, v);
            }
        });
    }

    @Override
    public void finish() {
        // Shows the screenshot again and scrolls it from the offset back to 0, the reverse of
        // scrollToTop. The real finish happens only when this animation ends, with no exit
        // transition.
        screenshotView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);

        int[] location = new int[2];
        screenshotView.getLocationOnScreen(location);

        ValueAnimator animator = ValueAnimator.ofInt(y - location[1], 0).setDuration(300);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                TargetScrollToTopActivity.super.finish();
                overridePendingTransition(0, 0);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (int) animation.getAnimatedValue();
                screenshotView.scrollTo(0, v);
            }
        });
    }

    /**
     * Works like initWithTarget with the search bar as the target. The textbox is made read-only
     * and its clicks are forwarded to the bar, so tapping the text field starts the transition
     * instead of editing.
     */
    public static Intent initWithSearchBar(Context context, Class<? extends Fragment> contentFragment, final SearchBarView searchBarView) {
        Intent intent = initWithTarget(context, contentFragment, searchBarView);
        searchBarView.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.makeReadOnlyTextView(searchBarView.getTextboxView());
                searchBarView.getTextboxView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchBarView.performClick();
                    }
                });
            }
        });
        return intent;
    }

    /**
     * Returns the intent and posts to the target's queue a click listener that fills in x and y
     * and starts the activity from CMBaseApplication.currentActivity. The same intent object is
     * reused for every click, so each click overwrites x and y.
     */
    public static Intent initWithTarget(Context context, Class<? extends Fragment> contentFragment, final View targetView) {
        final Intent targetScrollToTopActivityIntent = new Intent(context, TargetScrollToTopActivity.class);
        targetScrollToTopActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        targetScrollToTopActivityIntent.putExtra("contentFragment", contentFragment);

        final View.OnClickListener goSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                targetView.getLocationOnScreen(location);

                // The screenshot is taken at click time, before this activity starts, so it shows
                // the screen as the user left it.
                screenshotBitmap = GraphicsHelper.takeScreenShot(CMBaseApplication.currentActivity);

                targetScrollToTopActivityIntent.putExtra("x", location[0]);
                targetScrollToTopActivityIntent.putExtra("y", location[1]);
                CMBaseApplication.currentActivity.startActivity(targetScrollToTopActivityIntent);
            }
        };

        targetView.post(new Runnable() {
            @Override
            public void run() {
                targetView.setOnClickListener(goSearchListener);
            }
        });

        return targetScrollToTopActivityIntent;
    }
}
