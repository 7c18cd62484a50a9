/*
 * Shrinks a bitmap whose compressed size exceeds a byte limit: scaledBitmap measures that size
 * through getBitmapLength, then scales both sides by the ratio of limit to measured size. All
 * logging goes under the shared TAG.
 */
package com.quaviro.sdk.share.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 位图相关类
 */
public class BitmapUtils {
    
    private static final String TAG = "BitmapUtils";
    
    
    /**
     * 比例缩放图片到指定长度以内
     * @param format JPEG PNG
     */
    public static Bitmap scaledBitmap(Bitmap bitmap, int maxLength, Bitmap.CompressFormat format, int quality){
        Bitmap thumbBmp = null;
        if(bitmap == null){
            Log.i(TAG,"#scaledBitmap bitmap == null");
            return thumbBmp;
        }
        if(maxLength <= 0){
            Log.i(TAG,"#scaledBitmap maxLength <= 0");
            return bitmap;
        }
        
        // Measured with the same format and quality the caller asked for; a failed compression
        // gives 0, which takes the branch below and returns the original bitmap.
        int length = getBitmapLength(bitmap, format, quality);
        Log.i(TAG,"#scaledBitmap bitmap.length = "+length);
        if(length <= maxLength){
            Log.i(TAG,"#scaledBitmap length <= maxLength");
            return bitmap;
        }
        
        // The byte ratio is applied to each side, e.g. a limit of 32768 over a measured 65536
        // gives 0.5, so 800x600 becomes 400x300.
        float scale = maxLength * 1.0f / length;
        Log.i(TAG,"#scaledBitmap scale = "+scale);
        
        Log.i(TAG,"#scaledBitmap bitmap.width = "+bitmap.getWidth()+" and bitmap.height = "+bitmap.getHeight());

        // Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects a zero width
        // or height.
        int width = Math.max(1, (int)(bitmap.getWidth() * scale));
        int height = Math.max(1, (int)(bitmap.getHeight() * scale));
        Log.i(TAG,"#scaledBitmap width = "+width+" and height = "+height);

        thumbBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
        
        return thumbBmp;
    }
    
    /**
     * 获取图片长度
     */
    public static int getBitmapLength(Bitmap bitmap, Bitmap.CompressFormat format, int quality){
        int length = 0;
        ByteArrayOutputStream baos = null;
        try {
           baos = new ByteArrayOutputStream();
           // The compressed bytes are kept in memory only to be counted; nothing is written
           // elsewhere.
           bitmap.compress(format, quality, baos);
           length = baos.toByteArray().length;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(baos != null){
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }
    
}
