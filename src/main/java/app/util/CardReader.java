/*
 * Reads NFC cards in reader mode and reports each outcome to a Callback2 listener. The constructor
 * stores the context and listener in static fields. readCard builds the tag callback and enables
 * reader mode. startReader and stopReader toggle reader mode on that same context, which must be
 * an Activity. When a tag arrives, the callback shows a progress dialog, parses the tag with
 * CardTagParser and dismisses the dialog. It then passes the card or the error details to the
 * listener, and parse exceptions go through ErrorMapper. Because this state is static, the most
 * recently constructed instance's context and listener serve every call.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;
import android.widget.Toast;

import app.session.CardInfo;
import app.session.CardRecord;
import app.session.StringPair;
import app.util.card.CardTagParser;

public class CardReader {

    private static Context appContext;
    private static int moduleId;
    /**
     * Set by startReader and cleared by stopReader; readCard only logs and shows a toast unless
     * this is true, so startReader must run before readCard.
     */
    private static boolean readerEnabled;
    private static Callback2 listener;
    private ProgressDialog progressDialog;
    /**
     * Created by readCard; until then startReader sets the flag but cannot enable reader mode.
     */
    private static NfcAdapter.ReaderCallback readerCallback;
    /**
     * Polls NFC-A tags only and skips the NDEF check, so the callback receives the raw tag.
     */
    private static int readerFlags =  NfcAdapter.FLAG_READER_NFC_A |
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;


    public CardReader(Context context, Callback2 listener) {
        CardReader.appContext = context;
        CardReader.listener = listener;
    }

    public static void stopReader(Context context) {
        Activity activity = (Activity) context;
        readerEnabled = false;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        if(nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    public static void startReader(Context context) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        readerEnabled = true;
        Activity activity = (Activity) context;
        if(nfc != null && readerCallback != null) {
            nfc.enableReaderMode(activity, readerCallback, readerFlags, null);
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static int getModuleId() {
        return moduleId;
    }

    /**
     * The dialog is created and shown through runOnUiThread because the tag callback runs off the
     * main thread.
     */
    private void showProgressDialog(Context context) {
        final Context tContext = context;
        final Activity activity = (Activity) context;
        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = new ProgressDialog(tContext);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("Jangan lepaskan kartu!");
                        progressDialog.setMessage("Membaca Kartu...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                });
            }
        }.start();
    }

    /**
     * Sleeps one second on the calling thread, then dismisses the dialog created by
     * showProgressDialog.
     */
    private void dismissProgressDialog() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        progressDialog.dismiss();
    }

    public void readCard(int moduleId) {
        if(listener != null && readerEnabled) {
            // Stored statically so getModuleId and the callback's log line see the module of the
            // current read.
            CardReader.moduleId = moduleId;
            readerCallback = new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    Log.i("CardReaderSDK", "New tag discovered" + tag + " module is " + CardReader.moduleId);
                    try {
                        showProgressDialog(appContext);
                        CardRecord record = CardTagParser.parse(tag);
                        dismissProgressDialog();
                        // A record with neither a card nor details produces no listener call at
                        // all.
                        if(record.card != null)
                            listener.onSuccess(record.card);
                        else if(record.details != null)
                            listener.onError(record.details);
                    } catch (Exception e) {
                        Log.i("CardReaderSDK", "Error Tag : " + e.getMessage());
                        dismissProgressDialog();
                        // The exception message is used as the error code; an unknown or null
                        // message maps to the generic read error.
                        listener.onError(ErrorMapper.toError(e.getMessage()));
                    }
                }
            };
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
            Activity activity = (Activity) getContext();
            if(nfc != null) {
                nfc.enableReaderMode(activity, readerCallback, readerFlags, null);
            }
        } else {
            Log.i("CardReaderSDK", "error_SDK_no_listener");
            Toast.makeText(appContext, ThemeResources.themeStyle, 2).show();
        }
    }

    public interface Callback2 {

        void onSuccess(CardInfo card);

        void onError(StringPair error);

    }
}
