/*
 * Shows a full-screen welcome image while a background thread checks every 50 ms whether the
 * application's start-wait temp file is still there. Once the file is gone, the thread finishes
 * the activity, waits 500 ms and ends the whole process with System.exit(0).
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.quaviro.sled.BGApplication;
import com.quaviro.sled.R;

import java.io.File;

public class StartLoadingActivity  extends Activity {
    protected Thread waitThread = new Thread(){
        @Override
        public void run() {
            super.run();
            File startWaitTempFile = ((BGApplication)getApplication()).getStartWaitTempFile();
            try {
                // If the file never disappears, the thread keeps polling and the welcome screen
                // stays up.
                while (startWaitTempFile.exists()){
                    Thread.sleep(50);
                }
                finish();
                Thread.sleep(500);
                System.exit(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable._welcome_bg);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        setContentView(imageView);
        waitThread.start();
    }
}
