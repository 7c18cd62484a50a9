/*
 * Shows a dashboard of a disk service's recent files in three sections: pictures, documents and
 * other files. loadData shows the loader and fetches "diskindex" through the disk API on a
 * background thread, then parses the JSON into the model. It then posts back to the UI thread to
 * rebuild each section, and any failure turns the loader into a tap-to-reload state that calls
 * loadData again. A section whose list is null or empty shows its empty view instead, and each
 * "more" row opens a fragment activity for that category.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.fragment.DcDiskMoreDocFragment;
import com.quaviro.sled.fragment.DcDiskMoreOtherFragment;
import com.quaviro.sled.fragment.DcDiskMorePicFragment;
import com.quaviro.sled.imageloader.extra.DropboxThumbnailInputStreamObject;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.listitem.DcDiskFileListItemView;
import com.quaviro.sled.model.DcDiskMainModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;

import java.util.List;

import org.json.JSONObject;

public class DcDiskMainView extends FrameLayout {
	protected LogoLoaderView loaderView;
	protected LayoutInflater layoutInflater;
	
	protected DcDiskMainModel model;
	
	protected View loadedView;
	protected View morePicLayout;
	protected View moreDocLayout;
	protected View moreOtherLayout;
	
	public View picScrollView;
	public ViewGroup picContainer;
	protected ViewGroup docContainer;
	protected ViewGroup otherContainer;
	
	protected View picEmptyView;
	protected View docEmptyView;
	protected View otherEmptyView;
	
	public DcDiskMainView(Context context) {
		super(context);
		initialize();
	}

	public DcDiskMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DcDiskMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		// The context must be an Activity, or this cast throws ClassCastException. Inflating with
		// this view as root attaches the layout's children here, so the findViewById lookups below
		// resolve.
		layoutInflater = ((Activity)getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.dc_disk_main_view, this);
		
		loaderView = (LogoLoaderView) findViewById(R.id.loader_view);
		loadedView = findViewById(R.id.loaded_view);
		morePicLayout = findViewById(R.id.more_pic_layout);
		moreDocLayout = findViewById(R.id.more_doc_layout);
		moreOtherLayout = findViewById(R.id.more_other_layout);
		
		picScrollView = findViewById(R.id.pic_scroll_view);
		picContainer = (ViewGroup) findViewById(R.id.pic_container);
		docContainer = (ViewGroup) findViewById(R.id.doc_container);
		otherContainer = (ViewGroup) findViewById(R.id.other_container);
		
		picEmptyView = findViewById(R.id.pic_empty_view);
		docEmptyView = findViewById(R.id.doc_empty_view);
		otherEmptyView = findViewById(R.id.other_empty_view);
		
		loaderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the RELOAD state starts a request, so taps while LOADING cannot start a
				// second concurrent fetch.
				if(loaderView.getStatus() == LoaderView.Status.RELOAD)
					loadData();
			}
		});
		
		morePicLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), DcDiskMorePicFragment.class);
				getContext().startActivity(intent);
			}
		});
		moreDocLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), DcDiskMoreDocFragment.class);
				getContext().startActivity(intent);
			}
		});
		moreOtherLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), DcDiskMoreOtherFragment.class);
				getContext().startActivity(intent);
			}
		});
	}
	
	public void loadData(){
		loaderView.setVisibility(View.VISIBLE);
		loadedView.setVisibility(View.GONE);
		loaderView.setStatus(LoaderView.Status.LOADING);
		new Thread(){
			// Kept as a field of the thread object so the posted Runnable can read it; it turns
			// true only after the model has been filled.
			boolean success = false;
			@Override
			public void run() {
				try{
					// Network, reading and JSON parsing all run off the UI thread; any exception
					// here is caught, leaving success false.
					DropboxAPI.RequestAndResponse rar = ModuleApiManager.getDiskApi().streamRequest(getContext(), RESTUtility.RequestMethod.GET, "diskindex", null);
					String responseText = InputStreamUtil.readToEnd(rar.response.getEntity().getContent());
					JSONObject jsonObject = new JSONObject(responseText);
					model = new DcDiskMainModel();
					ModelHelper.fill(model, jsonObject);
					success = true;
				}catch(Exception e){
					e.printStackTrace();
				}
				// Views may only be touched on the UI thread, so the sections are built in a
				// posted Runnable. An exception while building also falls back to fail(), leaving
				// loadedView hidden.
				post(new Runnable() {
					@Override
					public void run() {
						if(success){
							try {
								initPicLayout();
								initDocLayout();
								initOtherLayout();
								loadedView.setVisibility(View.VISIBLE);
								loaderView.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
								fail();
							}
						}else
							fail();
					}
				});
			}
		}.start();
	}
	
	protected void fail(){
		// The loader stays visible in RELOAD status, which is what lets the click listener in
		// initialize retry.
		loaderView.setStatus(LoaderView.Status.RELOAD, "加载失败，点击重新加载！");
	}
	
	protected void initPicLayout() throws Exception{
		List<DiskFileModel> imageList = model.getLastImageList();
		if(imageList == null || imageList.size() == 0){
			picScrollView.setVisibility(View.GONE);
			picEmptyView.setVisibility(View.VISIBLE);
		} else{
			picScrollView.setVisibility(View.VISIBLE);
			picEmptyView.setVisibility(View.GONE);
			
			// Clearing first keeps a reload from appending a second set of thumbnails.
			picContainer.removeAllViews();
			// leading spacer before the first thumbnail
			View splitView = new View(getContext());
			picContainer.addView(splitView, new FrameLayout.LayoutParams(UnitConverter.dip2px(getContext(), 2), 1));
			// Each thumbnail is a 90dp square inside 5dp padding on every side, so each cell is
			// 100dp wide.
			int size = UnitConverter.dip2px(getContext(), 90);
			for(final DiskFileModel fileModel : imageList){
				FrameLayout layout = new FrameLayout(getContext());
				int padding = UnitConverter.dip2px(getContext(), 5);
				layout.setPadding(padding, padding, padding, padding);
				final ImageView iv = new ImageView(getContext());
				iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
				layout.addView(iv, new FrameLayout.LayoutParams(size, size));
				
				DropboxThumbnailInputStreamObject.displayImage(getContext(), fileModel, iv);
				
				iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ModuleApiManager.getDiskApi().startDiskFileDetail(getContext(), fileModel, true);
					}
				});
				iv.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// With no listener this returns false, so the touch is not consumed and
						// the click above still fires. A listener that returns true suppresses the
						// click.
						return onItemViewTouchListener != null ? onItemViewTouchListener.onTouch(iv, event) : false;
					}
				});
				picContainer.addView(layout);
			}
			// trailing spacer after the last thumbnail
			splitView = new View(getContext());
			picContainer.addView(splitView, new FrameLayout.LayoutParams(UnitConverter.dip2px(getContext(), 2), 1));
		}
	}
	
	/**
	 * The last item hides its own divider, and a full-width (-1 is MATCH_PARENT), 1px line closes
	 * the list. With 3 items, items 0 and 1 keep their dividers, item 2 hides its own, and the
	 * line becomes a fourth child.
	 */
	protected void initDocLayout() throws Exception{
		List<DiskFileModel> docList = model.getLastOfficeList();
		if(docList == null || docList.size() == 0){
			docContainer.setVisibility(View.GONE);
			docEmptyView.setVisibility(View.VISIBLE);
		} else{
			docContainer.setVisibility(View.VISIBLE);
			docEmptyView.setVisibility(View.GONE);
			
			docContainer.removeAllViews();
			int len = docList.size();
			for (int i = 0; i < len; i++) {
				DiskFileModel diskFileModel = docList.get(i);
				DcDiskFileListItemView itemView = new DcDiskFileListItemView(getContext());
				itemView.setModel(diskFileModel);
				docContainer.addView(itemView);
				
				if(i == docList.size() -1){
					itemView.splitView.setVisibility(View.GONE);
					View splitLine = new View(getContext());
					splitLine.setBackgroundColor(Color.parseColor("#c3c3c3"));
					docContainer.addView(splitLine, -1 , 1);
				}
			}
		}
	}
	
	/**
	 * Builds the other-files section with the same rules as initDocLayout, including the closing
	 * line after the last item.
	 */
	protected void initOtherLayout() throws Exception{
		List<DiskFileModel> otherList = model.getLastOtherList();
		if(otherList == null || otherList.size() == 0){
			otherContainer.setVisibility(View.GONE);
			otherEmptyView.setVisibility(View.VISIBLE);
		} else{
			otherContainer.setVisibility(View.VISIBLE);
			otherEmptyView.setVisibility(View.GONE);
			
			otherContainer.removeAllViews();
			int len = otherList.size();
			for (int i = 0; i < len;  i++) {
				DiskFileModel diskFileModel = otherList.get(i);
				DcDiskFileListItemView itemView = new DcDiskFileListItemView(getContext());
				itemView.setModel(diskFileModel);
				otherContainer.addView(itemView);
				if(i == otherList.size() -1){
					itemView.splitView.setVisibility(View.GONE);
					View splitLine = new View(getContext());
					splitLine.setBackgroundColor(Color.parseColor("#c3c3c3"));
					otherContainer.addView(splitLine, -1 , 1);
				}
			}
		}
	}
	
	/**
	 * Receives raw touch events from picture thumbnails. Returning true consumes the event and
	 * suppresses the thumbnail's click.
	 */
	public static interface OnImageItemViewTouchListener{
		boolean onTouch(View view, MotionEvent event);
	}
	
	private OnImageItemViewTouchListener onItemViewTouchListener;
	
	/**
	 * The field is read at touch time, so the listener can be set or replaced before or after
	 * loadData has built the thumbnails.
	 */
	public void setOnImageItemViewTouchListener(OnImageItemViewTouchListener l){
		onItemViewTouchListener = l;
	}
}
