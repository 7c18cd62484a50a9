/*
 * Adds the disk main screen's toolbars and upload actions on top of Disk2MainFragment, with one of
 * two bars shown depending on mode. The tab-mode bar holds transport, share, trash and an animated
 * add popup, and the other bar holds back and a "more" popup with the same actions. Whenever the
 * shown fragment changes, changeCurrentFragment first hides the trash and add controls. It then
 * re-shows them from the file list's directory and upload flag, and checkOrgPermission refines
 * them for organization lists from a map filled by a background fetch. Files are uploaded to
 * getFullPath() from either a picture selector callback or the system chooser result in
 * onActivityResult. initListeners dereferences every view bound in initViews, so views must be
 * bound first.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UriUtil;
import com.quaviro.sled.view.MaskView;

import java.util.HashMap;

public class Disk2MainTabFragment extends Disk2MainFragment {
    /**
     * Tab-mode bar controls: transport and share visibility follows setBarLayout, and trash
     * visibility follows changeCurrentFragment and the org permission check.
     */
    protected View optionBarLayout;
    protected View transportView;
    protected View shareView;
    protected View trashView;

    protected View rightOptionLayout;
    protected View addView;
    protected View addLayout;
    protected View addPicLayout;
    protected View addFileLayout;
    /**
     * Overlay behind the add popup; tapping it closes the popup.
     */
    protected MaskView addMaskView;

    /**
     * Alternate bar controls, shown instead of the tab-mode bar when mode is not TAB; the "more"
     * popup repeats the add, transport, share and trash actions.
     */
    protected View option2BarLayout;
    protected View option2BackView;
    protected View option2MoreView;
    protected View option2Layout;
    protected View option2AddPicLayout;
    protected View option2AddFileLayout;
    protected View option2TransportView;
    protected View option2ShareView;
    protected View option2TrashView;
    protected MaskView option2MaskView;

    /**
     * Last fragment passed to changeCurrentFragment; checkOrgPermissionFromMap reads it to decide
     * whether the org permission rules apply.
     */
    protected Fragment currentFragment;
    /**
     * Updated only when the new file list reports a non-empty directory, so an empty one keeps the
     * previous value.
     */
    protected String currentDirectory;

    /**
     * Tags the system file chooser launched by addFile so onActivityResult can pick out its
     * result.
     */
    protected int ADD_FILE_REQUEST_CODE = 101;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_main_tab_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        optionBarLayout = findViewById(R.id.option_bar_layout);
        transportView = findViewById(R.id.transport_view);
        shareView = findViewById(R.id.share_view);

        rightOptionLayout = findViewById(R.id.right_option_layout);
        trashView = findViewById(R.id.trash_view);

        addView = findViewById(R.id.add_view);
        addLayout = findViewById(R.id.add_layout);
        addPicLayout = findViewById(R.id.add_pic_layout);
        addFileLayout = findViewById(R.id.add_file_layout);
        addMaskView = (MaskView) findViewById(R.id.add_mask_view);

        option2BarLayout = findViewById(R.id.option2_bar_layout);
        option2BackView = findViewById(R.id.option2_back_view);
        option2MoreView = findViewById(R.id.option2_more_view);
        option2Layout = findViewById(R.id.option2_layout);
        option2AddPicLayout = findViewById(R.id.option2_add_pic_layout);
        option2AddFileLayout = findViewById(R.id.option2_add_file_layout);
        option2TransportView = findViewById(R.id.option2_transport_view);
        option2ShareView = findViewById(R.id.option2_share_view);
        option2TrashView = findViewById(R.id.option2_trash_view);
        option2MaskView = (MaskView) findViewById(R.id.option2_mask_view);

        // Exactly one bar is visible; the other stays INVISIBLE, so it keeps its layout space
        // rather than collapsing.
        if(mode == Mode.TAB) {
            optionBarLayout.setVisibility(View.VISIBLE);
            option2BarLayout.setVisibility(View.INVISIBLE);
        } else {
            optionBarLayout.setVisibility(View.INVISIBLE);
            option2BarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        transportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransport();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShare();
            }
        });

        trashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrash();
            }
        });

        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAddLayout();
            }
        });
        // The close animation starts right after the picture selector is launched, so the popup is
        // already shrinking when the user returns.
        addPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPic();
                hideAddLayout();
            }
        });
        addFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFile();
                hideAddLayout();
            }
        });
        addMaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAddLayout();
            }
        });

        option2BackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        option2TransportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransport();
                hideOption2Layout();
            }
        });
        option2ShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShare();
                hideOption2Layout();
            }
        });
        // Unlike the other alternate-bar actions, trash leaves the "more" popup open.
        option2TrashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrash();
            }
        });
        option2AddPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPic();
                hideOption2Layout();
            }
        });
        option2AddFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFile();
                hideOption2Layout();
            }
        });
        option2MoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOption2Layout();
            }
        });
        option2MaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOption2Layout();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass: the chooser's code 101, RESULT_OK, a non-null intent and a
        // non-null content URI; otherwise nothing is uploaded.
        if (requestCode == ADD_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri result = data.getData();
            if (result != null) {
                // The content URI is turned into a file path before upload, and the upload target
                // is the directory from getFullPath().
                final String filePath = UriUtil.getPath(getActivity(), result);
                Disk2Util.upload(getActivity(), filePath, getFullPath());
            }
        }
    }

    /**
     * After each org list load, cached permissions are discarded so they are fetched again for the
     * org now shown.
     */
    Disk2OrgFileListFragment.OnLoadListener onOrgListFragmentLoadListener = new Disk2OrgFileListFragment.OnLoadListener() {
        @Override
        public void onLoadData() {
            // With the map empty, checkOrgPermissionFromMap hides add and trash until the new
            // fetch reports back.
            orgPermissionMap.clear();
            checkOrgPermission();
        }
    };

    @Override
    protected void switchViewType(int viewType) {
        super.switchViewType(viewType);

        // Only for view type 2 does departFragment get the load listener, so other view types
        // never trigger a permission refresh on load.
        if(viewType == 2) {
            departFragment.setOnLoadListener(onOrgListFragmentLoadListener);
        }
    }

    protected void startTransport() {
        Intent i = NormalFragmentActivity.makeIntent(getActivity(), Disk2TransportFragment.class);
        startActivity(i);
    }

    protected void startShare() {
        Intent i = NormalFragmentActivity.makeIntent(getActivity(), Disk2SharedToMeFragment.class);
        startActivity(i);
    }

    protected void startTrash() {
        // The trash screen gets the root directory from getRootPath in the "directory" extra; it
        // can be null when the root fragment is of none of the handled types.
        String rootPath = getRootPath();
        Intent i = NormalFragmentActivity.makeIntent(getActivity(), Disk2TrashListFragment.class);
        i.putExtra("directory", rootPath);
        startActivity(i);
    }

    protected void addPic() {
        // This result comes back through the base activity's callback, not through
        // onActivityResult; the chosen file path is read from the "pathData" extra.
        Intent i2 = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
        getBaseActivity().startActivityForResult(i2, getBaseActivity().new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK){
                    String pathString = data.getStringExtra("pathData");
                    Disk2Util.upload(getActivity(),pathString, getFullPath());
                }
            }
        });
    }

    protected void addFile() {
        // Any openable content type can be picked; the chosen URI returns to onActivityResult
        // under code 101.
        Intent i=new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "请选择文件"), ADD_FILE_REQUEST_CODE);
    }

    @Override
    protected void changeCurrentFragment(Fragment f) {
        super.changeCurrentFragment(f);
        currentFragment = f;

        // Resetting to GONE first means a fragment that is not a file list, or one without a
        // directory or upload rights, never keeps stale controls.
        trashView.setVisibility(View.GONE);
        addView.setVisibility(View.GONE);
        option2TrashView.setVisibility(View.GONE);
        option2AddFileLayout.setVisibility(View.GONE);
        option2AddPicLayout.setVisibility(View.GONE);

        if(f instanceof Disk2FileListFragment) {
            Disk2FileListFragment disk2FileListFragment = (Disk2FileListFragment) f;
            String dir = disk2FileListFragment.getCurrentDirectory();
            if(!TextUtils.isEmpty(dir)) {
                currentDirectory = dir;
                trashView.setVisibility(View.VISIBLE);
                option2TrashView.setVisibility(View.VISIBLE);
            }
            // isUploadAble enables the tab add button and both add entries in the "more" popup
            // together.
            if(disk2FileListFragment.isUploadAble()) {
                addView.setVisibility(View.VISIBLE);
                option2AddFileLayout.setVisibility(View.VISIBLE);
                option2AddPicLayout.setVisibility(View.VISIBLE);
            }
            // For org lists this overrides the visibility just set, using the cached permission
            // map, and starts a fetch for the current org.
            checkOrgPermission();

            //控制左右平衡
            rightOptionLayout.measure(0, 0);
            // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the option layout's
            // natural width; copying it to rightHoldView gives both sides equal width.
            ViewGroup.LayoutParams vlp = rightHoldView.getLayoutParams();
            vlp.width = rightOptionLayout.getMeasuredWidth();
            rightHoldView.setLayoutParams(vlp);
        }
    }

    /**
     * Maps org ids to their upload permission, plus the literal "isAdmin" key holding the admin
     * flag of the most recently fetched org.
     */
    protected HashMap<String, Boolean> orgPermissionMap = new HashMap<>();
    /**
     * First applies any cached permission at once, then fetches fresh org info on a worker thread
     * and applies it again on the UI thread. The fetch runs on every call that yields an org id,
     * even when that id is already cached.
     */
    protected void checkOrgPermission() {
        try {
            String finalOrgId = checkOrgPermissionFromMap();
            // An empty or null id means the current fragment is not an org list, so no fetch is
            // made.
            if(!TextUtils.isEmpty(finalOrgId)) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            DiskModel diskModel = Disk2Util.getOrgInfo(finalOrgId);
                            boolean uploadFileAble = diskModel.isUploadAble();
                            boolean isAdmin = diskModel.isAdmin();
                            // The map is written only on the UI thread; re-running
                            // checkOrgPermissionFromMap then applies the fetched values to the add
                            // and trash views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    orgPermissionMap.put(finalOrgId, uploadFileAble);
                                    orgPermissionMap.put("isAdmin", isAdmin);
                                    checkOrgPermissionFromMap();
                                }
                            });
                        } catch (Exception e) {
                            // A failed fetch leaves the map unchanged, so controls stay as the
                            // cached values (or hidden) left them.
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the org id of the current org list and sets add and trash visibility from the map as
     * a side effect. It returns null for any other fragment or when an exception is caught.
     */
    protected String checkOrgPermissionFromMap() {
        String orgId = null;
        try {
            if(currentFragment instanceof Disk2OrgFileListFragment) {
                Disk2OrgFileListFragment orgFileListFragment = (Disk2OrgFileListFragment) currentFragment;
                if(currentFragment instanceof Disk2OrgFileListFragment) {
                    DOrganizationModel orgModel = orgFileListFragment.getModel();
                    if(orgModel == null) {
                        // An org list without a model shows the logged-in user's own org, so its
                        // id comes from the login info.
                        orgId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId();
                    } else {
                        orgId = orgModel.getOrgId();
                    }
                }
                // Example: with the map holding {"123" → false}, org "123" gets an INVISIBLE add
                // button; an org not yet in the map also gets INVISIBLE until its fetch completes.
                Boolean hasPermission = orgPermissionMap.get(orgId);
                if(hasPermission != null) {
                    addView.setVisibility(hasPermission ? View.VISIBLE : View.INVISIBLE);
                } else {
                    addView.setVisibility(View.INVISIBLE);
                }

                // The "isAdmin" entry is not keyed by org, so trash visibility follows whichever
                // org was fetched last.
                Boolean showTrashView = orgPermissionMap.get("isAdmin");
                if(showTrashView != null) {
                    trashView.setVisibility(showTrashView ? View.VISIBLE : View.INVISIBLE);
                } else {
                    trashView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orgId = null;
        }
        return orgId;
    }

    @Override
    protected void setBarLayout(boolean isMain) {
        super.setBarLayout(isMain);
        // Transport and share appear only on the main bar; elsewhere they go INVISIBLE and keep
        // their space.
        if(isMain) {
            transportView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.VISIBLE);
        } else {
            transportView.setVisibility(View.INVISIBLE);
            shareView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The popup's visibility is the open/closed state; it flips to INVISIBLE only after the close
     * animation ends.
     */
    protected void toggleAddLayout() {
        if(addLayout.getVisibility() == View.VISIBLE) {
            hideAddLayout();
        } else {
            showAddLayout();
        }
    }

    protected void showAddLayout() {
        addLayout.clearAnimation();
        // Gives the mask the same duration so its fade matches the popup animation.
        addMaskView.setDurationMillis(animDura);
        addLayout.setVisibility(View.VISIBLE);
        // Scales from nothing to full size about a pivot at 80% of the width and 20% of the
        // height, so the popup grows from near its top-right corner.
        ScaleAnimation an = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
        an.setDuration(animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
            }
        });
        addMaskView.show();
        addLayout.startAnimation(an);


        // setFillAfter keeps the add button at 45 degrees after the animation ends, marking the
        // popup as open.
        Animation animation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        addView.startAnimation(animation);
    }

    protected void hideAddLayout() {
        // Cancels an unfinished open animation so the close starts from the current state.
        addLayout.clearAnimation();
        addMaskView.setDurationMillis(animDura);
        ScaleAnimation an = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
        an.setDuration(animDura);
        // The popup goes INVISIBLE only when the shrink ends so the animation stays visible;
        // clearing addView's animation drops the filled rotation.
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                addView.clearAnimation();
                addLayout.setVisibility(View.INVISIBLE);
            }
        });
        addMaskView.hide();
        addLayout.startAnimation(an);


        Animation animation = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        addView.startAnimation(animation);
    }

    ///////////////////////////////////option2//////////////////////////////
    protected void toggleOption2Layout() {
        // The "more" popup follows the same open/close pattern as the add popup, but rotates the
        // more button 180 degrees instead of 45.
        if(option2Layout.getVisibility() == View.VISIBLE) {
            hideOption2Layout();
        } else {
            showOption2Layout();
        }
    }

    protected void showOption2Layout() {
        option2Layout.clearAnimation();
        option2MaskView.setDurationMillis(animDura);
        option2Layout.setVisibility(View.VISIBLE);
        ScaleAnimation an = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
        an.setDuration(animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
            }
        });
        option2MaskView.show();
        option2Layout.startAnimation(an);


        Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        option2MoreView.startAnimation(animation);
    }

    protected void hideOption2Layout() {
        option2Layout.clearAnimation();
        option2MaskView.setDurationMillis(animDura);
        ScaleAnimation an = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
        an.setDuration(animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Only the popup's visibility is reset here; the more button's back-to-0 rotation
                // stays filled.
                option2Layout.setVisibility(View.INVISIBLE);
            }
        });
        option2MaskView.hide();
        option2Layout.startAnimation(an);


        Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        option2MoreView.startAnimation(animation);
    }

    /**
     * Resolves the root directory of the current root fragment. Org lists prefer a fragment tagged
     * "orgRoot", which is the tag Disk2OrgFileListFragment uses when it pushes a chosen
     * department. Team lists use the file list tagged "teamRoot".
     */
    protected String getRootPath() {
        String result = null;
        if(lastRootFragment instanceof Disk2OrgFileListFragment) {
            Fragment fragment = lastRootFragment.getFragmentManager().findFragmentByTag("orgRoot");
            Disk2OrgFileListFragment currOrgFileListFragment;
            if(fragment instanceof Disk2OrgFileListFragment) {
                currOrgFileListFragment = (Disk2OrgFileListFragment) fragment;
            } else {
                // With no "orgRoot" child present, the root org list itself provides the
                // directory.
                currOrgFileListFragment = (Disk2OrgFileListFragment) lastRootFragment;
            }
            result = currOrgFileListFragment.getCurrentDirectory();
        } else if(lastRootFragment instanceof Disk2FileListFragment){
            Disk2FileListFragment fileListFragment = (Disk2FileListFragment) lastRootFragment;
            result = fileListFragment.getCurrentDirectory();
        } else if(lastRootFragment instanceof Disk2TeamListFragment){
            Disk2TeamListFragment teamListFragment = (Disk2TeamListFragment) lastRootFragment;
            Fragment fragment = teamListFragment.getFragmentManager().findFragmentByTag("teamRoot");
            if(fragment instanceof Disk2FileListFragment) {
                Disk2FileListFragment fileListFragment = (Disk2FileListFragment) fragment;
                result = fileListFragment.getCurrentDirectory();
            }
        }
        // Null when lastRootFragment matches none of the types, or when a team list has no
        // "teamRoot" file list.
        return result;
    }
}
