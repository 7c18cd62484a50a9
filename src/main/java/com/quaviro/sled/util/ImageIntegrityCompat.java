/*
 * Repairs image files that lack their expected closing bytes by appending those bytes. Callers
 * pass a path or a File, and a RandomAccessFile is opened read-write. proressEndIntegrity compares
 * the file's last bytes with the fixed trailer for the format and appends the trailer when they
 * differ. The file is closed in a finally block.
 */
package com.quaviro.sled.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageIntegrityCompat {

    public static void proressJPGIntegrityAndFileName(String filePath){
        try {
            String s1 = filePath.toLowerCase();
            // The check is by extension only, ignoring case; other files are left untouched. Every
            // exception is printed, not thrown.
            if(s1.endsWith("jpg") || s1.endsWith("jpeg")){

                RandomAccessFile fd = new RandomAccessFile(filePath, "rw");
                proressJPGIntegrity(fd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 剪切JPG图片完整性：文件结尾字节码判断，缺少则添加
     */
    protected static void proressJPGIntegrity(File f) throws IOException{
        RandomAccessFile fd = new RandomAccessFile(f, "rw");
        proressJPGIntegrity(fd);
    }

    /**
     * 剪切JPG图片完整性：文件结尾字节码判断，缺少则添加
     */
    protected static void proressJPGIntegrity(RandomAccessFile fd)throws IOException {
        // This overload closes the RandomAccessFile it receives, so the caller must not use it
        // afterwards.
        try {
            proressEndIntegrity(fd, new int[]{0xff, 0xd9});
        } finally {
            fd.close();
        }
    }

    /**
     * 剪切PNG图片完整性：文件结尾字节码判断，缺少则添加
     */
    protected static void proressPNGIntegrity(File f) throws IOException{
        RandomAccessFile fd = new RandomAccessFile(f, "rw");
        try {
            proressEndIntegrity(fd, new int[]{0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, 0xAE, 0x42, 0x60, 0x82});
        } finally {
            fd.close();
        }
    }

    /**
     * 剪切图片完整性：文件结尾字节码判断，缺少则添加
     */
    protected static void proressEndIntegrity(RandomAccessFile fd, int[] endBytes) throws IOException{
        // A file shorter than the trailer gives a negative offset, and seek then throws an
        // IOException.
        fd.seek(fd.length() - endBytes.length);//起始位置为文件长度 - 结尾字节长度

        boolean hasEndBytes = true;
        for(int d : endBytes){
            int b2 = fd.readByte() & 0xff;
            if (d != b2) {
                hasEndBytes = false;
                break;
            }
        }

        // Example with the 12-byte trailer on a 1000-byte file: bytes 988 to 999 are compared. On
        // a mismatch all 12 bytes are appended at offset 1000, making the file 1012 bytes;
        // existing bytes are never overwritten.
        if(!hasEndBytes){
            fd.seek(fd.length());//文件长度
            for(int d : endBytes){
                fd.writeByte(d);
            }
        }
    }
}
