package com.quaviro.sled.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.common.R;
import com.quaviro.sled.view.CommonTreeIndicator;

/**
 * Folder browser of the old disk and local file screens: a breadcrumb (treeIndicator) over a
 * stack of list fragments, one per opened folder, in the child fragment manager. Subclasses push
 * a folder's list (pushFolder) and step path back one level (resetPathValue). Tapping a level of
 * the breadcrumb pops the stack back to it.
 */
public abstract class OldBaseMainFragment extends OldBaseFragment {

	protected Context mContext;
	protected String rootTag;
	protected TextView titleTv;
	/** The folder shown now. */
	public String path;
	protected int curBrowseType;
	protected String browseLoactionType;
	protected int operateType;
	protected CommonTreeIndicator treeIndicator;

	/** Called by the host screen before the fragment is shown. */
	public void setting(Context context, String rootTag, TextView titleTv, String path, int curBrowseType,
			String browseLoactionType, int operateType) {
		this.mContext = context;
		this.rootTag = rootTag;
		this.titleTv = titleTv;
		this.path = path;
		this.curBrowseType = curBrowseType;
		this.browseLoactionType = browseLoactionType;
		this.operateType = operateType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			freedomRootView();
			return rootView;
		}
		if (mContext == null)
			mContext = getActivity();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		treeIndicator = new CommonTreeIndicator(getActivity());
		int height = (int) (40 * getResources().getDisplayMetrics().density);
		layout.addView(treeIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setId(R.id.disk_framelayout);
		layout.addView(frameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		rootView = layout;

		treeIndicator.setOnBackListener(new CommonTreeIndicator.OnBackListener() {
			@Override
			public void backto(String tag) {
				FragmentManager fm = getChildFragmentManager();
				fm.popBackStack(tag, 0);
				resetPathValue();
			}
		});
		pushFolder(null);
		return rootView;
	}

	/** Reloads the list of the current folder with the given path. */
	public abstract void refreshUI(String path);

	/** Opens a folder: null opens the root (rootTag, path as set). */
	protected abstract void pushFolder(FileBean model);

	/** Moves path one level up after the breadcrumb stepped back. */
	protected abstract void resetPathValue();

	/** Handles back; the meaning of the result is the subclass's (see its comment). */
	public abstract boolean goBack();
}
