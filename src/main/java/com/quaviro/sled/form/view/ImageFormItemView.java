/*
 * Image form field that shows a row of thumbnails with an add button and a delete-mode toggle,
 * backed by the inherited file list (addFile, removeFile, isExists, data). setViews loads saved
 * images from the field's JSON value. tryAddImage adds locally picked or camera images, and each
 * ImageItem removes both itself and its file entry when its delete badge is tapped. submit writes
 * the list back through toJson. Tapping a thumbnail opens a picture viewer over all images,
 * starting at that one.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.animate.flip.AnimationFactory;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PictureActionSheet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ThumbObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片表单字段值
 */
public class ImageFormItemView extends AbstractFileItemView {

	public ImageFormItemView(Context context) {
		super(context);
	}

	protected ViewGroup imagesLayout;
	protected View addView;
	protected ViewFlipper delFlipper;
	protected View startDelView;
	protected View endDelView;

	/**
	 * Both delete-mode buttons walk imagesLayout and skip children that are not ImageItem, so the
	 * add view and the flipper are left alone.
	 */
	@Override
	public View createContentView() {
		View contentView = layoutInflater.inflate(R.layout.form_item_image_view, null);

		imagesLayout = (ViewGroup) contentView.findViewById(R.id.images_layout);
		addView = contentView.findViewById(R.id.add_view);
		delFlipper = (ViewFlipper) contentView.findViewById(R.id.del_flipper);
		startDelView = contentView.findViewById(R.id.start_del_view);
		endDelView = contentView.findViewById(R.id.end_del_view);

		// Stays hidden until addImageItem adds the first image, and again after the last one is
		// removed.
		delFlipper.setVisibility(View.GONE);
		addView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tryAddImage();
			}
		});

		startDelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flipper to the other button, then shows the delete badge on every
				// thumbnail.
				AnimationFactory.flipTransition(delFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
				int len = imagesLayout.getChildCount();
				for(int i = 0; i < len; i++){
					View child = imagesLayout.getChildAt(i);
					if(child instanceof ImageItem){
						ImageItem imageItem = (ImageItem) child;
						imageItem.showDelView();
					}
				}
			}
		});

		endDelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationFactory.flipTransition(delFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
				int len = imagesLayout.getChildCount();
				for(int i = 0; i < len; i++){
					View child = imagesLayout.getChildAt(i);
					if(child instanceof ImageItem){
						ImageItem imageItem = (ImageItem) child;
						imageItem.hideDelView();
					}
				}
			}
		});

		return contentView;
	}

	@Override
	protected boolean validate(OObject<String> errorMsg) {
		boolean returnValue = true;
		// Only emptiness is checked: a required field fails when the inherited data list holds no
		// files.
		if (model.isRequired() && data.size() == 0) {
			returnValue = false;
			errorMsg.set(model.makeRequiredErrorMsg());
		}
		return returnValue;
	}

	@Override
	public void setViews() {
		// Each entry must have a "diskId" key. A missing key throws, and the catch below then
		// skips every remaining entry.
		JSONArray value = fileFormItemModel.getValue();
		if (value != null) {
			try {
				int len = value.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject jsonObject = value.getJSONObject(i);
					String diskId = jsonObject.getString("diskId");
					//防止出现重复文件
					if(!isExists(diskId)) {
						// addFile builds the DiskFileModel from the JSON entry, and that object
						// becomes the thumbnail's source.
						DiskFileModel diskFile = addFile(jsonObject);
						addImageItem(diskFile);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void readOnly() {
		super.readOnly();
		// Only the add and delete controls are hidden; tapping a thumbnail still opens the viewer.
		addView.setVisibility(View.GONE);
		delFlipper.setVisibility(View.GONE);
	}

	@Override
	public boolean submit() throws Exception {
		boolean returnValue = super.submit();
		// The JSON value is written after super.submit, whose result is returned unchanged.
		model.setValue(toJson());
		return returnValue;
	}

	protected void tryAddImage(){
		PictureActionSheet pictureActionSheet = new PictureActionSheet(getContext());
		// The context must be a CMBaseActivity, otherwise this cast throws.
		pictureActionSheet.show((CMBaseActivity) getContext(), new Method.Action1<String>() {
				@Override
				public void invoke(String filePath) {
					try {
						// The picker can return several paths joined by commas; for example,
						// "a.jpg,b.jpg" yields two iterations.
						String[] paths = filePath.split(",");
						int noExsist = 0;
						int exsisted = 0;
						for(String path : paths) {
							// A camera shot is copied to a unique name beside the temp file, for
							// example /dir/tmp.jpg to /dir/<uuid>_tmp.jpg, so the next shot cannot
							// overwrite this image.
							if (PictureActionSheet.TEMP_CAMERA_SAVE_PATH.equals(path)) {
								File tmpFile = new File(PictureActionSheet.TEMP_CAMERA_SAVE_PATH);
								String savePath = tmpFile.getParent() + "/" + UUID.randomUUID().toString() + "_" + tmpFile.getName();
								InputStreamUtil.saveToFile(new FileInputStream(tmpFile), savePath);
								path = savePath;
							}
							File file = new File(path);
							// Each missing path shows its own toast, is counted for the summary in
							// showInfo, and is skipped.
							if (!file.exists()) {
								noExsist++;
								Toast.makeText(getContext(), "该路径下的图片不存在！", Toast.LENGTH_LONG).show();
								continue;
							}
							//防止出现重复文件
							if (isExists(getFileId(file))) {
								exsisted++;
								continue;
							}
							// The thumbnail and the file entry get the same File object, which the
							// delete badge later passes to removeFile.
							addImageItem(file);
							addFile(file);
						}
						showInfo(noExsist, exsisted);
						// Called once after the whole batch, even when every path was skipped.
						changed();
					} catch (Exception ex) {
						ex.printStackTrace();
						CMBaseApplication.Instance.postToast("添加图片失败！", Toast.LENGTH_LONG);
					}
				}
			}
		);
	}

	/**
	 * Builds one summary toast. A comma joins the two parts only when both counts are positive;
	 * when both are zero, nothing is shown.
	 */
	protected void showInfo(int noExsist, int exsisted){
		String warn = "添加文件冲突：";
		boolean show = false;
		if(noExsist > 0){
			warn += noExsist + "张图片不存在";
			show = true;
		}
		if(exsisted > 0){
			if(show) {
				warn += ",";
			}else{
				show = true;
			}
			warn += exsisted + "张图片已存在队列中";
		}
		if(show){
			Toast.makeText(getContext(), warn, Toast.LENGTH_LONG).show();
		}
	}

	protected void addImageItem(Object source){
		ImageItem imageItem = new ImageItem(getContext());
		// Inserting at childCount - 2 keeps the last two children of imagesLayout at the end. The
		// delete handler relies on this when it treats a count of 2 as no images left.
		imagesLayout.addView(imageItem, imagesLayout.getChildCount() - 2);
		imageItem.setImageSource(source);
		if(!isReadOnly) {
			delFlipper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One thumbnail. It reaches the outer imagesLayout and delFlipper directly, so it only works
	 * inside this view.
	 */
	protected class ImageItem extends FrameLayout implements OnClickListener{
		protected Object source;
		protected ImageView imageView;
		protected View delView;
		
		public ImageItem(Context context) {
			super(context);
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.form_item_image_view_item_view, this); 
			
			imageView = (ImageView) findViewById(R.id.image_view);
			delView = findViewById(R.id.del_view);
			
			delView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds this item by equality and removes it. When only the two trailing
					// controls remain, the flipper is reset to its first child and hidden, ready
					// for the next image.
					int len = imagesLayout.getChildCount();
					for(int i = 0; i < len; i++){
						View child = imagesLayout.getChildAt(i);
						if(child.equals(ImageItem.this)){
							imagesLayout.removeView(child);
							if(imagesLayout.getChildCount() == 2) {
								delFlipper.setDisplayedChild(0);
								delFlipper.setVisibility(View.GONE);
							}
							removeFile(source);
							changed();
							break;
						}
					}
				}
			});
			
			setOnClickListener(this);
		}
		
		protected void setImageSource(Object source){
			this.source = source;
			if(source instanceof DiskFileModel){
				DiskFileModel diskFileModel = (DiskFileModel) source;
				// Disk images load by hash through BGImageLoader with a thumbnail option; local
				// files load as a file-scheme URI.
				BGImageLoader.getInstance().displayImage(diskFileModel.getHash(), imageView, ThumbObject.makeDisplayImageOption(0, 140));
			}else if(source instanceof File){
				File file = (File) source;
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), imageView);
			}
		}
		
		@Override
		public void onClick(View v) {
			ArrayList<String> urls = new ArrayList<String>();
			ArrayList<String> thumbs = new ArrayList<String>();
			ArrayList<String> groupIds = new ArrayList<String>();

			// Thumbnails precede the two trailing controls, so this child index matches the item's
			// position in urls.
			int index = imagesLayout.indexOfChild(this);
			int len = imagesLayout.getChildCount();
			for(int i = 0; i < len; i++){
				View child = imagesLayout.getChildAt(i);
				if(child instanceof ImageItem){
					ImageItem imageItem = (ImageItem) child;

					Object obj = imageItem.source;
					// Disk images contribute their hash and the public group id. Local files
					// contribute a file URI with an empty thumb and an empty group id.
					if(obj instanceof DiskFileModel){
						DiskFileModel diskFileModel = (DiskFileModel) obj;
						try {
							urls.add(diskFileModel.getHash());
						}catch (Exception ex){
							ex.printStackTrace();
						}
                        groupIds.add(CommonStatic.getDiskPublicGroupId());
					}else{
						File file = (File) obj;
						urls.add(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
						thumbs.add("");
                        groupIds.add("");
					}
				}
			}

			// The context must also be an Activity for this cast.
			ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity((Activity) getContext(), index, urls, thumbs, groupIds);
		}
		
		/**
		 * The badge is made visible first, then grows from zero and spins a full turn about its
		 * centre over 300 ms.
		 */
		protected void showDelView(){
			delView.setVisibility(View.VISIBLE);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setDuration(300);
			Animation animation1 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation animation2 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animationSet.addAnimation(animation1);
			animationSet.addAnimation(animation2);
			delView.startAnimation(animationSet);
		}
		
		/**
		 * The same motion runs in reverse. Visibility drops to INVISIBLE only when the animation
		 * ends, so the badge stays visible while it shrinks.
		 */
		protected void hideDelView(){
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setDuration(300);
			Animation animation1 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation animation2 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animationSet.addAnimation(animation1);
			animationSet.addAnimation(animation2);
			delView.startAnimation(animationSet);
			
			animationSet.setAnimationListener(new EmptyAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					delView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
