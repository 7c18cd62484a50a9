/*
 * Shows a QR code that encodes ATCompileUtil.APP_UPGRADE, generating it once and then reusing a
 * cached PNG. After the first layout gives scanIv a width, setImageWithCode either shows the
 * cached file through ImageLoader or, when the file is absent, encodes the code on a background
 * thread. That thread writes the PNG to the cache file and calls setImageWithCode again on the UI
 * thread, where the file now exists. A failed display deletes the file, so the next call
 * regenerates it.
 */
package com.quaviro.sled.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.FileOutputStream;

public class ContactScanFragment extends CMBaseFragment {

    protected ImageView backImg;
    protected ImageView scanIv;



    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_scan_fragment, null);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the code is built only once, after scanIv has its measured
                // size.
                scanIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setImageWithCode();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        backImg = (ImageView) findViewById(R.id.back_img);
        scanIv = (ImageView) findViewById(R.id.scan_view);

    }

    protected void setImageWithCode(){
        // The same string is both the QR content and the key of the cache file, so one file holds
        // one code.
        final File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(ATCompileUtil.APP_UPGRADE);
        if(file.exists()) {
            ImageLoader.getInstance().displayImage(ATCompileUtil.APP_UPGRADE, scanIv, new EmptyImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    file.delete();//二维码加载失败，删除后重新生成
                    setImageWithCode();
                }
            });
        } else {
            new Thread(){
                public void run() {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // The width is used for both sides, which gives a square bitmap sized to
                        // the view.
                        Bitmap bm = create2DCode(ATCompileUtil.APP_UPGRADE,  scanIv.getWidth(),  scanIv.getWidth());
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        // Re-enters on the UI thread, where the file now exists, so the display
                        // branch runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImageWithCode();
                            }
                        });
                    } catch (Exception e) {
                        // A failure here is only logged, and setImageWithCode is not called again
                        // in that case.
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }

    protected Bitmap create2DCode(String content, int imgWidth, int imgHeight) {
        Bitmap scanBitmap = null;
        try {
            // The writer returns a matrix of the requested size, with true for dark modules.
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, imgWidth, imgHeight);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Unset entries stay 0, which is fully transparent; set entries become opaque black.
            // Example: at width 300 the module at x 5, y 2 sits at index 2 * 300 + 5 = 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            // ARGB_8888 keeps the transparency of the light modules.
            scanBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scanBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Null when encoding throws a WriterException.
        return scanBitmap;
    }

}
