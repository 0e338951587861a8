/*
 * Mutable pair of strings; TapCash's CardListener reads value when an error is reported.
 */
package app.session;

public class StringPair {
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
