// The maker's repackaged commons-codec (org.apaches.commons, found in no library), written from the
// app's calls (PackageSignature); hands on to the served commons-codec 1.15. See README.
package org.apaches.commons.codec.digest;

public class DigestUtils {

    /** SHA-1 digest of data as 40 lower-case hex digits. */
    public static String shaHex(byte[] data) {
        return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
    }
}
