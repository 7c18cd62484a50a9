/*
 * Shows one row of up to four disk image thumbnails from an ImageRowModel. initialize inflates the
 * row layout and collects its four image views in order. setModel fills each view from the file at
 * the same index in the model's array, hiding empty slots and opening the disk file detail screen
 * when a thumbnail is clicked.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.ImageRowModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.extension.FileStorageThumbnailInputStreamObject;

public class DcDiskImageListItemChildView extends FrameLayout{
	protected LayoutInflater layoutInflater;
    protected ImageRowModel model;
    protected ImageView image1View;
    protected ImageView image2View;
    protected ImageView image3View;
    protected ImageView image4View;
    protected ImageView[] imageViews;
    
	public DcDiskImageListItemChildView(Context context) {
		super(context);
		initialize();
	}
	
	public DcDiskImageListItemChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DcDiskImageListItemChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		// The context must be an Activity, since the inflater is taken from it by cast.
		layoutInflater = ((Activity)getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.dc_disk_image_list_item_child_view, this);
	    image1View = (ImageView) findViewById(R.id.image1_view);
	    image2View = (ImageView) findViewById(R.id.image2_view);
	    image3View = (ImageView) findViewById(R.id.image3_view);
	    image4View = (ImageView) findViewById(R.id.image4_view);
	    imageViews = new ImageView[]{image1View, image2View, image3View, image4View};
	}

	public void setModel(ImageRowModel model) {
		this.model = model;
		DiskFileModel[] files = model.getFiles();
		// len is 4 here, so files needs at least four entries, with null marking an empty slot.
		for(int i = 0, len = Math.min(imageViews.length, 4); i < len; i++){
			// Final so the click listener below captures this slot's file.
			final DiskFileModel fileModel = files[i];
			ImageView imageView = imageViews[i];
			if(fileModel == null){
				// INVISIBLE keeps the empty slot's space so the other thumbnails stay in place,
				// and clearing the listener stops a reused view from opening a file it no longer
				// shows.
				imageView.setVisibility(View.INVISIBLE);
				imageView.setOnClickListener(null);
			}else{
				imageView.setVisibility(View.VISIBLE);
				FileStorageThumbnailInputStreamObject.displayImage(fileModel.getHash(), 0, 0, imageView);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ModuleApiManager.getDiskApi().startDiskFileDetail(getContext(), fileModel, true);
					}
				});
			}
		}
	}
}
