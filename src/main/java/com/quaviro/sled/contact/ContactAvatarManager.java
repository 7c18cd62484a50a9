/*
 * Shows a contact avatar in an ImageView. It first puts up a placeholder chosen by contact type.
 * Then, unless the contact is on record as having no avatar, it loads the image from a
 * size-limited avatar URL. The record lookup runs on a private handler thread and the view work
 * runs on the main thread. A shared map from each view's hash code to its latest requested id lets
 * both steps drop results for a view that has since been asked for another contact. A failed load
 * whose cause is EmptyAvatarException adds the contact to that record, and remove clears the
 * record together with the cached images.
 */
package com.quaviro.sled.contact;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.EmptyAvatarException;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.model.DEmptyAvatarModel;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.FontBitmap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;
import rx.functions.Func0;

public class ContactAvatarManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    protected static ContactAvatarManager instance;
    /**
     * Maps imageView.hashCode() to the id last requested for that view. A later setAvatar on the
     * same view overwrites the entry, so older pending tasks see a mismatch and stop. It is
     * synchronized because it is written on the calling thread and read on both the handler thread
     * and the main thread.
     */
    protected final Map<Integer, String> cacheKeysForTask;
    protected volatile Looper looper;
    protected volatile Handler handler;
    protected Scheduler scheduler;

    public ContactAvatarManager() {
        cacheKeysForTask = Collections.synchronizedMap(new HashMap<>());

        // Each manager owns one background looper thread; the scheduler built from it is where the
        // empty-avatar lookup in setAvatar runs, keeping that database access off the main thread.
        HandlerThread ht = new HandlerThread("ContactAvatarManager");
        ht.start();
        this.looper = ht.getLooper();
        this.handler = new Handler(looper);
        this.scheduler = HandlerScheduler.from(handler);
    }

    public static ContactAvatarManager getInstance() {
        if(instance == null) {
            instance = new ContactAvatarManager();
        }
        return instance;
    }
    /**
     * Uses a 150 by 150 size limit, which is also the first URL variant that remove evicts.
     */
    public void setAvatar(ImageView imageView, int talkWithType, String talkWithId, String talkWithName) {
        setAvatar(imageView, talkWithType, talkWithId, talkWithName, 150, 150);
    }

    public void setAvatar(ImageView imageView, int talkWithType, String talkWithId, String talkWithName, int maxWidth, int maxHeight) {
        try {
            int roundSize = CommonStatic.ROUND_SIZE;
            // Records this id as the view's current task before anything asynchronous starts, so
            // both checks below compare against it.
            cacheKeysForTask.put(imageView.hashCode(), talkWithId);
            // Stops any image display still pending for this view, so a slower earlier load cannot
            // overwrite the new avatar.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            Observable
                    .defer(new Func0<Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call() {
                            String taskId = cacheKeysForTask.get(imageView.hashCode());
                            // Organizations (type 4) and outdated tasks skip the empty-avatar lookup
                            return taskId != null && talkWithId.equals(taskId) ?
                                    talkWithType == 4 ? Observable.just(true) :
                                            Observable.just(DEmptyAvatarModel.isExists(talkWithType, talkWithId)) : Observable.just(true);
                        }
                    })
                    .subscribeOn(scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isEmptyAvatar) {
                            // Checked again on the main thread because another setAvatar on this
                            // view may have replaced the entry while the lookup ran.
                            String taskId = cacheKeysForTask.get(imageView.hashCode());
                            if(taskId == null || !talkWithId.equals(taskId)) return;

                            // Clearing the entry marks the task as consumed; a duplicate result
                            // for the same view and id then finds null and returns early.
                            cacheKeysForTask.remove(imageView.hashCode());
                            // Placeholder by type: 1 draws from the name via UserPhotoLoader,
                            // while 2, 4 and 5 use fixed icons. Any other type leaves the view's
                            // current image in place.
                            if(talkWithType == 1) {
                                UserPhotoLoader.getInstance().setImageView(imageView, talkWithName, null, roundSize);
                            } else if(talkWithType == 2) {
                                FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_group_icon_gray);
                            } else if(talkWithType == 4) {
                                imageView.setImageResource(R.drawable.contact_organization_icon_deep);
                            } else if(talkWithType == 5) {
                                FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_account_icon_light);
                            }

                            // For type 4 the lookup always emits true, so organizations keep their
                            // icon and no request is made.
                            if(!isEmptyAvatar) {
                                String url = packRequestUrl(talkWithType, talkWithId, maxWidth, maxHeight);
                                BGImageLoader.getInstance().displayImage(url, imageView, CommonStatic.genDisplayImageOptions(roundSize),
                                        new EmptyImageLoadingListener() {
                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                super.onLoadingFailed(imageUri, view, failReason);
                                                try {
                                                    // Only this cause is recorded; other failures leave
                                                    // no record, so the next call tries the URL again.
                                                    if (failReason.getCause() instanceof EmptyAvatarException) {
                                                        DEmptyAvatarModel.insert(talkWithType, talkWithId);
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }

                        }
                    });


        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the no-avatar record and evicts two cached URL variants: 150x150, from the default
     * setAvatar, and 0x0, which carries no size parameter. Images loaded with other sizes stay
     * cached.
     */
    public void remove(int talkWithType, String id) {
        DEmptyAvatarModel.delete(talkWithType, id);
        String url = packRequestUrl(talkWithType, id, 150, 150);
        BGImageLoader.getInstance().remove(url);
        url = packRequestUrl(talkWithType, id, 0, 0);
        BGImageLoader.getInstance().remove(url);
    }

    /**
     * Builds the avatar URL from the UAM base address. For example, type 1, id u7 at 150 by 150
     * adds type=1, id=u7 and size=150x150; with 0 by 0 the size parameter is left out.
     */
    public static String packRequestUrl(int type, String id, int maxWidth, int maxHeight) {
        HttpUrl httpUrl = HttpUrl.parse(RequestContext.packUrl(ATCompileUtil.UAM_URL, "api/uam/getAvatarById"));
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder()
                .addQueryParameter("type", type + "")
                .addQueryParameter("id", id);
        // Either bound above zero adds a size, so 200 by 0 gives size=200x0.
        if(maxWidth > 0 || maxHeight > 0) httpUrlBuilder.addQueryParameter("size", maxWidth + "x" + maxHeight);
        return httpUrlBuilder.build().toString();
    }
}
