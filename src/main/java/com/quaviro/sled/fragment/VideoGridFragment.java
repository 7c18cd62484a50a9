/*
 * Shows the saved short videos in a grid, followed by a trailing "add" tile, and lets the user
 * pick one video or remove several. onViewCreated loads data through initData, which drops models
 * whose files are missing and appends the sentinel addObj. The anonymous adapter compares each
 * entry with addObj by identity to choose the add tile (type 1) or a video item (type 0). Outside
 * edit mode, a first tap on a video activates it and a second tap on the same view reports its
 * path through onSelected. startEditMode, editCancel and editComplete use the adapter, so they
 * must run after onViewCreated.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.ShortVideoModel;
import com.quaviro.sled.view.GridViewWithHeaderAndFooter;
import com.quaviro.sled.view.VideoGridItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoGridFragment extends CMBaseFragment {

	protected GridViewWithHeaderAndFooter gridView;
	protected VideoGridFragmentListener listener;
	
	protected boolean isEditMode;
	protected List<Object> data;
	/**
	 * Models tapped away during edit mode; they are deleted from storage only in editComplete, so
	 * editCancel can still bring them back.
	 */
	protected List<ShortVideoModel> removeList = new ArrayList<ShortVideoModel>();
	
	/**
	 * Sentinel entry for the add tile, matched with ==, so no ShortVideoModel can be mistaken for
	 * it.
	 */
	protected Object addObj = new Object();
	/**
	 * The view that took the first tap; a second tap on this same view counts as a selection.
	 */
	protected VideoGridItemView activedItemView;
	protected BaseAdapter adapter;
	/**
	 * Every item view the adapter has created; recycled views are not added again, and the list is
	 * used to push active, deactive and cancel calls to all items.
	 */
	protected List<VideoGridItemView> videoViewList = new ArrayList<VideoGridItemView>();
	
	
	public VideoGridFragment(){
		ShortVideoModel.cleanOld();
	}
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_grid_fragment, null);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		gridView = (GridViewWithHeaderAndFooter)rootView.findViewById(R.id.grid_view);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
	   rootView.setOnClickListener(new View.OnClickListener() {
		@Override
	    	public void onClick(View v) {
			// A tap on the background outside the items calls cancel on every item view.
			for (VideoGridItemView tmpView : videoViewList) {
				tmpView.cancel();
			}
	    	}
	   });
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		data = initData();
		// Clears views created for an earlier view hierarchy so that clicks only reach the current
		// items.
		videoViewList.clear();
		gridView.setAdapter(adapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return data.size();
			}

			@Override
			public Object getItem(int position) {
				return data.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int itemViewType = getItemViewType(position);
				if (itemViewType == 1) {
					if(convertView == null){
						convertView = inflater.inflate(R.layout.video_grid_item_add, null);
						final View borderView = convertView.findViewById(R.id.border_view);
						borderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@Override
							public void onGlobalLayout() {
								// The listener removes itself so that the height is set only once,
								// after the first layout gives the border its real width.
								borderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								ViewGroup.LayoutParams vlp = borderView.getLayoutParams();
								// Makes the border 3:4 tall; the integer division runs first, so a
								// width of 202 gives 202 / 4 = 50, then 50 * 3 = 150.
								vlp.height = borderView.getWidth() / 4 * 3;
								borderView.setLayoutParams(vlp);
							}
						});
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(listener != null)
									listener.onAddItemClick();
							}
						});
					}
				} else {
					// Type 0 means the entry is not addObj, so it is a ShortVideoModel.
					final ShortVideoModel videoModel = (ShortVideoModel) VideoGridFragment.this.data.get(position);
					if(convertView == null){
						VideoGridItemView itemView = new VideoGridItemView(getActivity());
						itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
						convertView = itemView;
						videoViewList.add(itemView);
					}
					VideoGridItemView itemView = (VideoGridItemView) convertView;
					itemView.setLocalPath(videoModel.getLocalPath());
					itemView.setEditMode(isEditMode);
					// The listener is replaced on every bind so that it captures the model now
					// shown, even when the view is recycled from another position.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// In edit mode a tap removes the model at once from the grid only; its
							// file stays until editComplete.
							if (isEditMode) {
								removeList.add(videoModel);
								data.remove(videoModel);
								adapter.notifyDataSetChanged();
							} else if (activedItemView == v) {
								if (listener != null) {
									listener.onSelected(activedItemView.getLocalPath());
								}
							} else {
								activedItemView = (VideoGridItemView)v;
								for (VideoGridItemView tmpView : videoViewList) {
									if (tmpView == activedItemView) {
										tmpView.active();
									} else {
										tmpView.deactive();
									}
								}
							}
						}
					});
				}
				return convertView;
			}
			@Override
			public int getItemViewType(int position) {
				Object obj = getItem(position);
				// Identity with addObj decides the view type, which keeps recycled add tiles and
				// video views apart.
				return obj == addObj ? 1 : 0;
			}
			
			@Override
			public int getViewTypeCount() {
				return 2;
			}
		});
	}
	
	protected List<Object> initData(){
		List<Object> data = new ArrayList<Object>();
		List<ShortVideoModel> modelList = ShortVideoModel.getList();
		// Goes through the model list with an iterator so that models whose file no longer exists
		// can be deleted and removed during the loop.
		for (Iterator<ShortVideoModel> iterator = modelList.iterator(); iterator.hasNext();) {
			ShortVideoModel videoModel = iterator.next();
			File f = new File(videoModel.getLocalPath());
			if(!f.exists()){
				videoModel.delete();
				iterator.remove();
			}
		}
		data.addAll(modelList);
		// The add tile is always last.
		data.add(addObj);
		return data;
	}
	
	public void setOnVideoGridFragmentListener(VideoGridFragmentListener onAddItemClickListener){
		this.listener = onAddItemClickListener;
	}
	
	public void startEditMode(){
		removeList.clear();
		isEditMode = true;
		// Edit mode shows only videos, so the add tile is taken out.
		data.remove(addObj);
		adapter.notifyDataSetChanged();
	}
	
	public void editCancel(){
		isEditMode = false;
		// Reloads from storage, which restores every tapped-away model, because nothing was
		// deleted yet.
		data = initData();
		adapter.notifyDataSetChanged();
	}
	
	public void editComplete(){
		for (ShortVideoModel m : removeList) {
			m.delete();
		}
		isEditMode = false;
		// The check keeps a second add tile from appearing if editComplete runs without a prior
		// startEditMode.
		if (this.data.indexOf(addObj) == -1) {
			this.data.add(addObj);
		}
		adapter.notifyDataSetChanged();
	}
	
	public interface VideoGridFragmentListener{
		void onAddItemClick();
		
		void onSelected(String localPath);
	}
}
