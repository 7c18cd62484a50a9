/*
 * Shows a swipeable onboarding guide built from image files in the app's assets, or goes straight
 * into the app when there are none. initData picks the asset folder "new" for a fresh install or
 * "update" otherwise. If "update" is empty, it falls back to "new". The pager shows one page per
 * file, the dot indicator follows the selected page, and only the last page shows the start
 * button. startApp clears the install and version flags, then opens either the main screen or the
 * login screen depending on login state.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.authentication.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.BitmapLoadUtil;
import com.quaviro.sled.view.GuideDotView;
import com.quaviro.sled.view.GuideViewPager;

import java.io.IOException;
import java.io.InputStream;

public class Guide2Activity extends CMBaseActivity {

    /**
     * Set once in initData; the pager reads root and paths for its page count and for the asset
     * path of each page.
     */
    private String root;
    private String[] paths;

    private GuideViewPager viewPager;
    private GuideDotView dotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are no guide images, no layout is set and the activity goes straight to
        // startApp.
        if(initData())
            setContentView(R.layout.activity_guide);
        else
            startApp();
    }

    private boolean initData() {
        boolean isData = false;
        try {
            if(AppSharedPreferences.isNewApp)
                root = "new";
            else
                root = "update";
            paths = getAssets().list(root);
            // The fallback applies only to the "update" folder. For example, with isNewApp false
            // and no files under "update", the files under "new" are used instead.
            if((paths == null || paths.length == 0) && !"new".equals(root)) {
                root = "new";
                paths = getAssets().list(root);
            }
            // An IOException leaves isData false, so onCreate skips the guide.
            isData = (paths != null && paths.length > 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isData;
    }

    @Override
    protected void initViews() {
        viewPager = (GuideViewPager) findViewById(R.id.anim_view);
        dotView = (GuideDotView) findViewById(R.id.dot_view);

        // One dot per asset file, so the indicator length always equals the pager's getCount().
        dotView.setLength(paths.length);

        bindViewPager();
    }

    @Override
    protected void initListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                dotView.setCurrIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void startApp()
    {
        // Both static flags are cleared before leaving, and initData reads isNewApp to pick the
        // folder.
        AppSharedPreferences.isNewApp = false;
        AppSharedPreferences.isNewVersion = false;
        if(ModuleApiManager.getAuthApi().isLogin()) {
            Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(Guide2Activity.this);
            startActivity(intent);
        }else{
            startActivity(new Intent(Guide2Activity.this, LoginActivity.class));
        }
        // Finishes the guide so Back from the next screen does not return to it.
        finish();
    }

    private void bindViewPager()
    {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View convertview = Guide2Activity.this.getLayoutInflater().inflate(R.layout.guide_page, null);
                container.addView(convertview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                View startView = convertview.findViewById(R.id.start_app);
                InputStream is = null;
                try {
                    is = getAssets().open(root + "/" + paths[position]);
                    Bitmap bm = BitmapLoadUtil.decode(is, convertview);
                    convertview.setBackgroundDrawable(new BitmapDrawable(bm));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not decoding succeeded; a failed open or decode leaves the
                    // page without a background image.
                    FileUtil.closeQuietly(is);
                }
                // Only the last page shows the start button; for example, with 3 files it appears
                // at position 2.
                startView.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                startView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startApp();
                    }
                });

                // The custom pager records each page view by position, and destroyItem looks the
                // view up by position instead of using the object argument.
                viewPager.setObjectForPosition(convertview, position);

                return convertview;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewPager.findViewFromObject(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return paths.length;
            }
        });
    }
}
