/*
 * Lets the user collect images for a form field, shown as thumbnails in a row ahead of an add
 * button. New images come from the camera or from a picker activity reached through
 * ModuleApiManager. Each image becomes an ImageItem child of imagesLayout and is also handed to
 * the inherited addFile, so the on-screen items mirror the inherited data list that getValue, the
 * count limit and saved state read. A flipper toggles a delete mode in which every item shows a
 * badge that removes it, and tapping an item opens a browser over all images. Activity results
 * come back through CMBaseActivity callbacks, so adding images needs the context to be a
 * CMBaseActivity.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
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

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.animate.flip.AnimationFactory;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.FileStorageThumbnailInputStreamObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImagesFieldView extends AbstractFileFieldView {
	/**
	 * Static and shared by every instance: the camera is always told to write to this one fixed
	 * file, so each capture overwrites the previous one until it is copied elsewhere.
	 */
	public static String TEMP_CAMERA_SAVE_PATH;
	
	static {
		// mkdir creates only this last directory level, so if AppGlobal.sdcardDir itself is
		// missing the Images folder is not made.
		File dir = new File(AppGlobal.sdcardDir + "Images");
		if(!dir.exists()) {
			dir.mkdir();
		}
		TEMP_CAMERA_SAVE_PATH = dir.getAbsolutePath() + "/TEMP_CAMERA" + ".jpg";
	}
	
	protected ViewGroup imagesLayout;
	protected ViewFlipper delFlipper;
	protected View startDelView;
	protected View endDelView;
	protected View addView;
	protected boolean isReadOnly;
	/**
	 * Compared against data.size() in checkMaxValidate, which runs only when the user starts an
	 * add through tryAdd.
	 */
	protected short maxCount = 99;
	protected String maxValidateMessage = "已经超出图片最大限制！";
	protected OnImageFieldListener imageFieldListener;
	/**
	 * While this stays null, no definition is passed to the picker and none is read back from its
	 * result.
	 */
	protected Integer imageDefinition = null;
	
	public ImagesFieldView(Context context) {
		super(context);
		initialize();
	}

	public ImagesFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public ImagesFieldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	@Override
	protected void initialize() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and attached to this view as a child at the end of initialize.
		View contentView = layoutInflater.inflate(R.layout.image_field_view, null);
		this.imagesLayout = (ViewGroup) contentView.findViewById(R.id.images_layout);
		this.addView = contentView.findViewById(R.id.add_view);
		this.delFlipper = (ViewFlipper) contentView.findViewById(R.id.del_flipper);
		this.startDelView = contentView.findViewById(R.id.start_del_view);
		this.endDelView = contentView.findViewById(R.id.end_del_view);
		this.delFlipper.setVisibility(View.GONE);
		this.addView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Displayed child 1 of the flipper means delete mode is on, so it is flipped back
				// to child 0 and the badges are hidden before anything is added.
				if(delFlipper.getVisibility() == View.VISIBLE &&
						delFlipper.getDisplayedChild() == 1) {
					changeDelView();
				}
				tryAdd();
			}
		});
		this.startDelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeDelView();
			}
		});
		this.endDelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeDelView();
			}
		});
		this.addView(contentView);
	}
	
	protected void changeDelView() {
		// The flip runs first, so the displayed child read in the loop is the new state: a flip to
		// child 1 shows every badge and a flip to child 0 hides them.
		AnimationFactory.flipTransition(delFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
		for(ImageItem imageItem : getImageItemList()) {
			if(delFlipper.getVisibility() == View.VISIBLE &&
					delFlipper.getDisplayedChild() == 1) {
				imageItem.showDelView();
			} else {
				imageItem.hideDelView();
			}
		}
	}

	/**
	 * A null list leaves the field untouched, while an empty list removes every item and clears
	 * data. Items are removed from a snapshot list, because removing children while walking them
	 * by index would skip some.
	 */
	public void setValue(List<Object> value) {
		if(value != null) {
			this.data.clear();
			for(ImageItem imageItem : getImageItemList()) {
				this.imagesLayout.removeView(imageItem);
			}
			for(Object obj: value) {
				addImageItem(obj);
				addFile(obj);
			}
		}
	}

	public ArrayList<Object> getValue() {
		return data;
	}
	
	public void setOnImageFieldListener(OnImageFieldListener imageFieldListener) {
		this.imageFieldListener = imageFieldListener;
	}
	
	/**
	 * Read-only mode hides both the add button and the delete toggle; leaving it makes both
	 * visible again, whether or not any image is present.
	 */
	public void readOnly(boolean value) {
		isReadOnly = value;
		if(isReadOnly) {
			this.addView.setVisibility(GONE);
			this.delFlipper.setVisibility(GONE);
		} else {
			this.addView.setVisibility(VISIBLE);
			this.delFlipper.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 设置最大限制
	 * @param maxCount
	 * @param maxValidateMessage
	 */
	public void setMaxCount(short maxCount, String maxValidateMessage) {
		this.maxCount = maxCount;
		this.maxValidateMessage = maxValidateMessage;
	}
	
	/**
	 * 设置最大限制
	 * @param maxCount
	 */
	public void setMaxCount(short maxCount) {
		this.maxCount = maxCount;
	}
	
	public void tryAdd() {
		// The limit is checked before the action sheet opens, so a full field shows the limit
		// message and offers no choices.
		if(!checkMaxValidate()) {
			return;
		}
		final ActionSheet actionSheet = new ActionSheet(getContext());
		actionSheet.show(new String[]{"拍照", "选择图片"}, new Method.Action1<Integer>() {

			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				// The index follows the order of the two labels passed to show: 0 is the camera, 1
				// is the picker.
				if(index == 0) {
					tryCapturePhoto();
				} else if(index == 1) {
					tryPickeImage();
				}
			}
		});
	}

	protected void tryPickeImage() {
		// Only FileModel entries go to the picker as the current selection. Its result is treated
		// as the whole new selection: every old entry is removed and every returned one is added,
		// while entries of other types stay.
		final ArrayList<FileModel> oldFileList = new ArrayList<FileModel>();
		for(Object obj: getValue()) {
			if(obj instanceof FileModel) {
				oldFileList.add((FileModel) obj);
			}
		}
		CMBaseActivity activity = (CMBaseActivity) getContext();
		Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
		
		if(imageDefinition != null) {
			intent.putExtra("imageDefinition", imageDefinition);
		}
		intent.putExtra("isMulit", true);
		if(!oldFileList.isEmpty()) {
			intent.putExtra("fileData", oldFileList);
		}
		activity.startActivityForResult(intent, activity.new ActivityResultAction() {
			
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode == Activity.RESULT_OK) {
					if(imageDefinition != null) {
						imageDefinition = data.getIntExtra("imageDefinition", imageDefinition);
					}
					// On RESULT_OK the picker is expected to return a list under "fileData"; the
					// loop below iterates it without a null check.
					final ArrayList<FileModel> datalist = (ArrayList<FileModel>) data.getSerializableExtra("fileData");
					for(FileModel fileModel : oldFileList) {
						removeImage(fileModel);
					}
					for(FileModel model : datalist) {
						addImage(model);
					}
				}
			}
		});
	}
	
	protected void tryCapturePhoto() {
		final CMBaseActivity activity = (CMBaseActivity) getContext();
		tryCapturePhoto(activity, new Method.Action1<String>() {
			
			@Override
			public void invoke(String path) {
				try {
					File tmpFile = new File(PictureActionSheet.TEMP_CAMERA_SAVE_PATH);
					// Copies the capture to a unique name in the same folder, e.g. D/X.jpg becomes
					// D/<random uuid>_X.jpg, so a later capture into the temp file cannot
					// overwrite an image already in the field.
					String savePath = tmpFile.getParent() + "/" + UUID.randomUUID().toString() + "_" + tmpFile.getName();
					InputStreamUtil.saveToFile(new FileInputStream(tmpFile), savePath);
					// Reassigned so the media scan in finally covers the copy; if the copy throws,
					// the scan is run on the path the camera callback passed in.
					path = savePath;
					File file = new File(savePath);
					if(!file.exists())
					{
						CMBaseApplication.Instance.postToast("图片不存在！", Toast.LENGTH_LONG);
						return;
					}
					
					// The same file id already in the field is refused with a toast rather than
					// added twice.
					if(isExists(getFileId(file)))
					{
						CMBaseApplication.Instance.postToast("图片图片已存在队列中！", Toast.LENGTH_LONG);
						return;
					}
					FileModel fileModel = FileModel.loadFromFile(file);
					fileModel.setSelected(true);
					addImage(fileModel);
				} catch(IOException e) {
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("添加图片失败！", Toast.LENGTH_LONG);
				} finally {
					//刷新相册
					updatMedia(activity, path);
				}
			}
		});
	}
	
	/**
	 * The camera writes to the fixed temp file given as EXTRA_OUTPUT. The listener runs only on
	 * RESULT_OK and receives that fixed path, not anything from the returned intent.
	 */
	protected void tryCapturePhoto(final CMBaseActivity activity, final Method.Action1<String> captureListener) {
		File saveFile = new File(TEMP_CAMERA_SAVE_PATH);
		Intent photocamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photocamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
		photocamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		activity.startActivityForResult(photocamera, activity.new ActivityResultAction() {
			
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode == Activity.RESULT_OK && captureListener != null) {
					captureListener.invoke(TEMP_CAMERA_SAVE_PATH);
				}
			}
		});
	}

	protected void updatMedia(final CMBaseActivity activity, String path) {
		// Broadcasts a media-scan request for the given path as a file URI, so the saved image can
		// be picked up by the gallery.
		CMBaseApplication.Instance.sendLocalBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
	}
	
	/**
	 * Adds the thumbnail first and then records the source through addFile, keeping the visible
	 * items and data in step.
	 */
	public void addImage(Object source) {
		addImageItem(source);
		addFile(source);
	}
	
	protected 	  ImageItem createImageItem(Object source) {
		return new ImageItem(getContext());
	}
	
	protected void addImageItem(Object source) {
		ImageItem imageItem = createImageItem(source);
		// Inserts before the layout's last two children, which are not image items. For example,
		// with 3 items plus those 2 the count is 5, so the new item goes in at index 3, after the
		// existing items.
		this.imagesLayout.addView(imageItem, this.imagesLayout.getChildCount() - 2);
		imageItem.setImageSource(source);
		// The delete toggle appears with the first image, unless the field is read-only.
		if(!isReadOnly) {
			this.delFlipper.setVisibility(View.VISIBLE);
		}
		if (this.imageFieldListener != null) {
			this.imageFieldListener.onAdd(imageItem);
		}
	}
	
	public int getImageDefinition() {
		return imageDefinition;
	}
	
	public void setImageDefinition(int imageDefinition) {
		this.imageDefinition = imageDefinition;
	}

	protected boolean checkMaxValidate() {
		// With maxCount 9 and 9 entries already in data, 9 >= 9 shows the message and blocks the
		// add; with 8 entries the add goes ahead.
		if(this.data.size() >= this.maxCount) {
			Toast.makeText(getContext(), this.maxValidateMessage, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	protected List<ImageItem> getImageItemList() {
		List<ImageItem> list = new ArrayList<ImageItem>();
		final int len = imagesLayout.getChildCount();
		for(int i = 0; i < len; i ++) {
			View child = imagesLayout.getChildAt(i);
			if(child instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) child;
				list.add(imageItem);
			}
		}
		return list;
	}
	
	/**
	 * Items are matched by getFileId and only the first match is removed. removeFile gets the
	 * given source, not the item's own source object.
	 */
	public void removeImage(Object source) {
		String fileId = getFileId(source);
		final int len = imagesLayout.getChildCount();
		for(int i = 0; i < len; i ++) {
			View child = imagesLayout.getChildAt(i);
			if(child instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) child;
				if(imageItem.source != null) {
					String itemId = getFileId(imageItem.source);
					if (fileId.equals(itemId)) {
						imagesLayout.removeView(child);
						removeFile(source);
						if (this.imageFieldListener != null) {
							this.imageFieldListener.onRemove(imageItem);
						}
						break;
					}
				}
			}
		}
		// Only the two trailing non-item children remain, so no images are left: delete mode is
		// reset to child 0 and the toggle is hidden.
		if(imagesLayout.getChildCount() == 2) {
			this.delFlipper.setDisplayedChild(0);
			this.delFlipper.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		// The live data list is stored, and on restore setValue rebuilds every thumbnail from it.
		ss.data = this.data;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setValue(ss.data);
		requestLayout();
	}
	
	/**
	 * Writes data with writeSerializable, so every element in the list must be Serializable for
	 * the state to be saved.
	 */
	static class SavedState extends BaseSavedState {
		ArrayList<Object> data = new ArrayList<Object>();

		/**
		 * Constructor called from {@link ImagesFieldView#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			this.data = (ArrayList<Object>) in.readSerializable();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeSerializable(this.data);
		}

		// Standard creator code
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	public interface OnImageFieldListener {
		void onAdd(ImageItem imageItem);
		void onRemove(ImageItem imageItem);
	}
	
	/**
	 * Inner class, so each item reaches the outer view's imagesLayout, getImageItemList and
	 * removeImage; its delete badge removes the item's own source.
	 */
	public class ImageItem extends FrameLayout implements OnClickListener {
		protected Object source;
		protected ImageView imageView;
		protected View delView;
		public ImageItem(Context context) {
			super(context);
			initViews();
			this.delView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeImage(source);
				}
			});
			this.setOnClickListener(this);
		}
		
		protected void initViews() {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.image_field_item_view, this);
			imageView = (ImageView) findViewById(R.id.image_view);
			delView = findViewById(R.id.del_view);
		}
		
		/**
		 * DiskFileModel is tested before FileModel and is shown as a thumbnail fetched by its hash
		 * at size 140. A local FileModel path is wrapped in the file scheme while other FileModel
		 * paths are used as given, and sources of any other type leave the image empty.
		 */
		protected void setImageSource(Object source) {
			this.source = source;
			if(source instanceof DiskFileModel) {
				DiskFileModel diskFileModel = (DiskFileModel) source;
				FileStorageThumbnailInputStreamObject.displayImage(diskFileModel.getHash(), 0, 140, imageView);
			} else if(source instanceof File) {
				File file = (File) source;
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), imageView);
			} else if(source instanceof FileModel) {
				FileModel model = (FileModel) source;
				String s = model.getLocatedType() == FileModel.LOCALFILE ?
						ImageDownloader.Scheme.FILE.wrap(model.getFilePath()) : model.getFilePath();
				ImageLoader.getInstance().displayImage(s, imageView);
			}
		}

		@Override
		public void onClick(View v) {
			// Builds the browser's list from every item, turning File sources into FileModels and
			// skipping sources that are neither. The start index is this item's position among all
			// children of imagesLayout.
			ArrayList<FileModel> modelList = new ArrayList<FileModel>();
			int index = imagesLayout.indexOfChild(this);
			for(ImageItem imageItem : getImageItemList()) {
				if(imageItem.source instanceof FileModel) {
					modelList.add((FileModel) imageItem.source);
				} else if(imageItem.source instanceof File) {
					modelList.add(FileModel.loadFromFile((File) imageItem.source));
				}
			}
			Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getContext());
			intent.putExtra("currIndex", index);
			intent.putExtra("fileData", modelList);
			intent.putExtra("readOnly",true);
			getContext().startActivity(intent);
		}
		
		protected void showDelView() {
			delView.setVisibility(View.VISIBLE);
			// Scales from 0 to full size while spinning one full turn about the centre over 300
			// ms.
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setDuration(300);
			Animation animation1 = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			Animation animation2 = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animationSet.addAnimation(animation1);
			animationSet.addAnimation(animation2);
			delView.startAnimation(animationSet);
		}
		
		protected void hideDelView() {
			// Reverses the show animation, then makes the badge INVISIBLE at the end so it keeps
			// its space in the item's layout.
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setDuration(300);
			Animation animation1 = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			Animation animation2 = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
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
