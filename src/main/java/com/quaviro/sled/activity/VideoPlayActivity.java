/*
 * Plays a video from a FileModel passed in the intent and offers static helpers that show video
 * thumbnails. The player view is created only after the container's first layout, because its
 * height comes from the container width. Resume and pause are forwarded to the player once it
 * exists. Thumbnails are cached as PNG files named from an MD5 of the video path and shown through
 * ImageLoader. They are regenerated on a background thread when missing or unreadable.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.view.MyVideoView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class VideoPlayActivity extends CMBaseActivity {
    protected ViewGroup videoContainer;
    protected FileModel fileModel;
    protected MyVideoView videoView;
    protected View tipView;
    /**
     * Shared by all thumbnail lookups, so the same video path always maps to the same file name.
     */
    protected static Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileModel = (FileModel) getIntent().getSerializableExtra("fileModel");
        setContentView(R.layout.video_play_activity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        videoContainer = (ViewGroup) findViewById(R.id.video_container);
        tipView = findViewById(R.id.tip_view);
        tipView.setVisibility(View.INVISIBLE);
        videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The height is width / 4 * 3 in integer math, dividing first. A container 1080 px
                // wide gives 270 * 3 = 810, and one 1079 px wide gives 269 * 3 = 807.
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, videoContainer.getWidth() / 4 * 3);
                videoView = new MyVideoView(getActivity());
                videoView.setIsRunLoop(true);

                // Tapping the video goes back like the back key, while tapping elsewhere on
                // rootView finishes the activity directly.
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                videoView.init(fileModel);
                videoContainer.addView(videoView, flp);
                videoView.play();
            }
        });

        // The tip is shown 500 ms after initViews, whether or not the video has started.
        tipView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationUtil.show(tipView, 2000, null);
            }
        }, 500);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoView stays null until the first layout creates it, so a resume or pause before then
        // is skipped.
        if (videoView != null)
            videoView.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null)
            videoView.onActivityPause();
    }

    public static File getThumbFile(String videoPath) {
        // Only the path is built here; the thumbnail file may not exist yet.
        String thumbName = DirectoryUtil.getImageDirectory() + "/" + fileNameGenerator.generate(videoPath) + ".png";
        return new File(thumbName);
    }

    public static void setVideoThumb(final String videoPath, final ImageView imageView) {
        final File videoFile = new File(videoPath);
        // A missing video file shows nothing and leaves the ImageView as it was.
        if( !videoFile.exists() ) {
            return;
        }

        final File thumbFile = getThumbFile(videoPath);
        if( thumbFile.exists() ) {
            // A cached thumbnail that fails to load is regenerated over the same path instead of
            // the failure being reported.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(thumbFile.getAbsolutePath()), imageView, new EmptyImageLoadingListener(){
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    generateThumbAndDisplay(videoPath, thumbFile.getAbsolutePath(), imageView);
                }
            });
        }
        else {
            generateThumbAndDisplay(videoPath, thumbFile.getAbsolutePath(), imageView);
        }
    }

    protected static void generateThumbAndDisplay(final String videoPath, final String thumbPath, final ImageView imageView) {
        // The thumbnail is generated off the UI thread, and its display is posted back through the
        // UI handler. If generation throws, the error is printed and the image view is left
        // untouched.
        new Thread() {
            public void run() {
                try {
                    MediaJNI.generateThumb(videoPath, thumbPath);
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(thumbPath), imageView);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
