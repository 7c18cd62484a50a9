/*
 * Lets the user pick an image from the camera or the gallery through an action sheet, sends it
 * through the system crop activity, and hands the cropped Bitmap to a callback. Each of the three
 * entry points builds its own anonymous listener. Its invoke handles the sheet choice and its
 * startPhotoZoom launches the crop. Control runs from the sheet to the capture or pick result,
 * then to the crop result, then to the callback, with each step chained through
 * BaseActivity.startActivityForResult and an ActivityResultAction. The blog card flow also keeps
 * shared static state, read by isDefaultBg and getBlogBitmap: the isDefaultBg flag, the cached
 * blogBitmap and the saved file at blogBackgroundUrl.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.view.ActionSheet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PhotoSelectorUtil {

    /**
     * Camera captures for the first two flows are written to this one path, so each new capture
     * overwrites the previous one before the crop reads it back by file Uri.
     */
    static final String tempPath = DirectoryUtil.getImageDirectory() + "/photo_temp.jpg";
    /**
     * The chosen blog card image is kept here as a JPEG, and isDefaultBg checks whether this file
     * exists.
     */
    public static final String blogBackgroundUrl = DirectoryUtil.getUserDirectory() + "/blogCard.jpg";

    /**
     * Starts true and becomes false only when a blog card crop returns a bitmap. Choosing the
     * default background sets it back to true.
     */
    private static boolean isDefaultBg = true;

    /**
     * Holds the last blog card bitmap returned by the crop, so getBlogBitmap can return it without
     * decoding the file again.
     */
    private static Bitmap blogBitmap;

    /**
     * Shows a two-item sheet (take photo, choose picture) and returns at once, with the result
     * arriving later through callback. The url parameter is the file the cropped JPEG is written
     * to, width and height set the crop output size, and scale sets the crop aspect to width :
     * round(width * scale).
     */
    public static void startPhotoSelect(final BaseActivity activity
            , final float scale
            , final int width
            , final int height
            , final String url
            , final Method.Action1<Bitmap> callback)
    {
        final ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.show(new String[]{"拍照", "选择图片"}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                // The sheet is hidden before another activity is started.
                actionSheet.hide();
                if (index == 0) {
                    final File saveFile = new File(tempPath);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write the full image to saveFile, so the
                    // result handler below builds the Uri from saveFile and ignores data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                    intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // A cancelled or failed capture ends the flow here without calling
                            // callback.
                            if (resultCode == Activity.RESULT_OK) {
                                Uri u = Uri.fromFile(saveFile);
                                startPhotoZoom(u);
                            }
                        }
                    });
                }
                else if (index == 1){
                    // This is a gallery pick, and the chosen image's content Uri arrives in
                    // data.getData().
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri originalUri = data.getData();
                                startPhotoZoom(originalUri);
                            }
                        }
                    });
                }
            }

            @SuppressWarnings("deprecation")
            protected void startPhotoZoom(android.net.Uri uri) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", width);
                // Example: width 600 and scale 0.5 give an aspect of 600 to 300, a 2:1 crop box.
                // The height parameter only sets the output size below.
                intent.putExtra("aspectY", Math.round(width * scale));

                intent.putExtra("scale", true);
                intent.putExtra("outputX", width);
                intent.putExtra("outputY", height);

                // return-data asks the crop activity to put the bitmap in the result extras under
                // "data", which the handler below reads.
                intent.putExtra("return-data", true);
                activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            Bundle bundle = data.getExtras();
                            if(bundle != null) {
                                Bitmap bitmap = bundle.getParcelable("data");
                                if (null != bitmap) {
                                    // Any earlier file at url is deleted so the new JPEG replaces
                                    // it.
                                    File myCaptureFile = new File(url);
                                    if (myCaptureFile.exists()) {
                                        myCaptureFile.delete();
                                    }
                                    BufferedOutputStream bos = null;
                                    try {
                                        bos = new BufferedOutputStream(
                                                new FileOutputStream(myCaptureFile));
                                        // The JPEG is written at quality 100 before the callback
                                        // runs, so the file is in place when the caller gets the
                                        // bitmap.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        bos.flush();
                                        bos.close();
                                    } catch (Exception e) {
                                        return;
                                    } finally {
                                        // closeQuietly also covers the case where compress or
                                        // flush threw before the explicit close.
                                        FileUtil.closeQuietly(bos);
                                    }
                                }

                                // Reached whenever the crop returns extras and no save fails, so
                                // the callback can get null. It is not called on cancel, when
                                // there are no extras, or when saving the file fails.
                                if(callback != null)
                                    callback.invoke(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only while no saved blog card file exists. Once the flag is false, the &&
     * short-circuits and it stays false without checking the file again. Example: with the flag
     * true and the file present, the result is false and false is stored.
     */
    public static boolean isDefaultBg() {
        isDefaultBg = isDefaultBg && new File(blogBackgroundUrl).exists() == false;
        return isDefaultBg;
    }

    /**
     * Returns null for the default background. Otherwise it returns the cached bitmap, or, when
     * nothing is cached, decodes blogBackgroundUrl again on every call without storing the result.
     * It reads the field directly, so isDefaultBg() must run first to notice a file saved in an
     * earlier session.
     */
    public static Bitmap getBlogBitmap() {
        return isDefaultBg ? null : (blogBitmap != null ? blogBitmap : BitmapFactory.decodeFile(blogBackgroundUrl));
    }

    /**
     * Works like startPhotoSelect but adds a third choice, "default background", and crops to a
     * fixed size written to blogBackgroundUrl. It updates the shared flag and the cached bitmap,
     * and the callback gets either the new bitmap or null for the default.
     */
    public static void startBlogCardSelecter(final BaseActivity activity, final Method.Action1<Bitmap> callback) {
        final ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.show(new String[]{"拍照", "选择图片", "默认背景"}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                actionSheet.hide();
                if (index == 0) {
                    final File saveFile = new File(tempPath);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                    intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri u = Uri.fromFile(saveFile);
                                startPhotoZoom(u);
                            }
                        }
                    });
                }
                else if (index == 1){
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri originalUri = data.getData();
                                startPhotoZoom(originalUri);
                            }
                        }
                    });
                }
                else if (index == 2) {
                    // Any saved file is deleted and the flag becomes true. The callback gets
                    // null, meaning the default background.
                    File myCaptureFile = new File(blogBackgroundUrl);
                    // Deleting the file keeps later isDefaultBg() calls from turning the flag
                    // false again.
                    if (myCaptureFile.exists()) {
                        myCaptureFile.delete();
                    }
                    isDefaultBg = true;
                    if(callback != null) {
                        callback.invoke(null);
                    }
                }
            }

            @SuppressWarnings("deprecation")
            protected void startPhotoZoom(android.net.Uri uri) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                // The aspect and output size are fixed here, unlike startPhotoSelect, which takes
                // them as arguments.
                intent.putExtra("aspectX", 5);
                intent.putExtra("aspectY", 4);

                intent.putExtra("outputX", 700);
                intent.putExtra("outputY", 500);
                
                intent.putExtra("return-data", true);
                activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            Bundle bundle = data.getExtras();
                            if(bundle != null) {
                                // The result is stored in the shared field before the null check.
                                // A crop that returns extras without "data" therefore clears the
                                // cache to null, the callback receives null, and isDefaultBg is
                                // left unchanged.
                                blogBitmap = bundle.getParcelable("data");
                                if (null != blogBitmap) {
                                    // The flag is set false before the write, so it stays false
                                    // even if saving fails. The empty catch falls through, so the
                                    // callback still gets the bitmap.
                                    isDefaultBg = false;
                                    File myCaptureFile = new File(blogBackgroundUrl);
                                    if (myCaptureFile.exists()) {
                                        myCaptureFile.delete();
                                    }
                                    BufferedOutputStream bos = null;
                                    try {
                                        bos = new BufferedOutputStream(
                                                new FileOutputStream(myCaptureFile));
                                        blogBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        bos.flush();
                                        bos.close();
                                    } catch (Exception e) {
                                    } finally {
                                        FileUtil.closeQuietly(bos);
                                    }
                                }

                                if(callback != null)
                                    callback.invoke(blogBitmap);
                            }
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Uses an aspect of 1 : aspectY and a caller-chosen output size, and saves nothing. The bitmap
     * is only lent to the callback and is recycled as soon as the callback returns.
     */
    public static void startSinglePhotoSelect(final BaseActivity baseActivity, final int aspectY, final int outputX, final int outputY, final Method.Action1<Bitmap> callback) {
        final ActionSheet actionSheet = new ActionSheet(baseActivity);
        actionSheet.show(new String[]{"拍照", "选择图片"}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                actionSheet.hide();
                if (index == 0) {
                    // Captures go to the temp directory instead of tempPath, so they don't
                    // overwrite the captures of the other two flows.
                    String imagePath = DirectoryUtil.getTempDirectory() + "/temp.jpg";
                    final File saveFile = new File(imagePath);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                    intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri u = Uri.fromFile(saveFile);
                                startPhotoZoom(u);
                            }
                        }
                    });
                }
                else if (index == 1){
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri originalUri = data.getData();
                                startPhotoZoom(originalUri);
                            }
                        }
                    });
                }
            }

            @SuppressWarnings("deprecation")
            protected void startPhotoZoom(android.net.Uri uri) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", aspectY);

                intent.putExtra("outputX", outputX);
                intent.putExtra("outputY", outputY);
                
                intent.putExtra("return-data", true);
                baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            Bundle bundle = data.getExtras();
                            if(bundle != null) {
                                Bitmap bitmap = bundle.getParcelable("data");
                                if (null != bitmap) {
                                    // callback is called here without a null check, so it must be
                                    // non-null. It must copy or finish using the bitmap before
                                    // returning, because the bitmap is recycled next.
                                    callback.invoke(bitmap);
                                }
                                // Recycling frees the pixel memory right after the callback
                                // returns, so any reference the callback kept now points to a
                                // recycled bitmap.
                                if (null != bitmap && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
