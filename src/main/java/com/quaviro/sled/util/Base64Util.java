/*
 * Reversibly disguises strings and bytes. Encoding inverts every byte and then Base64-encodes with
 * NO_WRAP. Decoding Base64-decodes and then inverts again, and both directions go through re.
 * estswc marks its output with _cs, so dstswc can tell marked text apart and pass unmarked strings
 * through unchanged. String conversions use getBytes and new String with the platform default
 * charset, so the encoding and decoding sides must share that charset.
 */
package com.quaviro.sled.util;

import android.util.Base64;

/**
 * 支持自定义前缀<br/>
 * String->byte[]->encode  <br/>
 * 编码前会给每个字节补码（按位取反），解码后再补码还原，
 * 使用non-mime类型(NO_WRAP)的base64编码
 *
 */
public class Base64Util {
    /**
     * Marker that estswc puts in front of encoded text and dstswc strips off; for "A", estswc
     * gives "_bin_go_:vg==".
     */
    public final static String _cs = "_bin_go_:";
    /**
     * 通过base64编码的字符串，如果前面包含前缀_cs，会去除前缀并解码和补码，
     * 不包含前缀时原样返回
     *
     * @param base64
     * @return
     */
    public static String dstswc(String base64) {
        String str = base64;
        if (base64 == null) {
            str = null;
        } else if (base64.startsWith(_cs)) {
            // Only the text after the prefix is decoded; a string without the prefix comes back
            // exactly as it was given.
            str = dests(base64.substring(_cs.length()));
        }
        return str;
    }

    /**
     * 通过base64编码的字符串，解码和补码
     * @param base64
     * @return
     */
    public static String dests(String base64) {
        return base64 == null ? null : new String(de(base64.getBytes()));
    }

    /**
     * 通过base64编码的字符串
     * @param base64
     * @return
     */
    public static byte[] de(String base64) {
        return base64 == null ? null : de(base64.getBytes());
    }

    /**
     * 通过base64编码的字符串，解码和补码
     * @param base64
     * @return
     */
    public static byte[] de(byte[] base64) {
        byte[] bytes = null;
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught below, so the method
            // then returns null.
            bytes = Base64.decode(base64, Base64.NO_WRAP);
            bytes = re(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 加密后在前面添加前缀_cs
     *
     * @param str
     * @return
     */
    public static String estswc(String str) {
        return str == null ? null : _cs + ests(str);
    }

    /**
     * 编码的时候会给每个字节补码
     *
     * @param str
     * @return
     */
    public static String ests(String str) {
        String base64 = null;
        if (str == null) {
            base64 = null;
        } else {
            byte[] bytes = en(str.getBytes());
            base64 = new String(bytes);
        }
        return base64;
    }

    /**
     * 编码的时候会给每个字节补码
     *
     * @param str
     * @return
     */
    public static byte[] en(String str) {
        return str == null ? null : en(str.getBytes());
    }

    /**
     * 编码的时候会给每个字节补码
     *
     * @param bytes
     * @return
     */
    public static byte[] en(byte[] bytes) {
        byte[] base64 = null;
        try {
            if (bytes != null) {
                // Inversion happens before encoding: 'A' (0x41) becomes 0xBE, which encodes as
                // "vg==".
                bytes = re(bytes);
                base64 = Base64.encode(bytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * 补码核心方法
     *
     * @param bytes
     * @return
     */
    protected static byte[] re(byte[] bytes) {
        byte[] newBytes = null;
        if (bytes == null) {
            newBytes = null;
        } else {
            newBytes = new byte[bytes.length];
            for (int i = 0, l = bytes.length; i < l; i++) {
                Byte b = bytes[i];
                // Taking the complement of the widened value and narrowing it back to byte flips
                // all eight bits, so applying re twice restores the input.
                newBytes[i] = (byte) (~b.shortValue());
            }
        }
        return newBytes;
    }
}
