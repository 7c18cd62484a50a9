/*
 * Base fragment that colours the header bar through a `BGTheme`, shows a title in the header and
 * turns lifecycle events into `onFragmentResume`/`onFragmentPause` hooks. The title comes from
 * `setTitle`, or from the activity intent's "title" extra if none was set. In `NORMAL` mode,
 * resume, pause and hidden-state changes trigger these hooks. In `TAB` mode the back view is
 * hidden and these three callbacks trigger no hooks.
 */
package com.quaviro.sled.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.BGTheme;

public abstract class CMBaseFragment extends BaseFragment {
    /**
     * `TAB` hides the back button and stops the lifecycle callbacks here from calling the resume
     * and pause hooks.
     */
    public enum Mode{
        NORMAL,
        TAB;
    }

    /**
     * Intent extra key; its value equals the literal key `initViews` reads.
     */
    public static String INTENT_TITLE_FLAG = "title";

    protected BGTheme theme;
    protected Mode mode = Mode.NORMAL;
    protected String title;
    protected TextView headBarTitleView;
    protected View headBarLayout;


    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    protected void initViews() {
        // The theme's init hook is routed to `initWithThemes`, so subclasses that override it take
        // part in theming.
        theme = new BGTheme(getBaseActivity()) {
            @Override
            protected void init() {
                initWithThemes();
            }
        };
        headBarLayout = findViewById(R.id.head_bar_layout);
        View headTitleView = findViewById(R.id.head_bar_title_view);
        if(headTitleView instanceof TextView){
            headBarTitleView = (TextView)headTitleView;
            // A title set through `setTitle` before `initViews` takes priority over the intent
            // extra.
            if(TextUtils.isEmpty(title)){
                title = getActivity().getIntent().getStringExtra("title");
            }
            if(!TextUtils.isEmpty(title)) {
                headBarTitleView.setText(title);
            }
        }

        if(mode == Mode.TAB){
            View backView = findViewById(R.id.back_view);
            if(backView != null){
                backView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initWithThemes() {
        if(headBarLayout != null) {
            theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Theme colours are applied again only when the global colour version differs from the one
        // this theme last used.
        if(theme != null && ATCompileUtil.ATColor.VERSION != theme.getVersion()) {
            theme.change(ATCompileUtil.ATColor.VERSION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden fragments are skipped here; their resume comes from `onHiddenChanged` when shown.
        if(this.isAdded() && !isHidden() && mode == Mode.NORMAL) {
            onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(!isHidden() && mode == Mode.NORMAL) {
            onFragmentPauseFromActivityPause();
        }
    }

    /**
     * A separate hook so subclasses can treat an activity pause differently from being hidden; by
     * default it is the same as `onFragmentPause`.
     */
    protected void onFragmentPauseFromActivityPause() {
        onFragmentPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show map to pause and resume only while the fragment is added and in `NORMAL`
        // mode.
        if(this.isAdded() && mode == Mode.NORMAL) {
            if(isHidden())
                onFragmentPause();
            else
                onFragmentResume();
        }
    }
}
