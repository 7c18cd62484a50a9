/*
 * Acts as the launch screen: it runs app initialisation off the main thread and then routes to the
 * guide, the login, the main screen, or an app named by an "appCode" launch extra. It calls
 * initViews, then getIntentData, then satrtInit. The worker thread sets authApi before posting the
 * routing step, so CheckLogin always sees it. turnToActivity treats a null target class as a
 * request for the cover advert. The advert shows the launcher image for two seconds and then opens
 * MainActivity. The launch extras, kept in bundle, are read again in startNewActivity to decide
 * how to start the next screen.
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
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.view.SlideView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.Date;

public class WelcomeActivity extends Activity {

    protected IAuthApi authApi;
    protected SlideView slideView;

    private TextView versionTv = null;
    private TextView xinchunTv = null;
    private ImageView mainIView = null;

    /**
     * Stays null when the launch intent carries no extras, and later branches treat that as a
     * plain launch.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_layout);
        initViews();
        getIntentData();
        satrtInit();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                bundle = intent.getExtras();
            }
        }

    }

    private void initViews() {
        slideView = (SlideView) findViewById(R.id.slide_view);
        mainIView = (ImageView) findViewById(R.id.welcome);
        // With dragging off, the slide view changes page only through setCurrentItem, which the
        // advert loader calls.
        slideView.setCanDrag(false);
    }

    private void satrtInit() {
        new Thread() {
            public void run() {
                Date startDate = new Date();
                // Initialisation runs on a worker thread. Only the routing decision is posted back
                // to the UI thread, because that step starts activities.
                AppInit.init(getApplication());
                authApi = ModuleApiManager.getAuthApi();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new install or a new version shows Guide2Activity when the guide is
                        // enabled, unless the launch carries an appCode. Every other case goes
                        // through CheckLogin.
                        if (AppSharedPreferences.isNewApp
                                || AppSharedPreferences.isNewVersion) {
                            if (ATCompileUtil.ATGlobal.HAS_GUIDE) {
                                //带有appCode启动时跳过引导页
                                if (bundle != null && bundle.get("appCode") != null)
                                    CheckLogin();
                                else
                                    turnToActivity(Guide2Activity.class);
                            } else {
                                CheckLogin();
                            }
                        } else {
                            //检查登录
                            CheckLogin();
                        }
                    }
                });
            }
        }.start();
    }

    private void CheckLogin() {
        if (authApi.isLogin()) {
            // After an upgrade, the welcome message content is refreshed before the user leaves
            // this screen.
            if (AppSharedPreferences.isNewVersion) {
                MessageOperateApi.updateWelcomeMsgContent();
            }
            File launcherImage = new File(LauncherSync.launcherImagePath);
            // A launcher image on disk leads to a null target, which asks turnToActivity for the
            // advert.
            if (launcherImage.exists()) {
                turnToActivity(null);
            } else {
                turnToActivity(MainActivity.class);
            }
        } else
            turnToActivity(LoginActivity.class);
    }

    private void turnToActivity(Class cls) {
        // With the cover enabled, a null target plays the advert, and any other target starts at
        // once. Without the cover, a null target falls back to MainActivity.
        if (ATCompileUtil.ATGlobal.HAS_COVER) {
            startWelcomeAnimation(cls);
        } else {
            startNewActivity(cls != null ? cls : MainActivity.class);
        }
    }

    private void startNewActivity(Class cls) {
        // This intent uses the application context, which is why FLAG_ACTIVITY_NEW_TASK is set
        // before it is started below.
        Intent intent = new Intent(CMBaseApplication.Instance, cls);

        if (bundle != null) {
            // For a logged-in user, an appCode bypasses cls entirely: the matching app is started,
            // or a toast reports that it does not exist. Either way, this screen then finishes.
            if (authApi.isLogin()) {
                String appCode = bundle.getString("appCode");
                if (appCode != null) {
                    AppModel appModel = AppModel.getByCode(appCode);
                    if (appModel != null) {
                        CMBaseApplication.currentActivity = WelcomeActivity.this;
                        ModuleApiManager.getAppApi().startApp(this, appModel);
                        finish();
                        return;
                    } else {
                        Toast.makeText(WelcomeActivity.this, "该轻应用不存在!", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
            } else {
                String appCode = bundle.getString("appCode");
                if (appCode != null) {
                    // When the user is not logged in, all launch extras are forwarded to cls,
                    // which lets that screen see the appCode.
                    Intent newIntent = new Intent(WelcomeActivity.this, cls);
                    newIntent.putExtras(bundle);
                    startActivity(newIntent);
                    finish();
                    return;
                }
            }
        }

        // This is reached when there is no bundle or no appCode, and in that case the extras are
        // not forwarded.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CMBaseApplication.Instance.startActivity(intent);
        finish();
    }

    /**
     * 启动欢迎界面广告动画
     */
    private void startWelcomeAnimation(Class cls) {
        if (cls != null) {
            startNewActivity(cls);
        } else {
            startAdverAnimation();
        }
    }

    private void startAdverAnimation() {
        final ImageView imageView = (ImageView) findViewById(R.id.advert);
        DisplayImageOptions option = new DisplayImageOptions.Builder().build();
        // The image is loaded from the local launcher file. On success, it becomes the advert's
        // background, and the slide view moves to page 1.
        ImageLoader.getInstance().displayImage(
                ImageDownloader.Scheme.FILE.wrap(LauncherSync.launcherImagePath),
                imageView,
                option,
                new EmptyImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                        slideView.setCurrentItem(1);
                    }
                });

        imageView.setAlpha(1);

        // An alpha animation from 1 to 1 changes nothing visible. It serves only as a 2000 ms
        // timer, which runs whether or not the image loads.
        AlphaAnimation aa = new AlphaAnimation(1.0f, 1.0f);
        aa.setDuration(2000);
        imageView.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                // When the timer ends, MainActivity opens regardless of the earlier routing.
                startNewActivity(MainActivity.class);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }

    public void showLeftOutAnim() {
        // The view slides left by its own full width over 400 ms. Fill-after keeps it off-screen
        // once the animation ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);
        mainIView.startAnimation(translateAnimation);
    }

    @Override
    protected void onPause() {
        // The fade transition is set for the switch that is leaving this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onPause();
    }
}
