/*
 * Two static checks report whether an adapter exists and whether it is enabled, as strings.
 * enableReaderMode starts reader mode from Bundle options, and connectTechnologies arms it with a
 * technology list and a callback. Each discovered tag then replaces the previous NfcReader, so the
 * manager holds at most one. release closes that reader, and disableReaderMode stops discovery,
 * either on demand or after the first tag.
 */
package app.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Runs NFC reader mode for one activity and hands each discovered tag to an NfcReader, which
 * connects the requested technology and reports through its NfcCallback.
 */
public class NfcManager {
    private final Activity activity;
    /**
     * True from a successful enableReaderMode until disableReaderMode.
     */
    private boolean readerModeActive = false;
    private boolean invalidateAfterFirstRead = false;
    /**
     * Null until connectTechnologies has run; while it is null, discovered tags are ignored.
     */
    private ArrayList<Object> techList;
    private NfcCallback callback;
    /**
     * The reader of the latest tag; release closes it and drops it.
     */
    private NfcReader reader;

    public NfcManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * "SUCCESS" when the device has an NFC adapter. The tech name is not checked here: null
     * asks about NFC as a whole.
     */
    public static String checkNfcSupport(Activity activity, String tech) {
        return NfcAdapter.getDefaultAdapter(activity) != null ? "SUCCESS" : "NOT_SUPPORTED";
    }

    public static String checkNfcEnabled(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled() ? "SUCCESS" : "NOT_ENABLED";
    }

    public boolean isReaderModeActive() {
        return readerModeActive;
    }

    /**
     * Options: isReaderModeEnabled, readerModeFlags (NfcAdapter.FLAG_READER_*), readerModeDelay
     * (presence check delay, seconds) and invalidateAfterFirstRead (reader mode stops after the
     * first tag). With throwOnError a missing adapter throws instead of leaving reader mode off.
     */
    public void enableReaderMode(Bundle options, boolean throwOnError) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // A missing adapter and a false or missing isReaderModeEnabled are handled alike. Without
        // throwOnError the call just returns, and readerModeActive keeps its old value.
        if (adapter == null || !options.getBoolean("isReaderModeEnabled")) {
            if (throwOnError) throw new IllegalStateException("reader mode not available");
            return;
        }
        invalidateAfterFirstRead = options.getBoolean("invalidateAfterFirstRead");
        Bundle extras = new Bundle();
        // Bundle.getInt gives 0 for a missing key. A readerModeDelay of 2 becomes 2000
        // milliseconds here.
        extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, options.getInt("readerModeDelay") * 1000);
        // The flags come straight from the options, so a missing readerModeFlags passes 0.
        adapter.enableReaderMode(activity, this::onTagDiscovered, options.getInt("readerModeFlags"), extras);
        readerModeActive = true;
    }

    /**
     * The next discovered tag is connected with the first technology of techList that it has.
     */
    public void connectTechnologies(ArrayList<Object> techList, NfcCallback callback) {
        this.techList = techList;
        this.callback = callback;
    }

    private void onTagDiscovered(Tag tag) {
        Log.d(NfcReader.TAG_LOG, "tag discovered");
        if (techList == null) return;
        // The previous reader is closed first, so a second tag never leaves two connections open.
        release();
        reader = new NfcReader(techList, callback);
        reader.connect2(tag);
        // Reader mode stops only after connect2 has run, so the first tag is still handled.
        if (invalidateAfterFirstRead) disableReaderMode();
    }

    public void disableReaderMode() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Without an adapter the flag is still cleared.
        if (adapter != null) adapter.disableReaderMode(activity);
        readerModeActive = false;
    }

    /**
     * Closes the connected technology, if any, and reports the disconnection.
     */
    public void release() {
        // A reader that never connected is dropped without closing or notifying.
        if (reader != null && reader.isConnected()) {
            reader.closeTech();
            reader.notifyDisconnected();
        }
        reader = null;
    }
}
