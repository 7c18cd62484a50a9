// The maker's repackaged commons-lang (org.apaches.commons, found in no library), written from the
// app's calls (ComplexRichTextMessageViewHolder); hands on to the served commons-lang 2.6. See README.
package org.apaches.commons.lang;

public class ArrayUtils {

    /** True for null or an empty array. */
    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang.ArrayUtils.isEmpty(array);
    }
}
