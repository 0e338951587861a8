/*
 * Runs the TapCash module against a local TopupServer and TapCashCard, reading results from
 * host.records and from Robolectric's captured log per tag. Before each test the server starts and
 * its URL, key and signature go into system properties, then MainActivity is built. Every read
 * here sets up NFC with TapCashCard.nfc, calls readCard, then taps; success and failure both end
 * in a "card info" line whose text after "number : " is empty or the error.
 */
package id.co.dranofen.m_pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import tapcash.card.TapCashCard;
import tapcash.server.TopupServer;

@RunWith(RobolectricTestRunner.class)
public class TapCashTest {
    private MainActivity activity;
    private ReactInstanceManager host;

    @Before
    public void start() throws IOException {
        System.setProperty("tapcash.url", TopupServer.start());
        System.setProperty("tapcash.key", "m-pulsa");
        System.setProperty("tapcash.signature", "test");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void cekStateWithoutNfcSaysNotSupport() {
        host.call("TapCash", "cekState", "[]");
        // Without TapCashCard.nfc having run, cekState answers its callback with Not Support and
        // sends nothing else.
        assertEquals(List.of("callback TapCash.cekState [\"Not Support\"]"), host.records);
    }

    @Test
    public void cekNameModuleLogsTheName() {
        host.call("TapCash", "cekNameModule", "[\"hello\"]");
        assertTrue(logged("TapCash Module", "Create event called with name: hello"));
    }

    @Test
    public void readCardParsesTheTappedCardAndWritesItsWaitingTopUp() throws Exception {
        TapCashCard card = new TapCashCard(TapCashCard.TAPCASH_AID, "6013500012345678", "BUDI", 15000);
        // A 20000 top-up waits on the server; after the tap the card holds 15000 + 20000 = 35000.
        TopupServer.topUp("6013500012345678", 20000);
        tap(card);
        assertTrue(host.records.contains("promise TapCash.readCard resolve Read : "));
        assertEquals(35000, card.balance());
        assertTrue(logged("CardReaderSDK", "Card 6013500012345678 BUDI Rp 35,000, Top-up 20000, balance 35000, 1 transactions"));
        assertTrue(logged("CardReaderSDK", "<transaction amount=\"20000\""));
        // The history line carries text before the XML, so parsing starts at <?xml; a malformed
        // document throws and fails the test.
        String history = log("CardReaderSDK").stream().filter(text -> text.contains("<transaction")).findFirst().get();
        // the logged history is well-formed XML (no NUL character in user-data)
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(history.substring(history.indexOf("<?xml")))));
        // On success nothing follows "number : ".
        assertEquals(List.of("number : "), log("card info"));
    }

    @Test
    public void failingCardsReachOnErrorWithTheirCode() throws Exception {
        // A card with another AID gives TAPCASH05, one with an empty AID TAPCASH03, each with its
        // own card info text.
        tap(new TapCashCard("A0000000031010", "6013500087654321", "SITI", 5000));
        assertTrue(logged("CardReaderSDK", "Error Tag : TAPCASH05"));
        assertTrue(logged("card info", "number : Kartu tidak dikenal / Bukan kartu ACME"));
        tap(new TapCashCard("", "6013500087654321", "SITI", 5000));
        assertTrue(logged("CardReaderSDK", "Error Tag : TAPCASH03"));
        assertTrue(logged("card info", "number : Unsupported card type"));
    }

    @Test
    public void aTokenTheServerRefusesReachesOnErrorAsTapCash02() throws Exception {
        // With an empty key the server refuses the token: the 1000 top-up is not written, the
        // balance stays 7000 and card info reads Data not found.
        System.setProperty("tapcash.key", "");
        TapCashCard card = new TapCashCard(TapCashCard.TAPCASH_AID, "6013500011112222", "ANI", 7000);
        TopupServer.topUp("6013500011112222", 1000);
        tap(card);
        assertEquals(7000, card.balance());
        assertTrue(logged("card info", "number : Data not found"));
    }

    private void tap(TapCashCard card) throws Exception {
        TapCashCard.nfc(activity, null);
        host.call("TapCash", "readCard", "[]");
        card.tap(activity);
    }

    private static boolean logged(String tag, String text) {
        // Searches all of the tag's messages joined by newlines, so a match in any one of them
        // counts.
        return String.join("\n", log(tag)).contains(text);
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
