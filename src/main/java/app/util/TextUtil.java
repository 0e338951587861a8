/*
 * Two static string helpers: one-line Base64 of UTF-8 text, and padding with trailing spaces.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextUtil {

    /** Base64 of the UTF-8 bytes, on one line. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Left-justified and padded with spaces to length; a longer text is kept whole. */
    public static String padTo(String text, int length) {
        // For example, padTo("ab", 5) formats with "%-5s" and gives "ab   ".
        return String.format("%-" + length + "s", text);
    }
}
