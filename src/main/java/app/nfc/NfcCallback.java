package app.nfc;

/**
 * In onConnected, infoTagId is the tag ID bytes as rendered by ByteUtils.bytesToHex in
 * NfcReader.
 */
public interface NfcCallback {
    /**
     * Called when a tag technology is connected.
     *
     * @param infoConnect Name of the connected technology.
     * @param infoTagId Identifier of the tag.
     */
    void onConnected(String infoConnect, String infoTagId);

    /**
     * Called when it is disconnected.
     */
    void onDisconnected();

    /**
     * Called when an error occurs.
     *
     * @param errMsg Description of the occurred error.
     */
    void onError(String errMsg);
}
