/*
 * Connects to an Android NFC tag through the first technology named in a configured list that the
 * tag supports, and reports the outcome to an NfcCallback. connect2 must run first, because it
 * stores the tag, the chosen technology and its name, which the other methods then read.
 * Notifications are skipped when no callback was given.
 */
package app.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.util.ArrayList;

import app.util.ByteUtils;

/**
 * A class to read any Tag technology.
 */

class NfcReader {
    static String TAG_LOG = "NfcManager-tech";

     /**
      * Entries are cast to String in connect2, and list order sets priority.
      */
     ArrayList<Object> techList;
     Tag tag;
     TagTechnology technology;    // currently selected technology
     String connectedTech;
     NfcCallback callback = null;

    NfcReader(ArrayList<Object> techList, NfcCallback callback) {
        this.techList = techList;
        this.callback = callback;
    }

    /**
     * Tries to connect to the given NFC tag using the first available technology of the list.
     * @return boolean if connected.
     */
    boolean connect2(Tag tagbNFC) {
        int index;
        String msgErr = "";

        // A null tag reports an error and returns before the tag field is touched.
        if (tagbNFC == null) {
            Log.d(TAG_LOG, "received null tag at connect()");
            msgErr= "No tag request available";
            notifyError(msgErr);
            return false;
        }
        this.tag = tagbNFC;



        // Each get returns null when the tag lacks that technology, so the loop moves on; with
        // ["NfcF", "IsoDep"] on an IsoDep-only tag, NfcF yields null and IsoDep connects.
        for (index=0;index<techList.size();index++) {
           String tech =  (String)techList.get(index);

            switch (tech) {
                case "IsoDep":
                    technology = IsoDep.get(tagbNFC);
                    break;
                case "Ndef":
                    technology = Ndef.get(tagbNFC);
                    break;
                case "NdefFormatable":
                    technology = NdefFormatable.get(tagbNFC);
                    break;
                case "NfcA":
                    technology = NfcA.get(tagbNFC);
                    break;
                case "NfcB":
                    technology = NfcB.get(tagbNFC);
                    break;
                case "NfcV":
                    technology = NfcV.get(tagbNFC);
                    break;
                case "NfcF":
                    technology = NfcF.get(tagbNFC);
                    break;
                case "MifareUltralight":
                    technology = MifareUltralight.get(tagbNFC);
                    break;
                case "MifareClassic":
                    technology = MifareClassic.get(tagbNFC);
                    break;
                // Unknown names map to null and are skipped like unsupported ones.
                default:
                    technology = null;
                    break;
            }
            if (this.technology != null) {

                try {
                    this.technology.connect();
                    this.connectedTech = tech;
                    notifySuccess(tech);
                    return true;
                } catch (Exception e) {
                    msgErr = e.getMessage();
                    notifyError(msgErr);
                    return false;
                }
            }

        }
        // Clearing both fields makes isConnected return false when no entry matched.
        this.technology = null;
        this.connectedTech = null;

        msgErr= "Error bind tag";
        notifyError(msgErr);
        return false;
    }

    /**
     * Tries to close connection with current NFC technology/tag.
     */
    void closeTech() {
        // Close errors are only logged; before any successful connect2 technology is null, and
        // that NullPointerException is caught here as well.
        try {
            technology.close();
        } catch (Exception e) {
            Log.d(TAG_LOG, "fail to close tech");
        }
    }

    /**
     * Gets the current connected technology.
     *
     * @return String with tech name.
     */
    String getConnectedTech() {
        return this.connectedTech;
    }

    /**
     * Neither connect2 nor closeTech calls this, so callers must send the disconnect notice
     * themselves.
     */
    void notifyDisconnected() {
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    /**
     * Reads the tag stored by connect2, so it must follow a successful connect.
     */
    void notifySuccess(String pTech) {
           if (callback != null) {
               byte[] byTagId = tag.getId();
               String sTagId = ByteUtils.bytesToHex(byTagId);
               callback.onConnected(pTech, sTagId);


        }
    }


    void notifyError(String err) {
        if (callback != null) {
            callback.onError(err);
        }
    }

    /**
     * Check if a technology is selected.
     * @return boolean if there's a technology.
     */
    boolean isConnected() {
        // Reports only whether a technology object is held, not whether the link is live;
        // closeTech does not reset it.
        return technology != null;
    }

}
