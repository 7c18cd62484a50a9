/*
 * Manages a stack of DiskLiskFragment children, one per opened folder, each keyed by a breadcrumb
 * tag in treeIndicator. pushFolder adds a child and its breadcrumb, and a click inside a child
 * pushes the clicked folder, so navigation deepens recursively. onBack and goBack both move up one
 * level but return opposite flags.
 */
package com.quaviro.sled.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;

public class DiskMainFragmentOld extends OldBaseMainFragment {

	@Override
	public void refreshUI(String path) {
		FragmentManager fm = getChildFragmentManager();
		String curTag = treeIndicator.getCurrentTag();
		// Assumes a child exists under the current breadcrumb tag, and reloads that child at path.
		DiskLiskFragment fragment = (DiskLiskFragment)fm.findFragmentByTag(curTag);
		fragment.updateListFragment(path);
	}

	@Override
	protected void pushFolder(final FileBean model) {
		// A null model means the root: tag and text are rootTag, path is left unchanged and no
		// animation is played. Otherwise the tag is the current time in milliseconds and path
		// becomes the folder's path.
		String tag = rootTag;
		String text = rootTag;
		if(model != null){
			tag = System.currentTimeMillis() + "";
			text = model.getFile_name();
			path = model.getFile_path();
		}

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(model == null) {
			ft.setCustomAnimations(0, 0, 0, 0);
		}else{
			ft.setCustomAnimations(R.anim.disk_fragment_slide_left_enter, R.anim.disk_fragment_slide_left_exit,
					R.anim.disk_fragment_slide_right_enter, R.anim.disk_fragment_slide_right_exit);
		}
		DiskLiskFragment fragment = new DiskLiskFragment();
		fragment.setting(mContext, titleTv, path, curBrowseType, browseLoactionType, operateType);
		ft.add(R.id.disk_framelayout, fragment, tag);
		ft.addToBackStack(tag);
		ft.commitAllowingStateLoss();
		ft.setCustomAnimations(0, 0, 0, 0);

		treeIndicator.add(text, tag);
		// The click listener calls pushFolder again, so each child can open deeper folders.
		fragment.setOnFileItemClick(new BaseListFragment.OnFileItemClick() {
			@Override
			public void onClick(View v, FileBean model) {
				pushFolder(model);
			}
		});
	}
	
	@Override
	protected void resetPathValue() {
		if(treeIndicator.getCurrentTag().equalsIgnoreCase("文件管理")){
			path = "/";
		}else{
			// Strips the last segment: "/a/b" becomes "/a", and "/a" becomes "", which is then
			// reset to "/".
			path = path.substring(0, path.lastIndexOf("/"));
			if (path != null && path.equals("")) {
				path = "/";
			}
		}
	}
	
	/**
	 * Returns true after moving up a level and false at the root.
	 */
	public boolean onBack() {
		boolean result;
		if(!rootTag.equals(treeIndicator.getCurrentTag())){
			treeIndicator.back();
			result = true;
		}
		else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean goBack(){
		boolean result;
		if(!rootTag.equals(treeIndicator.getCurrentTag())){
			treeIndicator.back();
			result = false;
		}
		else
			result = true;

		return result;
	}
}
