/*
 * Reports whether the device has an NFC adapter at all; it does not check whether NFC is switched
 * on.
 */
package app.util;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NfcChecker {

    public static boolean isNfcAvailable(Context context){
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        return nfc != null ? true : false;
    }
}
