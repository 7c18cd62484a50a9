/*
 * Directory picker limited to the user's own files. One Disk2MyselfFileListFragment is hosted as a
 * read-only child marked uploadable. When that child opens a subfolder, onGoNextFragmentListener
 * switches to the directory title bar and records the new directory. Back presses pop the child
 * back stack and restore the title and directory of the fragment revealed underneath. OK returns
 * "dir" and "uploadAble" with RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.Method;

/**
 * 选择一个目录
 */
public class Disk2SelectDirectorySelfOnlyFragment extends CMBaseFragment {

    /**
     * Root child list; back navigation returns to it once the child back stack holds a single
     * entry.
     */
    protected Disk2MyselfFileListFragment selfF;
    protected View backView;
    protected TextView titleView;
    protected View okView;
    protected String currentDirectory;
    /**
     * Recomputed on every fragment change, so it always describes the fragment currently shown.
     */
    protected boolean uploadAble;

    protected View directoryTitleBarLayout;
    protected View directoryBackView;
    protected TextView directoryTitleView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_select_directory_self_only_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        selfF = new Disk2MyselfFileListFragment();
        // The listeners are attached before the commit so any navigation inside the child reports
        // back to this screen.
        selfF.setOnGoNextFragmentListener(onGoNextFragmentListener);
        selfF.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
        selfF.setIsUploadAble(true);
        selfF.setReadOnly(true);
        ft.add(R.id.fragment_layout, selfF);
        // commitAllowingStateLoss does not throw if state is already saved, but the add may then
        // be lost on restore.
        ft.commitAllowingStateLoss();
        setTitleBarViews(selfF);
        // The root is marked uploadable above, so right after creation uploadAble is true and
        // currentDirectory holds the root id, if it has one.
        changeCurrentFragment(selfF);
    }

    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        titleView=(TextView) findViewById(R.id.title_view);
        directoryTitleBarLayout = findViewById(R.id.directory_title_bar_layout);
        directoryBackView = findViewById(R.id.directory_back_view);
        directoryTitleView = (TextView) findViewById(R.id.directory_title_view);
    }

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
                Intent data = new Intent();
                data.putExtra("dir", currentDirectory);
                data.putExtra("uploadAble", uploadAble);
                Disk2SelectDirectorySelfOnlyFragment.this.setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        directoryBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Returning true tells the caller the back press was handled here.
        boolean returnValue = true;
        FragmentManager fm = this.getChildFragmentManager();
        int c = fm.getBackStackEntryCount();
        if (c > 0) {
            // A single back-stack entry means the root sits just below it, so the main title bar
            // and selfF are restored.
            if(c == 1) {
                setBarLayout(true);
                this.changeCurrentFragment(selfF);
            } else if(fm.getFragments().size() >= 2) {
                // The second-to-last entry of getFragments is taken as the fragment revealed by
                // the pop; example: root plus two pushed folders gives size 3, so index 1, the
                // first folder, becomes current.
                Fragment f = fm.getFragments().get(fm.getFragments().size() - 2);
                setTitleBarViews(f);
                this.changeCurrentFragment(f);
            }
            // State is updated before the pop is requested; popBackStack is asynchronous, so the
            // pop itself runs later.
            fm.popBackStack();
        } else {
            // With no child entries left, the parent decides, which may close the screen.
            returnValue=super.onBackPressedIntercept();
        }
        return returnValue;
    }

    protected void setTitleBarViews(Fragment f)
    {
        // Only CMBaseFragment exposes a title; other fragments leave the directory title
        // unchanged.
        if(f instanceof CMBaseFragment) {
            directoryTitleView.setText(((CMBaseFragment)f).getTitle());
        }
    }

    /**
     * INVISIBLE keeps the hidden bar's space, so the two bars can swap in place.
     */
    protected void setBarLayout(boolean isMain) {
        if(isMain) {
            titleView.setVisibility(View.VISIBLE);
            directoryTitleBarLayout.setVisibility(View.INVISIBLE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
            directoryTitleBarLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void changeCurrentFragment(final Fragment f)
    {
        // Reset first, so a fragment that is not a file list, or not uploadable, leaves uploadAble
        // false; currentDirectory, by contrast, keeps its old value.
        uploadAble = false;
        if(f instanceof Disk2FileListFragment) {
            Disk2FileListFragment disk2FileListFragment = (Disk2FileListFragment) f;
            String dir = disk2FileListFragment.getCurrentDirectoryId();
            if(!TextUtils.isEmpty(dir)) {
                currentDirectory = dir;
            }
            if(disk2FileListFragment.isUploadAble()) {
                uploadAble = true;
            }
        }

    }

    /**
     * Invoked when a child opens a deeper folder: switch to the directory bar, show its title,
     * record its directory.
     */
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener = new Method.Action1<CMBaseFragment>() {
        @Override
        public void invoke(CMBaseFragment f) {
            setBarLayout(false);
            setTitleBarViews(f);
            changeCurrentFragment(f);
        }
    };
    /**
     * No-op, so tapping a file selects nothing here.
     */
    protected Method.Action1<DiskModel> onDiskModelSelectedListener = new Method.Action1<DiskModel>() {
        @Override
        public void invoke(DiskModel diskModel) {

        }
    };

}
