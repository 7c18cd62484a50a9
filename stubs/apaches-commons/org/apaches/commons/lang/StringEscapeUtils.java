// The maker's repackaged commons-lang (org.apaches.commons, found in no library), written from the
// app's calls (TWFormView); hands on to the served commons-lang 2.6. See README.
package org.apaches.commons.lang;

public class StringEscapeUtils {

    /** Turns HTML entities (&amp;lt; &amp;#39; ...) back into characters. */
    public static String unescapeHtml(String str) {
        return org.apache.commons.lang.StringEscapeUtils.unescapeHtml(str);
    }
}
