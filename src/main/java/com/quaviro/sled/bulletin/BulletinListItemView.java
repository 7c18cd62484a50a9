/*
 * Renders one bulletin as a list row. setModel fills in the title, author name, relative date and
 * body from a BulletinModel, shows an unread marker when the matching top message is unread, and
 * lays out up to three picture thumbnails through the static setResources. Tapping the row opens
 * BulletinDetailFragment with the current model as the "model" extra, so setModel must run before
 * a click. getView is the adapter entry point that reuses a recycled row or builds a new one.
 */
package com.quaviro.sled.bulletin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.BulletinDetailFragment;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.ResourceModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.FlowLayout;
import com.nostra13.universalimageloader.extension.FileStorageThumbnailInputStreamObject;

import java.util.ArrayList;
import java.util.List;

public class BulletinListItemView extends FrameLayout{
	protected TextView titleView;
	protected TextView nameView;
	protected TextView dateView;
	protected TextView contentView;
	protected View itemView;
	protected ViewGroup picLayout;
	protected BulletinModel model;
	protected View unreadView;

	public BulletinListItemView(Context context) {
		super(context);
		
		initialize();
	}
	
	public BulletinListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}
	
	protected void initialize(){
		// The layout is inflated without a parent and then added, so the find calls below resolve
		// inside this frame's single child.
		itemView = LayoutInflater.from(getContext()).inflate(R.layout.bulletin_list_item_view, null);
		addView(itemView);
		
		titleView = (TextView)findViewById(R.id.title_view);
		unreadView = findViewById(R.id.unread_view);
		nameView = (TextView)findViewById(R.id.name_view);
		dateView = (TextView)findViewById(R.id.date_view);
		contentView = (TextView)findViewById(R.id.content_view);
		picLayout = (ViewGroup)findViewById(R.id.pic_layout);	
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), BulletinDetailFragment.class);
				// The field is read at click time, so a recycled row opens whichever bulletin was
				// bound to it last.
				intent.putExtra("model", model);
				getContext().startActivity(intent);
			}
		});
	}
	
	public void setModel(BulletinModel model){
		try{
			this.model = model;
			DUserModel user = DUserModel.getUserById(model.getCreatedBy());
			// A creator missing from the local user table gets a fixed placeholder name instead of
			// failing.
			String name = user == null ? "未知" : user.getName();
			titleView.setText(model.getTitle());
			nameView.setText(name);
			dateView.setText(DateUtil.displayTime(model.getCreatedDate()));
			contentView.setText(model.getContent());
			// The marker is reset before the lookup because a recycled row may still show it from
			// a previous bulletin.
			unreadView.setVisibility(GONE);
			
			TopMessageModel topMessage = TopMessageModel.getByRefId(model.getBulletinId());
			if(topMessage != null && !topMessage.isReaded()){
				unreadView.setVisibility(VISIBLE);
			}
			
			// show at most three pictures
			List<ResourceModel> rs = model.getResourceList();
			if(rs.size() > 3)
				rs = rs.subList(0, 3);
			setResources(getContext(), picLayout, rs);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Precondition: context must be an Activity, because each thumbnail click casts it to one to
	 * open the picture viewer. An empty list hides the picture area.
	 */
	public static void setResources(final Context context, ViewGroup picLayout, List<ResourceModel> rs){
		if(rs.size() > 0){
			picLayout.setVisibility(VISIBLE);
			// Clearing views from a previous binding keeps child index i matched to resource index
			// i in the click loop below.
			picLayout.removeAllViews();
			ModuleApiManager.getDiskApi();
			final ArrayList<String> urls = new ArrayList<>(); 
			final ArrayList<String> thumbs = new ArrayList<>(); 
			final ArrayList<String> groupIds = new ArrayList<>();
			int size = (int)UnitConverter.applyDimension(CMBaseApplication.Instance, 1, 75);
			for(ResourceModel r : rs){
				try {
					urls.add(FileStorageClient.getInstance().makeGetFileUrl(r.getUrl(), 0, 0));
					thumbs.add(FileStorageClient.getInstance().makeGetFileUrl(r.getUrl(), 0, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Every resource adds the public disk group id, and the viewer receives all three
				// lists together with the tapped index.
				groupIds.add(CommonStatic.getDiskPublicGroupId());

				ImageView iv = new ImageView(context);
				FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(size, size);
				iv.setLayoutParams(flp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				DiskFileModel diskFileModel = r.formatDiskFileModel();
				// The thumbnail is loaded by the file's content hash, not by the URL built above.
				FileStorageThumbnailInputStreamObject.displayImage(diskFileModel.getHash(), 0, 0, iv);
				picLayout.addView(iv);
			}
			
			for(int i = 0, j = rs.size(); i < j; i++){
				// Copying i to a final local gives each listener its own position, so with two
				// pictures the second one opens the viewer at index 1.
				final int index = i;
				View v = picLayout.getChildAt(i);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity((Activity)context, index, urls, thumbs, groupIds);
					}
				});
			}
			
		}else{
			picLayout.setVisibility(GONE);
		}
	}
	
	public static BulletinListItemView getView(Context context, View convertView, BulletinModel model){
		// A non-null convertView must already be a BulletinListItemView, or the cast throws.
		BulletinListItemView itemView = (BulletinListItemView)(convertView == null ? new BulletinListItemView(context) : convertView);
		itemView.setModel(model);
		return itemView;
	}

}
