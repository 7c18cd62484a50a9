/*
 * Reads files into byte arrays and writes bitmaps as PNG files into a fixed folder on external
 * storage. saveBitmap resolves that folder with getDefaultPath, creates it if absent and encodes
 * through bitmap2Bytes. Failures are printed and swallowed, so the reader signals them only by
 * returning null.
 */
package com.quaviro.sdk.share.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static String getDefaultPath() {
        // Ends with a separator so a file name can be appended directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ShareDemo" + File.separator;
    }

    public static byte[] getFileByteArrData(String filePath) {
        byte[] retour = null;
        File file = new File(filePath);
        // A missing file yields null, as does any read error caught below.
        if (!file.exists()) return null;
        try (BufferedInputStream b_in_stream = new BufferedInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream byte_arr_stream = new ByteArrayOutputStream();
            int n;
            byte[] bucket = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((n = b_in_stream.read(bucket, 0, bucket.length)) != -1) {
                byte_arr_stream.write(bucket, 0, n);
            }
            retour = byte_arr_stream.toByteArray();
            byte_arr_stream.flush();
            byte_arr_stream.close();
            b_in_stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retour;
    }

    // 保存转换后的图片到文件夹
    public static void saveBitmap(Bitmap bm, String picName) {
        // A null bitmap is only reported through a printed stack trace, and the method returns
        // without writing anything.
        if (bm == null) {
            try {
                throw new Exception("the bitmap maybe null");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            // 存储到设备中的指定文件夹下
            String path = getDefaultPath();
            File f = new File(path);
            File bmFile = new File(f, picName);

            // Creates the folder and any missing parents before the file inside it is created.
            if (!f.exists()) {
                f.mkdirs();
            }
            if (!bmFile.exists()) {
                bmFile.createNewFile();
                System.out.println("这是存储文件时的绝对路径 " + bmFile.getAbsolutePath());
            }
            // Opening a FileOutputStream truncates an existing file of the same name, so an
            // earlier image is replaced.
            try (BufferedOutputStream bStream = new BufferedOutputStream(new FileOutputStream(bmFile))) {
                byte[] bts = bitmap2Bytes(bm);
                bStream.write(bts, 0, bts.length);
                // The caller's bitmap is recycled once its bytes are written, so it must not be
                // drawn or reused after this call.
                bm.recycle();
                bStream.flush();
                bStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 将Bitmap转换位byte数组
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
