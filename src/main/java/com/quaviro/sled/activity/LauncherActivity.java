/*
 * Shows a splash screen and then opens MainActivity. The image comes from the file at
 * LauncherSync.launcherImagePath, loaded through Universal Image Loader, and a bundled drawable is
 * used if that load fails. An alpha animation that runs from 1.0 to 1.0 changes nothing on screen
 * and serves only as a two-second timer. When it ends, the activity starts MainActivity and
 * finishes itself.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.quaviro.sled.R;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LauncherSync;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class LauncherActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startLauncherAnimation();
    }

    /**
     * Calls finish() right after starting the target, so pressing back from MainActivity does not
     * return to the splash screen.
     */
    private void startNewActivity(Class toActivity)
    {
        Intent intent = new Intent(this, toActivity);
        startActivity(intent);
        finish();
    }
    
    private void startLauncherAnimation(){
    	setContentView(R.layout.activity_launcher_layout);
    	final ImageView imageView = (ImageView) findViewById(R.id.welcome);
    	final DisplayImageOptions option = new DisplayImageOptions.Builder()
		.build();

		// The load runs asynchronously and sets the background through a callback, so the timer
		// below starts without waiting for the image.
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(LauncherSync.launcherImagePath), imageView, option, new EmptyImageLoadingListener() {
			@SuppressWarnings("deprecation")
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
			};
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				imageView.setBackgroundResource(R.drawable._launcher_bg);
			};
		});
		imageView.setAlpha(1);
    	// Both ends are 1.0, so the view does not fade; only the 2000 ms duration and the end
    	// callback matter.
    	AlphaAnimation aa = new AlphaAnimation(1.0f, 1.0f);
        aa.setDuration(2000);
        imageView.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation arg0)
            {
                startNewActivity(MainActivity.class);
            }

            public void onAnimationRepeat(Animation animation)
            {

            }

            public void onAnimationStart(Animation animation)
            {

            }

        });
    }
}
