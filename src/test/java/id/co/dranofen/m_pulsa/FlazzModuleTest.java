/*
 * Robolectric tests drive FlazzModule through the React instance manager's call entry point and
 * compare what JS receives, recorded as lines in host.records, with exact expected text. Each test
 * builds MainActivity, starts the log relay and resets the stub card. Reads that wait in NFC
 * reader mode finish only when FlazzCard.tap runs through after(). A top-up needs initialize,
 * getTopupSession, a tap and setTopupSessionPayload in that order before any top-up data can be
 * requested, and openSession bundles those steps. Refusals arrive as onFailed events of type 05,
 * which failed() builds.
 */
package id.co.dranofen.m_pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.card.FlazzCard;
import stubs.relay.LogRelay;

@RunWith(RobolectricTestRunner.class)
public class FlazzModuleTest {
    /**
     * Card number the stub presents; expected strings embed it as the invoice and as the prefix of
     * session data and payloads.
     */
    private static final String CARD = "8800000000000001";
    private MainActivity activity;
    private ReactInstanceManager host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        LogRelay.start(activity);
        FlazzCard.reset();
        FlazzCard.on();
    }

    /** What JS receives while the action runs, one line each. */
    private String after(Runnable action) {
        // Records only grow, so the size taken before the action lets the result keep just the
        // lines this action produced.
        int from = host.records.size();
        action.run();
        // Idling the main looper runs work the module posted, such as a refusal sent after
        // initialize resolves; without it those lines would be missing from the result.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", host.records.subList(from, host.records.size()));
    }

    private String call(String method, Object... args) {
        // The arguments are serialized as one JSON array, so call("initialize", map) sends a
        // one-element array holding the map.
        return after(() -> host.call("FlazzModule", method, new Gson().toJson(args)));
    }

    private static JsonObject event(String records, String name) {
        // Requires exactly one record shaped as event, a space, the name, a space, then JSON; the
        // offset name.length() + 7 skips those, so for getCardData (11 characters) the JSON starts
        // at index 18.
        assertTrue(records, records.startsWith("event " + name + " ") && !records.contains("\n"));
        return JsonParser.parseString(records.substring(name.length() + 7)).getAsJsonObject();
    }

    /**
     * The signature is HMAC-SHA256 keyed by signingKey over MID, TID, ATD, access card and code
     * joined by colons, Base64-encoded. The tid parameter lets tests try empty or short TIDs, and
     * any signingKey other than the secretKey value produces a mismatch.
     */
    private static Map<String, String> info(String tid, String signingKey) throws Exception {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("bcaFlazzMID", "MID000000000001");
        info.put("bcaFlazzTID", tid);
        info.put("bcaFlazzATD", "ATD01");
        info.put("bcaFlazzAccessCard", "AC01");
        info.put("bcaFlazzAccessCardCode", "1234");
        info.put("secretKey", "s3cret");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(("MID000000000001:" + tid + ":ATD01:AC01:1234").getBytes(StandardCharsets.UTF_8));
        info.put("bcaFlazzSignature", Base64.getEncoder().encodeToString(signature));
        return info;
    }

    private static String failed(String message) {
        return "event onFailed {\"type\":\"05\",\"message\":\"" + message + "\"}";
    }

    private boolean readerMode() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode();
    }

    /** initialize, then session 1 on the tapped card and session 2 with the server's answer. */
    private void openSession() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        call("getTopupSession", "TX01", "20250101120000");
        after(FlazzCard::tap);
        // The payload must begin with the tapped card's number; a payload for another card is
        // refused with S200.
        call("setTopupSessionPayload", CARD + "S1");
    }

    /** initialize's promise resolves once the setup has run; its outcome is an event (a refusal is posted, so it follows). */
    @Test
    public void initializeConfiguresOnlyCompleteSignedCredentials() throws Exception {
        String done = "promise FlazzModule.initialize resolve null";
        assertEquals("event onConfigSet {\"accessCard\":\"AC01\",\"accessCardCode\":\"1234\",\"tid\":\"TID00001\","
                + "\"mid\":\"MID000000000001\",\"atd\":\"ATD01\",\"type\":\"07\"}\n" + done, call("initialize", info("TID00001", "s3cret")));
        // The signature is computed over the empty TID as well, so only the missing TID can cause
        // this refusal.
        assertEquals(done + "\n" + failed("configuration TID must be set"), call("initialize", info("", "s3cret")));
        // Everything but the signing key is valid here, which isolates the signature check.
        assertEquals(done + "\n" + failed("invalid signature"), call("initialize", info("TID00001", "another key")));
        // the card library refuses the config (its TID is 8 characters)
        assertEquals(done + "\n" + failed("configuration failed, please check credentials data"), call("initialize", info("TID0001", "s3cret")));
    }

    @Test
    public void getCardDataReadsTheCardAndLogsIt() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        // With true the call only arms the reader, so nothing reaches JS until the tap below
        // delivers the event.
        assertEquals("", call("getCardData", true));
        assertEquals("event getCardData {\"invoice\":\"" + CARD + "\",\"stan\":\"043A512C6E1980\",\"timeout\":20000,\"type\":\"00\"}",
                after(FlazzCard::tap));
        FlazzCard.balance = 35000;
        // With false the event comes back on the call itself without a tap, and the timeout field
        // carries the 35000 balance set on the stub.
        assertEquals(35000, event(call("getCardData", false), "getCardData").get("timeout").getAsInt());

        // The relay gets the log asynchronously, so this polls every 50 ms for up to 10 seconds
        // for an entry naming the step and the new balance.
        long end = System.currentTimeMillis() + 10000;
        while (LogRelay.received.stream().noneMatch(p -> p.contains("\"Posisi \":\"001-GetCard-Data\"") && p.contains("\"card_balance\":35000"))) {
            assertTrue("relay got no log", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void cardCheckRefusesNfcOffAndForeignCards() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        // With NFC disabled the call refuses at once instead of arming the reader.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        assertEquals(failed("C0003 : NFC not enable"), call("getCardData", true));
        FlazzCard.on();
        // An application identifier unlike the card's own makes the tap end in Card not supported.
        FlazzCard.application = new byte[]{(byte) 0xF0, 'O', 'T', 'H', 'E', 'R'};
        call("getCardData", true);
        assertEquals(failed("B0002 : Card not supported"), after(FlazzCard::tap));
    }

    @Test
    public void getTopupSessionSendsTheTappedCardsSession() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        // An empty timestamp produces no event and leaves the reader off, so the timestamp is
        // required before a tap is awaited.
        assertEquals("", call("getTopupSession", "TX01", ""));
        assertFalse(readerMode());
        call("getTopupSession", "TX01", "20250101120000");
        // Session data is the card number, fixed-width fields, the configured TID and the
        // timestamp passed in.
        assertEquals("event generatedSession1 {\"type\":\"01\",\"sessionData\":\"" + CARD + "00004E200000TID0000120250101120000\","
                + "\"transactionID\":\"TX01\"}", after(FlazzCard::tap));
    }

    @Test
    public void setTopupSessionPayloadTakesOnlyTheSessionCardsAnswer() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        call("getTopupSession", "TX01", "20250101120000");
        after(FlazzCard::tap);
        assertEquals(failed("S200 : Failed or card is not eligible"), call("setTopupSessionPayload", "8800000000000002S1"));
        assertEquals("event generatedSession2 {\"type\":\"11\",\"data\":\"" + CARD + "S1\"}", call("setTopupSessionPayload", CARD + "S1"));
    }

    @Test
    public void getTopupRequestDataWrapsTheRequestWithTheAmount() throws Exception {
        openSession();
        String request = CARD + "0000C35020250101120001TX01";
        String data = event(call("getTopupRequestData", "TX01", 50000, "20250101120001"), "generatedTopupData").get("data").getAsString();
        // The request here is 42 characters (16 + 8 + 14 + 4), so the data must start with 0042,
        // then one capital letter, 8724, the request, C350 and four digits not starting with zero.
        assertTrue(data, data.matches("00" + request.length() + "[A-Z]8724" + request + "C350[1-9][0-9]{3}"));
    }

    @Test
    public void setUpdateBalanceCreditsTheCardOrReportsTheFailure() throws Exception {
        openSession();
        call("getTopupRequestData", "TX01", 50000, "20250101120001");
        JsonObject updated = event(call("setUpdateBalance", CARD + "T1"), "balanceUpdated");
        assertEquals("06", updated.get("type").getAsString());
        assertEquals(20000, updated.get("port").getAsInt());
        assertEquals(70000, updated.get("retries").getAsInt());
        assertEquals("043A512C6E1980", updated.get("terminalId").getAsString());
        String ack = CARD + "000111700001";
        // The acknowledgement is 28 characters, so host must start with 44E2000 then 28, followed
        // by the same letter, 8724 and digits layout as the top-up data.
        assertTrue(updated.toString(), updated.get("host").getAsString().matches("44E2000" + ack.length() + "[A-Z]8724" + ack + "11170[1-9][0-9]{3}"));

        // A second top-up of 1950000 is refused by the stub card, giving type 55 and host text of
        // 6A84 followed by the card number.
        call("getTopupRequestData", "TX02", 1950000, "20250101120002");
        JsonObject failed = event(call("setUpdateBalance", CARD + "T2"), "balanceUpdatedFailed");
        assertEquals("55", failed.get("type").getAsString());
        assertEquals("Gagal update Balance", failed.get("message").getAsString());
        assertEquals(70000, failed.get("retries").getAsInt());
        assertEquals("6A84" + CARD, failed.get("host").getAsString());
    }

    @Test
    public void getReversalDataNeedsATransactionId() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        // An empty transactionId is refused before the reader is armed, which the next line
        // checks.
        assertEquals(failed("V00 : transactionId is required"), call("getReversalData", ""));
        assertFalse(readerMode());
        // a card tapped while the reader is still on from an earlier read finds no reversal to run
        call("getCardData", true);
        after(FlazzCard::tap);
        assertEquals(failed("V00 : transactionId is required"), call("getReversalData", ""));
        // The pending read was the refused reversal, so this tap produces nothing.
        assertEquals("", after(FlazzCard::tap));
        call("getReversalData", "TX02");
        assertEquals("event generatedReversalData {\"type\":\"03\",\"data\":\"" + CARD + "00004E200000TX02\"}", after(FlazzCard::tap));
    }

    @Test
    public void abortServiceStopsTheReader() throws Exception {
        call("initialize", info("TID00001", "s3cret"));
        call("getCardData", true);
        assertTrue(readerMode());
        // abortService sends nothing to JS but turns reader mode off.
        assertEquals("", call("abortService"));
        assertFalse(readerMode());
    }
}
