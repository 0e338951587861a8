// Stand-in for media3's transformer (androidx.media3, not served here): why an export failed.
package androidx.media3.transformer;

/**
 * Has no error code, unlike media3's.
 */
public final class ExportException extends Exception {
    ExportException(String message) {
        super(message);
    }
}
