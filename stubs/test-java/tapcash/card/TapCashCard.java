// Stand-in for a TapCash prepaid card and the phone's NFC reader (devices), for Robolectric runs.
// The card is a plain contactless ISO-DEP card: it holds an application id, a card number, a
// holder, a balance and history records, and answers the APDUs that are sent to it from that
// state (SELECT, READ BINARY of the card info, GET BALANCE, READ RECORD of the history, CREDIT).
// IsoDepShadow (registered in src/test/resources/robolectric.properties) hands each IsoDep
// transceive to the card on the reader. nfc() gives the phone NFC; tap() holds the
// card to the reader: the reader-mode callback runs on a thread of its own, as on a phone.
package tapcash.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class TapCashCard {
    /** The purse application of a TapCash card. */
    public static final String TAPCASH_AID = "F054415043415348";
    /** Card dates count seconds from 1995-01-01 00:00 WIB. */
    private static final long DATE_EPOCH = 788893200L;
    private static volatile TapCashCard onReader;

    private final byte[] aid;
    private final String number;
    private final String holder;
    private int balance;
    private final List<byte[]> history = new ArrayList<>();
    private boolean selected;

    /** An empty aid gives a card with no ISO-DEP application (a plain NFC-A tag). */
    public TapCashCard(String aid, String number, String holder, int balance) {
        this.aid = HexFormat.of().parseHex(aid);
        this.number = number;
        this.holder = holder;
        this.balance = balance;
    }

    public int balance() {
        return balance;
    }

    /** Start pseudo-call: the phone has NFC (before the app first looks for its adapter). */
    public static String nfc(Activity activity, JsonArray args) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return "the phone has NFC";
    }

    /** Start pseudo-call: [number, holder, balance, aid (default TapCash's)] taps such a card. */
    public static String tap(Activity activity, JsonArray args) throws InterruptedException {
        TapCashCard card = new TapCashCard(args.size() > 3 ? args.get(3).getAsString() : TAPCASH_AID,
                args.get(0).getAsString(), args.get(1).getAsString(), args.get(2).getAsInt());
        card.tap(activity);
        return "card " + card.number + " left the reader, balance " + card.balance + ", " + card.history.size() + " records";
    }

    /** Holds the card to the phone's reader until the reader-mode callback returns. */
    public void tap(Activity activity) throws InterruptedException {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        int[] techs = aid.length == 0 ? new int[]{TagTechnology.NFC_A} : new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP};
        Tag tag = Tag.createMockTag(HexFormat.of().parseHex(number.substring(2)), techs, new Bundle[techs.length], 0L);
        onReader = this;
        selected = false;
        Thread reader = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(tag));
        reader.start();
        while (reader.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            reader.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        onReader = null;
    }

    byte[] answer(byte[] apdu) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), aid);
            return status(out, selected ? 0x9000 : 0x6A82);
        } else if (!selected) {
            return status(out, 0x6985);
        } else if (ins == 0xB0) {
            out.writeBytes(HexFormat.of().parseHex(number));
            out.write(1);
            out.writeBytes(holder.getBytes(StandardCharsets.US_ASCII));
        } else if (ins == 0x5C) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(balance).array());
        } else if (ins == 0xB2) {
            int n = apdu[2] & 0xFF;
            if (n < 1 || n > history.size()) {
                return status(out, 0x6A83);
            }
            out.writeBytes(history.get(n - 1));
        } else if (ins == 0xD2 && apdu.length >= 17) {
            // CREDIT: amount (4 bytes) and 8 bytes of the server's reference, kept as a record
            int amount = ByteBuffer.wrap(apdu, 5, 4).getInt();
            balance += amount;
            ByteBuffer record = ByteBuffer.allocate(16).put((byte) 1).put(Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(amount).array(), 1, 4))
                    .putInt((int) (System.currentTimeMillis() / 1000 - DATE_EPOCH)).put(apdu, 9, 8);
            history.add(0, record.array());
        } else {
            return status(out, 0x6D00);
        }
        return status(out, 0x9000);
    }

    private static byte[] status(ByteArrayOutputStream out, int sw) {
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }

    /** Hands IsoDep's transceive to the card on the reader; no card there: the tag is lost. */
    @Implements(IsoDep.class)
    public static class IsoDepShadow extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] data) throws TagLostException {
            // Android's IsoDep throws IllegalStateException when transceive is called before
            // connect(), but this shadow hands the APDU to the card whether or not the app has
            // connected.
            TapCashCard card = onReader;
            if (card == null) {
                throw new TagLostException("Tag was lost.");
            }
            return card.answer(data);
        }
    }
}
