/*
 * Extends the image field so the add action offers taking a photo, picking an image or recording a
 * short video. A chosen video goes through the same addImageItem and addFile calls as images.
 * createImageItem picks VideoItem whenever isVideo recognises the data as video.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.VideoSelectorActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.Method;

import java.io.File;

public class MultiMediaFieldView extends ImagesFieldView {
    public MultiMediaFieldView(Context context) {
        super(context);
    }

    public MultiMediaFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiMediaFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void tryAdd(){
        // The sheet is shown only when checkMaxValidate passes. Indices follow the array order, so
        // 2 starts video capture.
        if(checkMaxValidate()) {
            final ActionSheet actionSheet = new ActionSheet(getContext());
            actionSheet.show(new String[]{"拍照", "选择图片", "小视频"}, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer index) {
                    actionSheet.hide();
                    if(index == 0){
                        tryCapturePhoto();
                    } else if (index == 1) {
                        tryPickeImage();
                    } else if (index == 2){
                        tryCaptureVideo();
                    }
                }
            });
        }
    }

    protected void tryCaptureVideo(){
        // Assumes the field is hosted in a BaseActivity; any other context makes this cast throw
        // ClassCastException.
        BaseActivity activity = (BaseActivity) getContext();
        Intent intent = new Intent(activity, VideoSelectorActivity.class);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // Cancelled or failed selections are ignored. On success the file path is read
                // from the "path" extra.
                if(resultCode == Activity.RESULT_OK){
                    String path = data.getStringExtra("path");
                    File file = new File(path);
                    FileModel fileModel = FileModel.loadFile(file);

                    addImageItem(fileModel);
                    addFile(fileModel);
                }
            }
        });
    }

    @Override
    protected ImageItem createImageItem(Object data) {
        return isVideo(data) ? new VideoItem(getContext()) : super.createImageItem(data);
    }

    /**
     * Returns true only for a File, judged by its name, or a FileModel, judged by its path, that
     * FileUtil.isVideo accepts. Any other type returns false.
     */
    public static boolean isVideo(Object data){
        boolean isVideo = false;
        if(data instanceof File){
            File imageFile = (File) data;
            isVideo = FileUtil.isVideo(imageFile.getName());
        } else if(data instanceof FileModel){
            FileModel imageFile = (FileModel) data;
            isVideo = FileUtil.isVideo(imageFile.getFilePath());
        }
        return isVideo;
    }

    public class VideoItem extends ImageItem{
        public VideoItem(Context context) {
            super(context);
        }

        @Override
        protected void initViews(){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.multi_media_field_video_item_view, this);
            imageView = (ImageView) findViewById(R.id.image_view);
            delView = findViewById(R.id.del_view);
        }
    }
}
