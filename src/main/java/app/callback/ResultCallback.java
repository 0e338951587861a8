package app.callback;

/**
 * A failure carries a responseCode in addition to the human-readable message.
 */
public interface ResultCallback {
    /**
     * Called when the operation succeeds.
     */
    void onSuccess();

    /**
     * Called when the operation fails.
     */
    void onFailure(String responseCode, String msg);
}
