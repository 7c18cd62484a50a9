/*
 * A selectable thumbnail that shows a file's image with a tint and a marker when its model is
 * selected. setModel stores the model and sets the image from the memory cache only, or else a
 * placeholder. loadImage then fetches the image through ImageLoader, using the URL left in the
 * image view's tag, and records whether that failed. On the first layout, the image view's
 * measured size is fixed into its params and the stored model is applied again, so that the cache
 * lookup uses the real size.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageCheckedView extends FrameLayout {
	/**
	 * Tint applied over the image while the model is selected.
	 */
	final int color = Color.parseColor("#cc0081e4");
	final String TAG = getClass().getSimpleName();
	
	protected ImageView imageView;
	protected View choosedView; 	
	protected FileModel model;
	/**
	 * Reset to true by each setModel. It is set to false only by a failed load in loadImage.
	 */
	protected boolean isSuccess = true;
	public ImageCheckedView(Context context) {
		super(context);
		initialize();
	}
	
	public ImageCheckedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize(){
		LayoutInflater.from(getContext()).inflate(R.layout.checked_image_item, this);
		imageView = (ImageView)findViewById(R.id.image_view);
		choosedView = findViewById(R.id.choosed_view);
		
		// One-shot: the listener removes itself. It then pins the measured size into the layout
		// params before setModel runs again.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				ViewGroup.LayoutParams vlp = imageView.getLayoutParams();
				vlp.width = imageView.getWidth();
				vlp.height = imageView.getHeight();
				imageView.setLayoutParams(vlp);
				
				if(model != null){
					setModel(model);
				}
			}
		});
	}
	
	public void setModel(FileModel item){
		isSuccess = true;
		if(item!= null){
			String url = item.getFilePath();
			// getFilePath must not be null. A blank path clears the image and tags but the model is
			// still stored.
			if(!url.trim().equals("")){
				setTag(url);
				if(item.getLocatedType() == FileModel.LOCALFILE)
					url = ImageDownloader.Scheme.FILE.wrap(url);
				setImage(url);
			}else{
				setTag(null);
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.pic_default);
			}
			// Tint and marker are set for the first model, and otherwise change only when the
			// selection differs from the previous model. A replay of the same model leaves them as they are.
			if(model == null || (model.isSelected() ^ item.isSelected())){
				imageView.setColorFilter(item.isSelected() ? color : 0);
				choosedView.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
			}
		}
		model = item;
		
	}
	
	/**
	 * Only the memory cache is checked here, and nothing is downloaded. The key is built with the
	 * library's own scheme from the URL and the view's target size.
	 */
	private void setImage(String url) {
		imageView.setTag(url);
		ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView), new ImageSize(0, 0));
		String memoryKey = MemoryCacheUtils.generateKey(url, targetSize);
		Bitmap bitmapInMemory = AppInit.imageCache.get(memoryKey);
		if(bitmapInMemory != null && !bitmapInMemory.isRecycled())
			imageView.setImageBitmap(bitmapInMemory);
		else{
			imageView.setImageResource(R.drawable.pic_default);
		}
	}
	
	public void loadImage(){
		Object url = imageView.getTag();
		// The tag is null before any setModel and after a blank path, and then nothing is loaded.
		if(url != null){
			ImageLoader.getInstance().displayImage(url.toString(), imageView, new EmptyImageLoadingListener(){
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					isSuccess = false;
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
	}
	
	public FileModel getModel(){
		return model;
	}
	
	public boolean isSuccess(){
		return isSuccess;
	}
	
	/**
	 * Reapplies the tint and marker from the model's current selection. setModel must first have
	 * stored a non-null item, since model is read without a check.
	 */
	public void click(){
		imageView.setColorFilter(model.isSelected() ? color : 0);
		choosedView.setVisibility(model.isSelected() ? View.VISIBLE : View.INVISIBLE);
	}
	
}
