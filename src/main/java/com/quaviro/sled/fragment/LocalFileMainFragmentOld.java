/*
 * Shows local folders as a stack of LocalFileListFragment children, one per opened folder, each
 * added under a tag that treeIndicator also records. pushFolder adds a child and wires its click
 * listener back to itself, so opening a folder pushes the next level. refreshUI reloads the child
 * under the current tag, resetPathValue moves the shared path up one level, and goBack asks
 * treeIndicator to step back until the root tag is reached.
 */
package com.quaviro.sled.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;

public class LocalFileMainFragmentOld extends OldBaseMainFragment {










    @Override
    public void refreshUI(String path){
        FragmentManager fm = getChildFragmentManager();
        String curTag = treeIndicator.getCurrentTag();
        // Finds the visible child by the tag treeIndicator holds, the same tag given to ft.add in
        // pushFolder.
        LocalFileListFragment fragment = (LocalFileListFragment) fm.findFragmentByTag(curTag);
        fragment.updateListFragment(path);
    }



    /**
     * 进入目录
     * @param model
     */
    @Override
    protected void pushFolder(FileBean model){
        String name="", tag="";
        if(model != null){
            // A timestamp tag keeps tags apart when two folders share a name, while the root uses
            // rootTag for both its name and its tag.
            tag = "" + System.currentTimeMillis();
            name = model.getFile_name();
            // The path is updated before the child is built so it lists the opened folder. A null
            // model keeps the current path.
            path=model.getFile_path();
        } else {
            tag=rootTag;
            name=rootTag;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(model == null){
            ft.setCustomAnimations(0, 0, 0, 0);
        } else {
            ft.setCustomAnimations(R.anim.disk_fragment_slide_left_enter, R.anim.disk_fragment_slide_left_exit,
                    R.anim.disk_fragment_slide_right_enter, R.anim.disk_fragment_slide_right_exit);
        }
        LocalFileListFragment fragment = new LocalFileListFragment();
        fragment.setting(mContext,titleTv,path,curBrowseType,"local",operateType);
        ft.add(R.id.disk_framelayout, fragment, tag);
        ft.addToBackStack(tag);
        // Commits even after the activity's state is saved, where a normal commit would throw.
        ft.commitAllowingStateLoss();
        ft.setCustomAnimations(0, 0, 0, 0);
        treeIndicator.add(name, tag);
        //给fragment设置一个监听，当有文件夹点击的时候调用外部进入文件夹方法
        fragment.setOnFileItemClick(new BaseListFragment.OnFileItemClick() {
            @Override
            public void onClick(View view, FileBean model) {
                // Each new child reports folder clicks back here, so going deeper repeats this
                // method with the clicked folder.
                pushFolder(model);
            }
        });
    }

    @Override
    protected void resetPathValue() {
        // At the root tag the path is reset to "/".
        if(treeIndicator.getCurrentTag().equalsIgnoreCase("文件管理")){
            path = "/";
        } else {
            // Drops the last segment, so "/sdcard/Download" becomes "/sdcard" and "/sdcard"
            // becomes "", which the next check turns into "/".
            path = path.substring(0, path.lastIndexOf("/"));
            if(path!=null && path.equals("")){
                path = "/";
            }
        }
    }

    @Override
    public boolean goBack() {
        // Returns true when a level was popped and false at the root, so the caller can handle
        // back itself.
        if(rootTag!=null && !rootTag.equals(treeIndicator.getCurrentTag())){
            treeIndicator.back();
            return true;
        }
        return false;
    }




























}
