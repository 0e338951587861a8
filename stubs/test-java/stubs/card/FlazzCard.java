// Stand-in for the NFC card device: the phone's NFC switched on and a prepaid card held to it.
// The card has a UID, a card number, a balance, a counter and a maximum balance, and answers the
// ISO 7816 commands that the card library stand-in (stubs/native) sends: SELECT of its purse
// application, READ BINARY (card number, balance, counter) and CREDIT (adds an amount up to the
// maximum balance). tap() hands it to the app's reader mode through Robolectric's NFC adapter.
package stubs.card;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FlazzCard {
    static final byte[] PURSE = {(byte) 0xF0, 'P', 'U', 'R', 'S', 'E'};
    static final int ISO_DEP = 3; // android.nfc.tech.TagTechnology.ISO_DEP (hidden)

    public static byte[] uid;
    public static byte[] application;
    public static String number;
    public static int balance;
    public static int counter;
    public static int maxBalance;
    private static boolean inField;
    private static boolean selected;

    /** A fresh card, not yet in the field. */
    public static void reset() {
        uid = new byte[]{0x04, 0x3A, 0x51, 0x2C, 0x6E, 0x19, (byte) 0x80};
        application = PURSE;
        number = "8800000000000001";
        balance = 20000;
        counter = 0;
        maxBalance = 2000000;
        inField = false;
    }

    static {
        reset();
    }

    public static void on() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** Holds the card to the phone: the app's reader mode discovers it as an IsoDep tag. */
    public static void tap() {
        inField = true;
        selected = false;
        Tag tag = Tag.createMockTag(uid, new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (adapter == null || !shadowOf(adapter).isInReaderMode()) {
            System.out.println("@card: no reader is waiting for a card");
            return;
        }
        shadowOf(adapter).dispatchTagDiscovered(tag);
    }

    public static byte[] transceive(byte[] apdu) throws IOException {
        if (!inField) throw new IOException("Tag was lost.");
        // Only the instruction byte is read; class, P1 and P2 are ignored, so READ BINARY answers
        // alike at any offset, unlike ISO 7816.
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), application);
            return selected ? sw(0x9000) : sw(0x6A82);
        }
        if (!selected) return sw(0x6985);
        if (ins == 0xB0) {
            ByteBuffer out = ByteBuffer.allocate(16);
            for (int i = 0; i < 16; i += 2) out.put((byte) Integer.parseInt(number.substring(i, i + 2), 16));
            return out.putInt(balance).putShort((short) counter).putShort((short) 0x9000).array();
        }
        if (ins == 0x52 && apdu.length == 9) {
            int amount = ByteBuffer.wrap(apdu, 5, 4).getInt();
            if (amount <= 0 || (long) balance + amount > maxBalance) return sw(0x6A84);
            balance += amount;
            counter++;
            return ByteBuffer.allocate(8).putInt(balance).putShort((short) counter).putShort((short) 0x9000).array();
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
