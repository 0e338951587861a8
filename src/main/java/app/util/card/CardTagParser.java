/*
 * parse holds the IsoDep connection for the whole exchange and closes it on every exit. The
 * private helpers send APDUs, check the two status bytes and strip them. The server step sits
 * between the card reads, and its answer decides two things. First, whether the record carries
 * only the server's error details or a full CardInfo. Second, whether a command APDU is sent
 * before the balance is read again. History records are collected until the card reports that none
 * is left.
 */
package app.util.card;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import app.history.History;
import app.history.HistoryException;
import app.session.CardInfo;
import app.session.CardRecord;
import app.session.StringPair;
import app.util.ApiTasks;
import app.util.ByteUtils;

/**
 * Reads a tapped TapCash card over ISO-DEP: selects the purse application, reads the card number,
 * status, holder and balance, lets the card server update the balance (a top-up that waits for
 * this card comes back as a credit command for the card), then reads the history records.
 * A failure is thrown as its TAPCASH code (ErrorMapper); an error answer of the server is returned
 * as the record's details.
 */
public class CardTagParser {

    // Proprietary AID of the purse application: F0 "TAPCASH"
    private static final String SELECT_PURSE = "00A4040008F05441504341534800";
    // Card number (8 BCD bytes), status (1 = active), holder name (ASCII, may be empty)
    private static final String READ_CARD_INFO = "00B0000000";
    // Balance, 4 bytes big-endian
    private static final String GET_BALANCE = "805C000204";
    // Record n of the history file, 16 bytes each (prepaid...entry.Transaction), newest first
    private static final int HISTORY_FILE = 4;
    /**
     * With n = 1 and HISTORY_FILE 4, the P2 value is 4 << 3 | 4 = 36, so the command becomes
     * 00B2012410.
     */
    private static final String READ_HISTORY = "00B2%02X%02X10";
    private static final String OK = "9000";
    private static final String RECORD_NOT_FOUND = "6A83";

    public static CardRecord parse(Tag tag) throws Exception {
        IsoDep isoDep = IsoDep.get(tag);
        // IsoDep.get gives null for a tag without ISO-DEP, and in that case the card is never
        // connected.
        if (isoDep == null)
            throw new Exception("TAPCASH03");
        isoDep.connect();
        // Every return and throw below passes through the finally block, so once connect has
        // succeeded the connection is always closed.
        try {
            // The select is checked here rather than through command, so a failed select throws
            // its own code instead of the one command uses.
            if (!status(isoDep.transceive(ByteUtils.hexToBytes(SELECT_PURSE))).equals(OK))
                throw new Exception("TAPCASH05");
            byte[] info = command(isoDep, READ_CARD_INFO);
            CardInfo card = new CardInfo();
            card.cardNumber = ByteUtils.bytesRangeToHex(info, 0, 8);
            // The data must hold at least nine bytes; a shorter answer throws
            // ArrayIndexOutOfBoundsException on info[8].
            card.enabled = info[8] == 1;
            // The holder is the bytes from offset 9 to the end of the data, decoded with the
            // platform charset and trimmed of padding.
            card.cardHolder = new String(info, 9, info.length - 9).trim();
            card.balance = readBalance(isoDep);

            CardRecord record = new CardRecord();
            // The balance sent to the server is the one just read from the card.
            JSONObject answer = updateBalance(card);
            // A server error ends the read. The record gets only the error details, its card stays
            // null and no history is read.
            if (answer.has("errorCode")) {
                record.details = new StringPair(answer.getString("errorCode"), answer.optString("errorDescription"));
                return record;
            }
            if (answer.has("command")) {
                // The server's command APDU is sent unchanged. The balance is then read again, so
                // the record shows the card as it is after that command.
                command(isoDep, answer.getString("command"));
                card.balance = readBalance(isoDep);
            }
            // responseCode must be present and numeric. A missing key throws JSONException and
            // non-digits throw NumberFormatException, both out of parse.
            card.errorCode = Integer.parseInt(answer.getString("responseCode"));
            card.message = answer.optString("message");

            byte[] rawHistory = readHistory(isoDep);
            // Each record is 16 bytes, so 48 bytes of history give a count of 3.
            card.transactionCount = rawHistory.length / 16;
            // The DOM document only hosts the history element for the log line; nothing from it is
            // stored in the record.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Log.i("CardReaderSDK", "Card " + card.cardNumber + " " + card.cardHolder + " "
                    + ByteUtils.formatRupiah(card.balance) + ", " + card.message + ", "
                    + card.transactionCount + " transactions\n"
                    + ByteUtils.nodeToXmlString(new History(HISTORY_FILE, rawHistory).toElement(doc)));
            record.card = card;
            return record;
        } finally {
            isoDep.close();
        }
    }

    // Token, then the update-balance request with the card's number and balance
    private static JSONObject updateBalance(CardInfo card) throws JSONException {
        JSONObject token = new JSONObject(ApiTasks.fetchToken());
        // A token answer without access_token is passed back whole, so its errorCode, if present,
        // becomes the record's details in parse.
        if (!token.has("access_token"))
            return token;
        JSONObject request = new JSONObject()
                .put("cardNumber", card.cardNumber)
                .put("balance", card.balance)
                .put("timestamp", ByteUtils.currentTimestamp());
        return new JSONObject(ApiTasks.fetchBalance(token.getString("access_token"), request.toString()));
    }

    private static int readBalance(IsoDep isoDep) throws Exception {
        return ByteUtils.bytesToInt(command(isoDep, GET_BALANCE), 0, 4);
    }

    private static byte[] readHistory(IsoDep isoDep) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Record numbers start at 1 and rise until the card answers 6A83; the records read before
        // that stay in raw.
        for (int n = 1; ; n++) {
            byte[] answer = isoDep.transceive(ByteUtils.hexToBytes(String.format(READ_HISTORY, n, HISTORY_FILE << 3 | 4)));
            if (status(answer).equals(RECORD_NOT_FOUND))
                return raw.toByteArray();
            // A good answer is exactly 18 bytes: 16 bytes of record data and the two status bytes.
            // Anything else aborts the whole history.
            if (!status(answer).equals(OK) || answer.length != 18)
                throw new HistoryException("TAPCASH04");
            raw.write(answer, 0, 16);
        }
    }

    // Sends an APDU and returns its data; any status but 9000 is a purse error
    private static byte[] command(IsoDep isoDep, String apdu) throws Exception {
        byte[] answer = isoDep.transceive(ByteUtils.hexToBytes(apdu));
        if (!status(answer).equals(OK))
            throw new Exception("TAPCASH04");
        // The last two bytes are the status word, so dropping them leaves only the data.
        return Arrays.copyOf(answer, answer.length - 2);
    }

    private static String status(byte[] answer) {
        // The status is the answer's last two bytes, so an answer ending 90 00 gives 9000.
        return ByteUtils.bytesRangeToHex(answer, answer.length - 2, 2);
    }
}
