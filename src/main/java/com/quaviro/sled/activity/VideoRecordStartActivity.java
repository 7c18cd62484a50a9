/*
 * Records a short video and then saves it, posts it to a microblog or shares it in chat. The
 * screen hosts a VideoRecordFragment. Each of the three option views stores its choice in
 * selectedIndex and asks the fragment to compress, and the fragment reports back through the
 * listener set in initFragment. The onCompressed callback moves the compressed temp file to a
 * timestamped path in the user video directory and then acts on selectedIndex. Every path through
 * it ends by closing this activity, either at once or from a progress-dialog action.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.VideoRecordFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.ShortVideoModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoRecordStartActivity extends CMBaseActivity {

    protected View backView;
    protected View operateLayout;
    protected View saveLayout;
    protected View blogLayout;
    protected View chatLayout;

    /**
     * Holds which action the compressed video is for: 0 means save, 1 means microblog and 2 means
     * chat. It is written by the option click handlers and read in onCompressed.
     */
    protected int selectedIndex;
    protected VideoRecordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_record_start_activity);

        initFragment();
    }

    /**
     * The fragment is added with commitAllowingStateLoss, so the commit does not throw if state
     * has already been saved. The listener is attached right after the add, on the same fragment
     * instance that handles compress().
     */
    protected void initFragment(){
        fragment = new VideoRecordFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_layout, fragment);
        ft.commitAllowingStateLoss();

        fragment.setListener(new VideoRecordFragment.VideoRecordListener() {
            @Override
            public boolean onCompressBefore() {
                selectedIndex = -1;
                //显示控制栏
                TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f
                );
                // The animation slides operateLayout up from one full height below into place over
                // 500 ms. Fill-after keeps it at its final position once the animation ends.
                animation.setDuration(500);
                animation.setFillAfter(true);
                operateLayout.startAnimation(animation);
                return true;
            }

            @Override
            public boolean onCompressed(File tmpFile, ProgressDialog progressDialog) {
                Date now = new Date();
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The file name has second resolution, so it is unique only per second. The
                // directory comes from DirectoryUtil.getUserVideoDir().
                String savePath = DirectoryUtil.getUserVideoDir() + "/v_" + sdf1.format(now) + ".mp4";
                File saveFile = new File(savePath);
                // renameTo reports failure only through its return value. When it fails the file is
                // copied instead, and if that fails too the dialog shows the error and the activity
                // finishes without using savePath.
                if (!tmpFile.renameTo(saveFile)) {
                    // This copy is the fallback when the rename fails, which can happen, for
                    // example, when the temp file is on a different storage volume.
                    if (!FileUtil.copyFile(VideoRecordStartActivity.this, tmpFile.getPath(), savePath)) {
                        // Removes any partial copy, so that no truncated video is left at savePath
                        // after the error.
                        saveFile.delete();
                        progressDialog.error("保存失败!", new Method.Action() {
                            @Override
                            public void invoke() {
                                finish();
                            }
                        });
                        return true;
                    }
                    // Once the copy succeeds, the temp file is deleted so that only the saved copy
                    // remains.
                    tmpFile.delete();
                }

                // Any value other than 0, 1 or 2 matches no case, and control goes straight to
                // finish() below.
                switch (selectedIndex){
                    case 0:
                        //保存
                        ShortVideoModel shortVideoModel = new ShortVideoModel();
                        shortVideoModel.setLocalPath(savePath);
                        shortVideoModel.setCreatedDate(now.getTime());
                        // The saved model holds only the local path and the creation time in
                        // milliseconds. This is the only branch that records the video as a
                        // ShortVideoModel.
                        shortVideoModel.save();
                        // In this branch, finish() runs only from the dialog's action, and the
                        // callback returns true, while the sharing branches return false.
                        progressDialog.success("保存成功!", new Method.Action() {
                            @Override
                            public void invoke() {
                                finish();
                            }
                        });
                        return true;

                    case 1:
                        //发微博
                        Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(getActivity());
                        // The video path is passed under the "picPath" extra key.
                        intent.putExtra("picPath", savePath);
                        startActivity(intent);
                        break;

                    case 2:
                        //发聊天消息
                        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                        paramContext.setTitle("分享到聊天");
                        // The data types are bit flags combined with OR, so the selector offers
                        // both users and groups.
                        paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP);
                        intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getActivity(), paramContext, new IContactApi.OnSingleSelectedListener() {
                            @Override
                            public boolean onSelected(Activity activity, String code, String name, Object data) {
                                // A single contact, or a group when the picked item is a DGroupModel.
                                int talkWithType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
                                if(data instanceof DGroupModel){
                                    talkWithType = BaseMessageModel.TALK_WITH_TYPE_GROUP;
                                }
                                // Sends the saved file as an "mp4" file message with its name and
                                // its size in bytes. The size is read from disk at the moment a
                                // contact is picked.
                                ModuleApiManager.getMsgCenterApi().sendFileMessage(getActivity(), null, code, name, talkWithType, null, savePath, "mp4", saveFile.getName(), saveFile.length());
                                return false;
                            }
                        });
                        startActivity(intent);
                        break;
                }
                // For the sharing branches, the target activity is started before this one
                // finishes, so this screen closes immediately after the hand-off.
                finish();
                return false;
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        // initListeners dereferences these fields, so this lookup must already have run when
        // initListeners is called.
        backView = findViewById(R.id.back_view);
        operateLayout = findViewById(R.id.operate_layout);
        saveLayout = findViewById(R.id.save_layout);
        blogLayout = findViewById(R.id.blog_layout);
        chatLayout = findViewById(R.id.chat_layout);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The empty listener makes the bar clickable, so taps on it are consumed and do not reach
        // the views beneath it.
        operateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is stored before compress() is called, so that onCompressed can read
                // which action was requested.
                selectedIndex = 0;
                //开始压缩
                if(fragment != null)
                    fragment.compress();
            }
        });

        blogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = 1;
                //开始压缩
                if(fragment != null)
                    fragment.compress();
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = 2;
                //开始压缩
                if(fragment != null)
                    fragment.compress();
            }
        });
    }
}
