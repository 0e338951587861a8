// Stand-in for media3's transformer (androidx.media3, not served here): what an export wrote.
package androidx.media3.transformer;

/**
 * Reports nothing, unlike media3's.
 */
public final class ExportResult {
    ExportResult() {
    }
}
