/*
 * Joins, checks and splits path strings. combineWithSeparator makes two passes over the parts: the
 * first checks each one and sizes the buffer, starting again from the last rooted part, and the
 * second appends the parts from that rooted part onward, adding a separator only where the text so
 * far does not end in \, / or :. Invalid characters cause an IllegalArgumentException in both the
 * join and isPathRooted.
 */
package com.quaviro.sled.util;

// File-system path functions
public class PathUtil {


    /**
     * Backslash is the default, so combine("a", "b") gives a\b even on Android.
     */
    public final static char DirectorySeparatorChar = '\\';
    public final static char AltDirectorySeparatorChar = '/';
    public final static char VolumeSeparatorChar = ':';

    // Create a path using the default directory separator character
    public static String combine(String... paths) {
        return combineWithSeparator(PathUtil.DirectorySeparatorChar, paths);
    }

    // Join the paths with the given separator; a rooted path restarts the result
    public static String combineWithSeparator(char separatorChat, String... paths) {

        String[] p = paths;

        int capacity = 0;
        int start = 0;
        for( int i = 0; i < p.length; i++ ) {

            // Empty parts are skipped in both passes, so combine("a", "", "b") gives a\b; a null
            // part throws NullPointerException.
            if( p[i].length() == 0 )
                continue;

            checkInvalidPathChars(p[i]);

            // A rooted part throws away the earlier ones: combine("a", "/b", "c") sets start to 1
            // and gives /b\c.
            if( isPathRooted(p[i]) ) {
                start = i;
                capacity = p[i].length();
            }
            else
                capacity += p[i].length();

            // Reserves one slot for a separator after this part; this is only a size hint, because
            // the StringBuilder grows as needed.
            char ch = p[i].charAt(p[i].length() - 1);
            if( ch != PathUtil.DirectorySeparatorChar &&
                    ch != PathUtil.AltDirectorySeparatorChar &&
                    ch != PathUtil.VolumeSeparatorChar )
                capacity++;
        }

        StringBuilder path = new StringBuilder(capacity);
        for( int i = start; i < p.length; i++ ) {
            if( p[i].length() == 0 )
                continue;

            if( path.length() == 0 )
                path.append(p[i]);
            else {
                // The check looks at the text built so far, so "C:" followed by "x" gives C:x with
                // no separator.
                char ch = path.charAt(path.length() - 1);
                if( ch != PathUtil.DirectorySeparatorChar &&
                        ch != PathUtil.AltDirectorySeparatorChar &&
                        ch != PathUtil.VolumeSeparatorChar )
                    path.append(separatorChat);

                path.append(p[i]);
            }
        }

        return path.toString();
    }

    // Check the given path for invalid characters.
    static void checkInvalidPathChars(String path) {
        int len = path.length();
        int c;

        for( int i = 0; i < len; i++ ) {

            c = path.charAt(i);
            // Rejects ", <, >, | and control characters below 32, such as tab or newline; * and ?
            // pass this check.
            if(
                    // Quotation mark
                    c == 34
                            // Less than symbol (<)
                            || c == 60
                            // Greater than symbol (>)
                            || c == 62
                            // Pipe character (|)
                            || c == 124
                            // Control characters
                            || c < 32
              )
                throw new IllegalArgumentException("invalid path");
        }
    }

    public static boolean isPathRooted(String path) {
        if( path != null ) {
            checkInvalidPathChars(path);
            int length = path.length();
            // Rooted means starting with \ or /, or having ':' second, as in C:foo.
            if( (length >= 1 && (path.charAt(0) == PathUtil.DirectorySeparatorChar || path.charAt(0) == PathUtil.AltDirectorySeparatorChar))
                    || (length >= 2 && path.charAt(1) == PathUtil.VolumeSeparatorChar) )
                return true;
        }

        return false;
    }

    public static String convertFilenameFromUrl(String url){
        String fileName = url.replace("/", "");
        fileName = fileName.replace("\\", "");
        fileName = fileName.replace(":", "");
        fileName = fileName.replace("*", "");
        fileName = fileName.replace("\"", "");
        fileName = fileName.replace("<", "");
        fileName = fileName.replace(">", "");
        fileName = fileName.replace("|", "");
        fileName = fileName.replace("?", "");
        return fileName;
    }

    public static String getFileName(String filePath){
        // Takes whichever separator comes last; with neither, pos is -1 and the whole string comes
        // back, and "a/b\c.txt" gives c.txt.
        int pos = Math.max(filePath.lastIndexOf("\\"), filePath.lastIndexOf("/"));
        return filePath.substring(pos + 1);
    }
}
