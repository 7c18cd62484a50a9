package com.quaviro.sled.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.TypedValue;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.UnitConverter;

/**
 * 制作字体头像的图片生成器
 */
public class FontBitmap {
    protected static FontBitmap instance;
    protected Context context;
    protected LruCache<String, Bitmap> mMemoryCache;

    public static FontBitmap getInstance() {
        if (instance == null) {
            instance = new FontBitmap(CMBaseApplication.Instance);
        }
        return instance;
    }

    public FontBitmap(Context context) {
        this.context = context;
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // 缓存条目数取内存级别的数值
        int cacheSize = memClass;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize);
    }

    /**
     * 获取字体图片
     * @param font
     * @return
     */
    public Bitmap getFontBitmap(String font) {
        // The lookup is outside the lock, so concurrent misses may each create a bitmap, and the
        // later put replaces the earlier. font must not be null.
        Bitmap bitmap = mMemoryCache.get(font);
        if (bitmap == null) {
            synchronized (this) {
                bitmap = createFontBitmap(font);
                mMemoryCache.put(font, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * 创建字体图片
     * @param font
     */
    protected Bitmap createFontBitmap(String font) {
        // 读取默认的头像图片
        Drawable drawable = context.getResources().getDrawable(R.drawable.app_default_icon);
        // The default icon is drawn at its intrinsic size as the background, so output size
        // follows that drawable.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        // 画文字
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 19));
        Rect rect = new Rect();
        paint.getTextBounds(font, 0, font.length(), rect);
        // Centres the text bounds on the canvas. Subtracting the negative top moves the baseline
        // down. For example, on a 96×96 canvas with bounds left 2, top -20, width 40 and height
        // 20, x = 28 - 2 = 26 and y = 38 + 20 = 58.
        canvas.drawText(font, (canvas.getWidth() - rect.width()) / 2 - rect.left, (canvas.getHeight() - rect.height()) / 2 - rect.top, paint);

        return bitmap;
    }
}
