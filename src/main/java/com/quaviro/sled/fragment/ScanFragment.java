/*
 * Shows a QR code for ATCompileUtil.APP_UPGRADE, sized to the image view. Once layout gives scanIv
 * a width, setImageWithCode looks for a file under that same key in the image loader's disk cache.
 * If the file exists, ImageLoader displays it. If not, a background thread encodes the QR code
 * with ZXing, writes it there as a PNG and calls setImageWithCode again on the UI thread, which
 * now takes the display branch. If loading fails, the cache file is deleted and the code is
 * generated again.
 */
package com.quaviro.sled.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.settings.R;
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

public class ScanFragment extends CMBaseFragment {
    protected ImageView backImg;
    protected ImageView scanIv;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_scan_layout,null);
    }
    @Override
    protected void initListeners(){
        super.initListeners();
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Generation waits for the first layout pass, because scanIv has no width before it. The
        // listener removes itself so the code is built only once.
        scanIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                scanIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setImageWithCode();
            }
        });
    }
    @Override
    protected void initViews() {
        super.initViews();
        backImg=(ImageView) findViewById(R.id.back_img);
        scanIv=(ImageView)findViewById(R.id.scan_view);
    }
    /**
     * 把文字转换成二维码
     * @param content 待记录的文字
     */
    protected Bitmap create2DCode(String content, int imgWidth, int imgHeight) {
        try{
            //生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, imgWidth,        imgHeight);
            //二维矩阵转为一维像素数组,也就是一直横着排了
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Pixels are stored row by row, at index y*width+x, so with width 300 the module at
            // (5,2) is index 605. Entries left at 0 are fully transparent in ARGB_8888, and only
            // the set modules become opaque black.
            int[] pixels = new int[width * height];

            for(int y=0;y<height;y++)
            {
                for(int x=0;x<width;x++)
                {
                    if(matrix.get(x, y)){
                        pixels[y * width + x] = 0xff000000;
                    }
                }

            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }catch (WriterException e){
            e.printStackTrace();
            return  null;
        }
    }
    protected void setImageWithCode(){
        // The cache file is keyed by the content string, and the same string is passed to
        // displayImage, so the loader finds the PNG written here.
        final File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(ATCompileUtil.APP_UPGRADE);
        if(file.exists()){
            ImageLoader.getInstance().displayImage(ATCompileUtil.APP_UPGRADE, scanIv, new EmptyImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    file.delete();
                    setImageWithCode();
                }
            });
        }else{
            new Thread(){
                @Override
                public void run() {
                    try {
                        FileOutputStream out= new FileOutputStream(file);
                        // The view's width is used for both sides, so the code is square.
                        Bitmap bm =  create2DCode(ATCompileUtil.APP_UPGRADE, scanIv.getWidth(), scanIv.getWidth());
                        bm.compress(Bitmap.CompressFormat.PNG,100,out);
                        out.flush();
                        out.close();
                        // Back on the UI thread, the repeated call finds the new file and displays
                        // it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setImageWithCode();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
}
