/*
 * Hosts a disk browser whose top bar either offers a pull-down menu of four sections or, inside a
 * folder, shows a directory title with a back button. switchViewType creates each section's child
 * fragment on first use, caches it in fragmentArray by section number and afterwards only hides
 * and shows it. onGoNextFragmentListener is handed to every child at creation; it swaps to the
 * directory bar, and onBackPressedIntercept pops the child back stack and restores the pull-down
 * bar when the last entry goes. Section labels load on a worker thread from a per-user cache or
 * the SDK and are applied on the UI thread. getFullPath joins the paths of the root and back-stack
 * fragments with "/".
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskSortModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Disk2MainFragment extends TabItemFragment {

    /**
     * Passed as-is to each child fragment at creation; within this class it is only assigned its
     * initial NORMAL value.
     */
    public enum OperateMode{
        NORMAL,
        SELECT
    }

    protected View pullDownBarLayout;       // 首页翻开的布局
    protected TextView titleView;
    protected View rightHoldView;
    protected View arrowView;

    protected View directoryTitleBarLayout;
    protected View directoryBackView;
    protected TextView directoryTitleView;

    protected View viewTypeChooseView;
    protected MaskView viewTypeMaskView;
    protected LinearLayout viewTypeChooseLayout;
    protected TextView commonItemView;
    protected TextView teamItemView;
    protected TextView departmentItemView;
    protected TextView myselfItemView;

    /**
     * Also the key into fragmentArray; switchViewType builds a generic Disk2FileListFragment for
     * any number outside 0 to 3.
     */
    protected int viewType;    // 0 : 个人， 1 : 团队 ， 2 : 部门 ， 3 : 公共 ，
    protected OperateMode operateMode = OperateMode.NORMAL;
    /**
     * One child per section, added to fragment_layout once and then only hidden or shown, so a
     * section keeps its state when the user switches away and back.
     */
    protected HashMap<Integer , CMBaseFragment> fragmentArray = new HashMap<Integer , CMBaseFragment>();
    /**
     * Milliseconds, shared by the menu slide, the mask fade and the arrow rotation so the three
     * stay in step.
     */
    protected long animDura = 300;
    /**
     * Read when the fragment object is built, so login info must already exist then; it also keys
     * the section-name cache per account.
     */
    protected String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    /**
     * Top-level fragment of the current section; back handling returns to it when one back-stack
     * entry remains, and getFullPath starts from it.
     */
    protected Fragment lastRootFragment;
    protected Disk2OrgFileListFragment departFragment;
    /**
     * Read only when a child is created, so assigning it after a section's fragment exists does
     * not reach that fragment.
     */
    protected Method.Action1<DiskModel> onDiskModelSelectedListener;
    
    /**
     * Only updates this host: the directory bar replaces the pull-down bar, its title comes from
     * the new fragment's getTitle, and the changeCurrentFragment hook runs.
     */
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener = new Method.Action1<CMBaseFragment>() {
        @Override
        public void invoke(CMBaseFragment fragment) {
        	setBarLayout(false);
        	setTitleBarViews(fragment);
            changeCurrentFragment(fragment);
        }
    };
    /**
     * Copied into each child at creation, like operateMode.
     */
    protected boolean readOnly = false;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_main_fragment, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Opens the personal section; setTitleBarViews inside writes to directoryTitleView, so the
        // views must already be bound.
        this.switchViewType(0);
        // Reloads the section labels when a sort-name broadcast arrives.
        BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(CommonStatic.ACTION_DISK_SORT_NAME))
					initSortName();
			}
		};
		registerReceiver(receiver, new IntentFilter(CommonStatic.ACTION_DISK_SORT_NAME));
    }

    @Override
    protected void initViews() {
        super.initViews();

        pullDownBarLayout = findViewById(R.id.pull_down_bar_layout);
        titleView = (TextView) findViewById(R.id.title_view);
        rightHoldView = findViewById(R.id.right_hold_view);
        arrowView = findViewById(R.id.arrow_view);

        directoryTitleBarLayout = findViewById(R.id.directory_title_bar_layout);
        directoryBackView = findViewById(R.id.directory_back_view);
        directoryTitleView = (TextView) findViewById(R.id.directory_title_view);

        viewTypeChooseView = findViewById(R.id.view_type_choose_view);
        viewTypeMaskView = (MaskView) findViewById(R.id.view_type_mask_view);
        viewTypeChooseLayout = (LinearLayout) findViewById(R.id.view_type_choose_layout);
        commonItemView = (TextView) findViewById(R.id.common_item_view);
        teamItemView = (TextView) findViewById(R.id.team_item_view);
        departmentItemView = (TextView) findViewById(R.id.department_item_view);
        myselfItemView = (TextView) findViewById(R.id.myself_item_view);
        // Started only after the four item views and titleView are bound, because its UI callback
        // writes into them.
        initSortName();
    }
    /**
     * Labels from the first DiskSortModel replace the menu texts; nothing is returned, results
     * arrive later on the UI thread.
     */
    private void initSortName(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    List<DiskSortModel> tmpData = loadCache();
                    List<DiskSortModel> list;
                    // The SDK is asked only when no cache entry exists for this user; a cached
                    // list, even an empty one, is used as it is and nothing is fetched.
                    if (tmpData == null) {
                        List<DiskSortModel> data = DiskSdkClient.getInstance().getSortName();
                        saveCache(data);
                        list = data;
                    } else
                        list = tmpData;
                    // With no data the labels keep their layout text.
                    if (list == null || list.isEmpty())
                        return;
                    final List<DiskSortModel> finalList = list;
                    // View updates must run on the main thread, so the list is captured as final
                    // and posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only element 0 is read; the private name also sets the bar title
                            // because section 0 is the one shown at start, and each name is
                            // null-checked so a missing one leaves the current text.
                            if (finalList.get(0).getPrivateName() != null) {
                                myselfItemView.setText(finalList.get(0).getPrivateName());
                                titleView.setText(finalList.get(0).getPrivateName());
                            }
                            if (finalList.get(0).getTeamName() != null)
                                teamItemView.setText(finalList.get(0).getTeamName());
                            if (finalList.get(0).getOrgName() != null)
                                departmentItemView.setText(finalList.get(0).getOrgName());
                            if (finalList.get(0).getPublicName() != null)
                                commonItemView.setText(finalList.get(0).getPublicName());

                        }
                    });
                }catch (Exception e){
                    // Cache or SDK failures are only printed; the labels stay unchanged.
                    e.printStackTrace();
                }
            }
        }.start();

    }

    protected List<DiskSortModel> loadCache(){
        // Stored under the "diskSortNameCache" name and the user id, so accounts do not share
        // labels; initSortName treats a null result as no cache.
        return (List<DiskSortModel>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "diskSortNameCache", userId);
    }

    protected void saveCache(List<DiskSortModel> data){
        // Writes whatever the SDK returned, so the next initSortName reads it instead of calling
        // the SDK.
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "diskSortNameCache", userId, data);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        
        directoryBackView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Disk2MainFragment.this.onBackPressed();
            }
        });
        
        viewTypeChooseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Disk2MainFragment.this.toggleViewTypeChooseLayout();
            }
        });

        viewTypeMaskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideViewTypeChooseLayout();
            }
        });

        // The numbers passed to changeViewType follow the same section numbering as viewType.
        myselfItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2MainFragment.this.changeViewType(v, 0);
            }
        });

        teamItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2MainFragment.this.changeViewType(v, 1);
            }
        });

        departmentItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2MainFragment.this.changeViewType(v, 2);
            }
        });

        commonItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2MainFragment.this.changeViewType(v, 3);
            }
        });
    }
    
    /**
     * Example: the first switch from 0 to 2 hides the personal fragment, builds the department
     * fragment, caches it under 2 and adds and shows it; switching back to 0 hides both and just
     * shows the cached personal fragment.
     */
    protected void switchViewType(int viewType){
        this.viewType = viewType;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for(Fragment f : this.fragmentArray.values())
            ft.hide(f);

        CMBaseFragment f = this.fragmentArray.get(viewType);
        if(f == null){

            if(viewType == 0) {
                f = new Disk2MyselfFileListFragment();

                Disk2MyselfFileListFragment selfF = (Disk2MyselfFileListFragment) f;
                selfF.setOnGoNextFragmentListener(this.onGoNextFragmentListener);
                selfF.setOnDiskModelSelectedListener(this.onDiskModelSelectedListener);
                selfF.setOperateMode(operateMode);
                selfF.setReadOnly(readOnly);
                // Among the four sections only personal and department are marked uploadable here.
                selfF.setIsUploadAble(true);
            }
            else if(viewType == 1) {
                f = new Disk2TeamListFragment();
                Disk2TeamListFragment teamF = (Disk2TeamListFragment) f;
                teamF.setListener(this.onGoNextFragmentListener);
                teamF.setOnDiskModelSelectedListener(this.onDiskModelSelectedListener);
                teamF.setOperateMode(operateMode);
                teamF.setReadOnly(readOnly);
            }
            else if(viewType == 2) {
                f = new Disk2OrgFileListFragment();
                Disk2OrgFileListFragment departF = (Disk2OrgFileListFragment) f;
                // Kept so the department instance stays reachable outside fragmentArray.
                departFragment = departF;
                departF.setHasOtherOrg(true);
                departF.setOnGoNextFragmentListener(this.onGoNextFragmentListener);
                departF.setOnDiskModelSelectedListener(this.onDiskModelSelectedListener);
                departF.setOperateMode(operateMode);
                departF.setReadOnly(readOnly);
                departF.setIsUploadAble(true);
            }
            else if(viewType == 3) {
                f = new Disk2PublicFileListFragment();
                Disk2PublicFileListFragment publicF = (Disk2PublicFileListFragment) f;
                publicF.setOnGoNextFragmentListener(this.onGoNextFragmentListener);
                publicF.setOnDiskModelSelectedListener(this.onDiskModelSelectedListener);
                publicF.setOperateMode(operateMode);
                publicF.setReadOnly(readOnly);
            }
            else {
                // Fallback child; unlike the four sections it gets no operate mode.
                f = new Disk2FileListFragment();
                Disk2FileListFragment diskF = (Disk2FileListFragment) f;
                diskF.setOnGoNextFragmentListener(this.onGoNextFragmentListener);
                diskF.setOnDiskModelSelectedListener(this.onDiskModelSelectedListener);
                diskF.setReadOnly(readOnly);
            }

            // Cached before the add so every later call takes the reuse path.
            this.fragmentArray.put(viewType, f);

            ft.add(R.id.fragment_layout, f);
        }
        ft.show(f);
        // Commits even after the activity saved its state, at the cost that this switch may not
        // survive a state restore.
        ft.commitAllowingStateLoss();
        
        // The new root becomes lastRootFragment so back handling and getFullPath start from it.
        this.setTitleBarViews(f);
        this.changeCurrentFragment(f);
        this.lastRootFragment = f;
    }

    /**
     * Returns true when the back press was used here. Example: with one entry on the child back
     * stack the pull-down bar comes back and lastRootFragment becomes current; with three, the
     * fragment second from the end of the manager's list becomes current and its title is shown;
     * the pop comes after the bar and title updates.
     */
    @Override
    public boolean onBackPressedIntercept() {

        boolean r = true;
        FragmentManager fm = this.getChildFragmentManager();
        int c = fm.getBackStackEntryCount();
        if(c > 0){
            // Popping the last entry lands on the section root, so the main bar is restored rather
            // than a directory title.
            if(c == 1){
                this.setBarLayout(true);
                Fragment f = this.lastRootFragment;
                this.changeCurrentFragment(f);
            }
            else if(fm.getFragments().size() >= 2){
                Fragment f = fm.getFragments().get(fm.getFragments().size() - 2);
                this.setTitleBarViews(f);
                this.changeCurrentFragment(f);
            }
            // popBackStack is asynchronous, so the bar and title were set before the pop
            // completes.
            fm.popBackStack();
        }
        else r = super.onBackPressedIntercept();

        return r;
    }
    
    /**
     * Only CMBaseFragment supplies a title; other types leave the text as it was.
     */
    protected void setTitleBarViews(Fragment f){
        if(f instanceof CMBaseFragment)
            this.directoryTitleView.setText(((CMBaseFragment) f).getTitle());
    }
    /**
     * INVISIBLE rather than GONE keeps each bar's space in the layout while the other is shown.
     */
    protected void setBarLayout(boolean isMain){
    	if(isMain){
    		pullDownBarLayout.setVisibility(View.VISIBLE);
    		directoryTitleBarLayout.setVisibility(View.INVISIBLE);
    	}
        else {
        	pullDownBarLayout.setVisibility(View.INVISIBLE);
        	directoryTitleBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clicked view must be a TextView, since its text becomes the bar title.
     */
    protected void changeViewType(View clickView , int viewType){
        TextView tv = (TextView) clickView;
        this.viewType = viewType;
        this.titleView.setText(tv.getText());

        // Every TextView in the menu is greyed first, then only the chosen one is highlighted.
        for(TextView view : ViewUtil.findViewsByType(this.viewTypeChooseLayout, TextView.class))
            view.setTextColor(0xFF808080);

        tv.setTextColor(0xFF0272C8);

        this.hideViewTypeChooseLayout();
        this.switchViewType(viewType);
    }
    /**
     * Empty hook called whenever the visible child changes; subclasses may override it.
     */
    protected void changeCurrentFragment(Fragment f){

    }

    /**
     * During the hide animation the menu is still VISIBLE until it ends, so a tap then runs hide
     * again.
     */
    protected void toggleViewTypeChooseLayout(){
        if(this.viewTypeChooseLayout.getVisibility() == View.VISIBLE)
            this.hideViewTypeChooseLayout();
        else this.showViewTypeChooseLayout();
    }

    protected void showViewTypeChooseLayout(){
        // Cancels a hide still in progress so its end listener cannot set the menu invisible after
        // this show.
        this.viewTypeChooseLayout.clearAnimation();
        this.viewTypeMaskView.setDurationMillis(this.animDura);
        this.viewTypeChooseLayout.setVisibility(View.VISIBLE);
        // Slides in from one own height above (Y from -1 to 0, relative to itself).
        TranslateAnimation an = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0 , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, -1 , Animation.RELATIVE_TO_SELF, 0);
        an.setDuration(this.animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
            }
        });
        this.viewTypeMaskView.show();
        this.viewTypeChooseLayout.startAnimation(an);

        Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(this.animDura);
        // fillAfter keeps the arrow turned 180 degrees after the rotation ends.
        animation.setFillAfter(true);
        this.arrowView.startAnimation(animation);
    }

    protected void hideViewTypeChooseLayout(){
        this.viewTypeChooseLayout.clearAnimation();
        this.viewTypeMaskView.setDurationMillis(this.animDura);
        // Slides up by its own height (Y from 0 to -1).
        TranslateAnimation an = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0 , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0 , Animation.RELATIVE_TO_SELF, -1);
        an.setDuration(this.animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Visibility drops only at the end so the menu stays drawn while sliding out.
                viewTypeChooseLayout.setVisibility(View.INVISIBLE);
            }
        });

        this.viewTypeMaskView.hide();
        this.viewTypeChooseLayout.startAnimation(an);

        // Turns the arrow back from 180 to 0 degrees, mirroring the show.
        Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(this.animDura);
        animation.setFillAfter(true);
        this.arrowView.startAnimation(animation);
    }
    /**
     * Collects lastRootFragment and the fragment tagged with each back-stack entry's name; if a
     * Disk2OrgFileListFragment is among them, paths from the deepest one onward are joined,
     * otherwise the paths of every Disk2FileListFragment. Example: root and two pushed
     * Disk2FileListFragment children with paths "docs", "a" and "b", and no org fragment, give
     * "docs/a/b".
     */
    protected String getFullPath(){
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(lastRootFragment);
        ArrayList<String> fullPathList = new ArrayList<>();
        
        FragmentManager fm = this.getChildFragmentManager();
        int len = fm.getBackStackEntryCount();
        for (int i = 0; i < len; i++) {
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
            // Back-stack entries must be named with the fragment's tag; an unmatched name gives
            // null, which the instanceof check below skips.
            Fragment fragment = fm.findFragmentByTag(backStackEntry.getName());
            fragments.add(fragment);
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof Disk2FileListFragment) {
                Disk2FileListFragment fileListFragment = (Disk2FileListFragment) fragment;
                fullPathList.add(fileListFragment.getPath());
            }
        }
        int lastOrgIndex = -1;
        // Searched from the end so the deepest org fragment wins.
        for (int i = fragments.size() - 1; i > -1; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof Disk2OrgFileListFragment){
                lastOrgIndex = i;
                break;
            }
        }
        ArrayList<String> orgPathList = new ArrayList<>();
        if (lastOrgIndex != -1) {
            for (int i = lastOrgIndex, len2 = fragments.size(); i < len2; i++) {
                // Every fragment from that index on is cast to Disk2FileListFragment, so each must
                // be of that type.
                Disk2FileListFragment fragment = (Disk2FileListFragment) fragments.get(i);
                orgPathList.add(fragment.getPath());
            }
        }
        if (lastRootFragment instanceof Disk2OrgFileListFragment && fragments.size() > 1) {
            fragments.remove(lastRootFragment);
        }
        // 全路径
        String path = ArrayUtil.join(fullPathList, "/");

        String orgPath = ArrayUtil.join(orgPathList, "/");
        // Without an org fragment the full path is returned instead.
        if (orgPathList.isEmpty())
            orgPath = path;
        return orgPath;
    }
}
