/*
 * Shows a two-option sheet that gets a picture path either from the camera or from a picker
 * supplied by the disk module. Both options start an activity through BaseActivity's result
 * callbacks and pass the chosen path to the listener only on RESULT_OK; any other result calls
 * nothing.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.io.File;

public class PictureActionSheet extends ActionSheet{
	public static String TEMP_CAMERA_SAVE_PATH;
	static{
		// Built by plain concatenation, so sdcardDir must end with a separator; mkdir creates only
		// the last directory level.
		File dir = new File(AppGlobal.sdcardDir + "Images");
		if(!dir.exists())
			dir.mkdir();
		// One fixed file, so each photo overwrites the previous one.
		TEMP_CAMERA_SAVE_PATH = dir.getAbsolutePath() + "/" + "TEMP_CAMERA.jpg";
	}
	public PictureActionSheet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PictureActionSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PictureActionSheet(Context context) {
		super(context);
	}
	
	public void show(final BaseActivity activity, final Method.Action1<String> onChoosePictureListener){
		show(new String[]{ "拍照", "选择图片" }, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				hide();
				// Index 0 launches the camera, index 1 the picker.
				if(index == 0){
					String pathcamera = TEMP_CAMERA_SAVE_PATH;
					File saveFile = new File(pathcamera);
					Intent itt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the image to the temp file, which is why the callback
					// reports that path rather than reading the result intent.
					itt.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
					itt.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					activity.startActivityForResult(itt, activity.new ActivityResultAction() {
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if(resultCode == Activity.RESULT_OK){
								if(onChoosePictureListener != null)
									onChoosePictureListener.invoke(TEMP_CAMERA_SAVE_PATH);
							}
						}
					});
				}else if(index == 1){
					Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						@Override
						public void run(Integer requestCode, Integer resultCode,
								Intent data) {
							if(resultCode == Activity.RESULT_OK){
								// The picker returns its path in the pathData string extra.
								String filepaths = data.getStringExtra("pathData");
								if(onChoosePictureListener != null)
									onChoosePictureListener.invoke(filepaths);
							}
							
						}
					});
				}
			}
		});
	}
}
