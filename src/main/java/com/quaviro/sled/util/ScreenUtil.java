/*
 * Converts design sizes to pixels and ranks the display into resolution levels by its total pixel
 * count. getScreenLevel caches its result in the static screenLevel. getPixelsScreenLevel applies
 * the same thresholds to any given count, and getScreenLevelMaxPixel maps a level back to its
 * upper pixel bound.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Some level constants share values: HVGA equals LOWEST (1), SAFT_LEVEL equals SVGA (3) and
 * HIGHTEST equals WUGA (5), so there are five distinct levels.
 */
public class ScreenUtil {

    /**
     * 最低档分辨率
     */
    public static final int SCREEN_LEVEL_LOWEST = 1;
    /**
     * 次最低档分辨率
     */
    public static final int SCREEN_LEVEL_HVGA = 1;
    /**
     * 中等档分辨率
     */
    public static final int SCREEN_LEVEL_VGA = 2;
    /**
     * 中次高档分辨率
     */
    public static final int SCREEN_LEVEL_SVGA = 3;
    /**
     * 最中档分辨率
     */
    public static final int SCREEN_LEVEL_SAFT_LEVEL = 3;
    /**
     * 中次高档分辨率
     */
    public static final int SCREEN_LEVEL_WXGA = 4;
    /**
     * 次最高档分辨率
     */
    public static final int SCREEN_LEVEL_WUGA = 5;
    /**
     * 最高档分辨率
     */
    public static final int SCREEN_LEVEL_HIGHTEST = 5;
    /**
     * 屏幕当前档分辨率
     */
    public static int screenLevel = 0;

    /**
     * 从预设值中导出真实尺寸
     * 
     * @param preSize
     * 预设值大小(320*480分辨率下)
     * @return 真实大小
     */
    public static int getRealSize(Context ctx, int preSize) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float density = dm.density;
        // Multiplies by density and truncates. Example: preSize 10 gives 15 at density 1.5 and 27
        // at density 2.75 (27.5 truncated).
        return (int) (preSize * density);
    }

    public static final int WIDTH_TYPE = 0;
    public static final int HEIGHT_TYPE = 1;

    /**
     * @param type
     * WIDTH_TYPE,HEIGHT_TYPE
     */
    public static int getScreenSize(Context ctx, int type) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int size = 0;
        switch (type) {
        case WIDTH_TYPE:
            size = dm.widthPixels;
            break;
        case HEIGHT_TYPE:
            size = dm.heightPixels;
            break;

        // Any type other than WIDTH_TYPE or HEIGHT_TYPE returns 0.
        default:
            break;
        }
        return size;
    }

    public static int getDifferentScrentSize(Context ctx, int preSize) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenwidth = displayMetrics.widthPixels; // 获取屏幕分辨率宽度
        final int screenhight = displayMetrics.heightPixels;
        float scaleWidth = screenwidth / 320.0f;
        float scaleHeight = screenhight / 480.0f;
        // Scales by the smaller of the two ratios to a 320x480 base, so the result fits both
        // dimensions. Example: 720x1280 gives ratios 2.25 and 2.667, so preSize 10 becomes
        // round(22.5) = 23.
        float scaleMum = Math.min(scaleWidth, scaleHeight);

        int result = Math.round(preSize * scaleMum);

        LogPrint.debug("result", result + ":");
        return result;
    }

    /**
     * 获取当前屏幕档次
     */
    public static int getScreenLevel(Context context) {

        // The level is computed once and then reused, so a later change in display size is not
        // picked up. Because screenLevel is public, setting it to 0 forces a new computation.
        if (screenLevel > 0) {
            return screenLevel;
        }
        else {
            screenLevel = SCREEN_LEVEL_VGA;

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenwidth = displayMetrics.widthPixels;
            int screenhight = displayMetrics.heightPixels;
            // Compares area, not width or height. Example: 720x1280 is 921,600 pixels, which is
            // under 1440*900 = 1,296,000 and gives level 4, while 1080x1920 exceeds it and gives
            // level 5.
            if (screenwidth * screenhight <= 320 * 480) {
                screenLevel = SCREEN_LEVEL_LOWEST;
            }

            else if (screenwidth * screenhight <= 480 * 640) {
                screenLevel = SCREEN_LEVEL_VGA;

            }

            else if (screenwidth * screenhight <= 600 * 800) {
                screenLevel = SCREEN_LEVEL_SAFT_LEVEL;

            }

            else if (screenwidth * screenhight <= 1440 * 900) {
                screenLevel = SCREEN_LEVEL_WXGA;

            }

            else {
                screenLevel = SCREEN_LEVEL_HIGHTEST;

            }
            return screenLevel;
        }
    }

    /**
     * 根据像素数获取屏幕档次
     */
    public static int getPixelsScreenLevel(int pixels) {

        // Uses the same thresholds as getScreenLevel but without the cache. Zero or negative
        // counts fall into level 1.
        int level = SCREEN_LEVEL_VGA;

        if (pixels <= 320 * 480) {
            level = SCREEN_LEVEL_LOWEST;
        }

        else if (pixels <= 480 * 640) {
            level = SCREEN_LEVEL_VGA;

        }

        else if (pixels <= 600 * 800) {
            level = SCREEN_LEVEL_SAFT_LEVEL;

        }

        else if (pixels <= 1440 * 900) {
            level = SCREEN_LEVEL_WXGA;

        }

        else {
            level = SCREEN_LEVEL_HIGHTEST;

        }
        return level;

    }

    /**
     * 获取指定屏幕档次可取最大分辨率
     */
    public static int getScreenLevelMaxPixel(int screenLevel) {
        int pixels = 0;
        // Level 1 maps to 320*480 because HVGA and LOWEST share that value. Any level outside 1 to
        // 5 returns 0.
        switch (screenLevel) {
        case SCREEN_LEVEL_HVGA:
            pixels = 320 * 480;
            LogPrint.debug("320*480");
            break;
        case SCREEN_LEVEL_VGA:
            pixels = 480 * 640;
            LogPrint.debug("480*640");
            break;
        case SCREEN_LEVEL_SVGA:
            pixels = 600 * 800;
            LogPrint.debug("600*800");
            break;
        case SCREEN_LEVEL_WXGA:
            pixels = 1440 * 900;
            LogPrint.debug("1440*900");
            break;
        case SCREEN_LEVEL_WUGA:
            pixels = 1920 * 1080;
            LogPrint.debug("1920*1080");
            break;

        default:
            break;
        }
        return pixels;
    }

}
