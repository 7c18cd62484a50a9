/*
 * Builds an OkHttp POST request that uploads one file or byte array as multipart form data to the
 * storage service's putFile endpoint. Each setter appends parts to one shared
 * MultipartBody.Builder, and the body is assembled only in build(), so all setters must run before
 * build(). setFile first runs tryCompressImage, which writes a downscaled, EXIF-rotated JPEG copy
 * of an image that is over a pixel or byte limit. decodeFileWithRotation and getRotation handle
 * the rotation.
 */
package com.quaviro.sled.file.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.GraphicsHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PutFileRequestBuilder extends Request.Builder
{
    /**
     * Holds every part added so far and is consumed in build(). Parts keep call order, and calling
     * a setter twice adds a second part with the same name instead of replacing the first.
     */
    protected MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();

    public PutFileRequestBuilder()
    {
        // The URL is fixed at construction by joining the configured storage base URL with the
        // "store/putFile" path.
        url(HttpRequest.packUrl(ATCompileUtil.FILE_STORAGE_URL, "store/putFile"));
    }

    public void setFileName(String fileName)
    {
        multipartBodyBuilder.addFormDataPart("fileName", fileName);
    }

    /**
     * The "size" part and the file name come from the file that is actually sent. When a
     * compressed copy was made, that is the copy, so both can differ from the caller's file. A
     * null media type sends the part without a declared content type.
     */
    public void setFile(File file)
    {
        // 对太大的图片进行压缩
        file = tryCompressImage(file);
        // 文件大小
        multipartBodyBuilder.addFormDataPart("size", "" + file.length());

        multipartBodyBuilder.addFormDataPart(
                "file",
                file.getName(),
                RequestBody.create(null, file)
        );
    }

    /**
     * Returns the original file or a JPEG copy beside it. The copy is made when the image has more
     * than 2,250,000 pixels or more than 2,097,152 bytes. For example, 3000x2000 is 6,000,000
     * pixels, so it is compressed however small the file is. Any exception is printed, and the
     * result is then whatever compressPath holds at that moment.
     */
    public static File tryCompressImage(File file)
    {
        String filePathName = file.getAbsolutePath();
        // 只有压缩文件写入成功后才使用压缩后的路径
        String compressPath = filePathName;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // In bounds-only mode decodeFile fills outWidth, outHeight and outMimeType without
            // allocating pixels, so this first bm is not a usable bitmap.
            options.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(filePathName, options);

            int targetMaxNumOfPixels = 1500 * 1500;
            long maxSize = 2 * 1024 * 1024;
            long compressedFileSize = new File(filePathName).length();

            // For a file that is not an image, both dimensions are -1 and the product is 1, so
            // only the byte test can trigger. The decode below then returns null and the original
            // file comes back.
            if (options.outWidth * options.outHeight > targetMaxNumOfPixels || compressedFileSize > maxSize)
            {
                // 按像素上限计算采样率
                options.inSampleSize = GraphicsHelper.computeSampleSize(options, -1, targetMaxNumOfPixels);
                // The same options object is reused with the computed inSampleSize, so this flag
                // must be reset for the next decode to produce pixels.
                options.inJustDecodeBounds = false;
                bm = decodeFileWithRotation(filePathName, options);
                if (bm == null)
                {
                    return file;
                }
                // 以本地文件附后缀获取新文件名
                filePathName = FileUtil.insertFileNameEnd(filePathName, ".compress");
                // 写入新文件
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePathName));
                // 压缩为jpg格式写入
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                // The stream is flushed and closed before the length is measured, so no buffered
                // bytes are missing from the count.
                bos.flush();
                bos.close();
                bm.recycle();
                // The compressed path is adopted only after the first write has finished. An
                // exception before this point leaves the original path as the result.
                compressPath = filePathName;
                compressedFileSize = new File(filePathName).length();

                if (compressedFileSize > maxSize)
                {
                    int maxTryCount = 5;
                    int tryCount = 1;

                    // Each pass decodes the already-compressed file at full scale and overwrites
                    // it at quality 90, so quality loss adds up from pass to pass. With tryCount
                    // going from 1 to 5, the loop runs at most four passes and stops early once
                    // the file fits.
                    do
                    {
                        // 仍超过大小上限时，以较低质量重新压缩，直到满足大小或达到尝试次数
                        options.inSampleSize = 1;
                        bm = decodeFileWithRotation(filePathName, options);
                        bos = new BufferedOutputStream(new FileOutputStream(filePathName));
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        bos.flush();
                        bos.close();
                        bm.recycle();
                        compressedFileSize = new File(filePathName).length();
                        tryCount++;
                    }
                    while (compressedFileSize > maxSize && tryCount < maxTryCount);

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        file = new File(compressPath);
        return file;
    }

    /**
     * Sends raw bytes as they are: there is no compression and the file part has no file name. The
     * size is the array length.
     */
    public void setFileData(byte[] data)
    {
        // 文件大小
        multipartBodyBuilder.addFormDataPart("size", data.length + "");

        multipartBodyBuilder.addFormDataPart(
                "file",
                null,
                RequestBody.create(null, data)
        );
    }

    public void setAccessId(String accessId)
    {
        // Both null and empty strings leave the accessId part out.
        if(!TextUtils.isEmpty(accessId))
        {
            multipartBodyBuilder.addFormDataPart("accessId", accessId);
        }
    }

    public void setAccessType(Integer accessType)
    {
        // A null accessType leaves the part out, and zero is sent as "0".
        if(accessType != null)
        {
            multipartBodyBuilder.addFormDataPart("accessType", accessType + "");
        }
    }

    /**
     * 获取图片旋转角度
     */
    public static int getRotation(String filePathName)
    {
        // Only the bounds are decoded here, to learn the MIME type. EXIF is read only for JPEG.
        // Any other type, a missing tag or a read failure gives 0.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePathName, options);
        int rotation = 0;

        if("image/jpeg".equalsIgnoreCase(options.outMimeType))
        {   //判断图片是否旋转
            try
            {
                ExifInterface exif = new ExifInterface(filePathName);
                //获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
                int degree = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Mirrored orientations map to their rotation angle only, without the flip:
                // TRANSVERSE gives 90 and FLIP_VERTICAL gives 180. FLIP_HORIZONTAL and unlisted
                // values stay 0.
                switch (degree)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        rotation = 270;
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return rotation;
    }

    /**
     * 从文件解析图片数据为位图，并按图片的旋转角度进行旋转
     */
    public static Bitmap decodeFileWithRotation(String filePathName, BitmapFactory.Options options)
    {
        // The caller's options, including inSampleSize, control the decode. The angle is read from
        // the file's EXIF on its own.
        Bitmap bm = BitmapFactory.decodeFile(filePathName, options);
        int rotation = getRotation(filePathName);

        if(rotation != 0)
        {
            // 设置了旋转源
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            // Rotating by 90 or 270 swaps width and height. The filter flag smooths resampling,
            // and the unrotated source is recycled because only the new bitmap is returned.
            Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            bm.recycle();
            bm = newBm;
        }

        return bm;
    }

    @Override
    public Request build()
    {
        // Sets the method to POST with every part added so far. OkHttp's
        // MultipartBody.Builder.build throws IllegalStateException when no part was added.
        post(multipartBodyBuilder.build());
        return super.build();
    }
}
