/*
 * Builds avatar bitmaps: short text drawn in white over the default app icon, and rounded-corner
 * copies of those or of any drawable resource. All of them share one LRU cache. Plain text
 * pictures are keyed by the text, rounded ones by "round_" plus the text, and resource pictures by
 * "res_" plus the id, so the kinds never collide. The rounded text path builds the plain picture
 * first and hands it to roundCorners, as the resource path does with its source. getInstance
 * creates the shared object lazily from the application.
 */
package com.quaviro.sled.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.messagecenter.R;

/**
 * 制作字体头像的图片生成器
 */
public class FontBitmap {
    protected static FontBitmap instance;
    protected Context context;
    /**
     * No sizeOf override is shown, so the LruCache default applies: it counts entries, not bytes.
     */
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
        Bitmap bitmap = mMemoryCache.get(font);
        if (bitmap == null) {
            // On a miss the bitmap is built and stored while holding this object's lock, which
            // serialises creation and insertion.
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
        // The canvas takes the default icon's intrinsic size, so every text picture has the icon's
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        // 画文字
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // 19 dp is converted to pixels for this screen's density.
        paint.setTextSize(UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 19));
        Rect rect = new Rect();
        // The bounds are relative to the baseline origin, so rect.top is negative for glyphs above
        // the baseline.
        paint.getTextBounds(font, 0, font.length(), rect);
        // This centres the glyph box. For a 100x100 canvas with bounds left 2, top -30, width 40
        // and height 30, x = 30 - 2 = 28 and the baseline y = 35 + 30 = 65. The glyphs then span
        // 30..70 across and 35..65 down.
        canvas.drawText(font, (canvas.getWidth() - rect.width()) / 2 - rect.left, (canvas.getHeight() - rect.height()) / 2 - rect.top, paint);

        return bitmap;
    }

    /**
     * The font picture with the round corners of the avatars (CommonStatic.ROUND_SIZE in the
     * view's pixels), cached like the plain one.
     */
    public Bitmap getFontBitmap(View view, String font) {
        // The radius depends on the view passed on the first call for a text. Later calls get that
        // cached bitmap whatever view they pass.
        String key = "round_" + font;
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = roundCorners(getFontBitmap(font), view, CommonStatic.ROUND_SIZE);
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Shows the drawable in the image view with the round corners of the avatars.
     */
    public static void setDefaultCornerBitmap(ImageView imageView, int resId) {
        FontBitmap fontBitmap = getInstance();
        // As with the rounded text pictures, the first image view decides the radius for the
        // cached picture of this resource.
        String key = "res_" + resId;
        Bitmap bitmap = fontBitmap.mMemoryCache.get(key);
        if (bitmap == null) {
            Drawable drawable = fontBitmap.context.getResources().getDrawable(resId);
            Bitmap source;
            if (drawable instanceof BitmapDrawable) {
                // Using the drawable's own bitmap directly is fine here, because roundCorners
                // draws into a new bitmap and leaves the source as it is.
                source = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables with no intrinsic size report -1, and createBitmap rejects sizes of 0
                // or less, so each side is clamped to at least 1 pixel.
                source = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Config.ARGB_8888);
                drawable.setBounds(0, 0, source.getWidth(), source.getHeight());
                drawable.draw(new Canvas(source));
            }
            bitmap = roundCorners(source, imageView, CommonStatic.ROUND_SIZE);
            fontBitmap.mMemoryCache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * A copy of the bitmap with its corners rounded by roundPx pixels of the view that shows it
     * (scaled to the bitmap's own size; a radius beyond half the side gives a circle or an oval).
     */
    public static Bitmap roundCorners(Bitmap bitmap, View view, int roundPx) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // roundPx is in view pixels and is scaled by the bitmap-to-view width ratio. With roundPx
        // 10, a bitmap width of 120 and a view width of 60, the radius is 20. A view not laid out
        // yet (width 0) uses roundPx unscaled.
        float radius = view.getWidth() > 0 ? roundPx * (float) width / view.getWidth() : roundPx;
        // The radius is clamped to half the shorter side: for a 100x80 bitmap and radius 50 it
        // becomes 40.
        radius = Math.min(radius, Math.min(width, height) / 2f);
        Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The opaque rounded rectangle acts as a mask. SRC_IN then keeps source pixels only where
        // the mask has alpha, which leaves the corners transparent.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
