/*
 * Exposes a card reader to JS. cekState reports missing NFC through its callback. readCard copies
 * three System properties into SessionStore, starts the reader on the current activity and asks a
 * new CardReader for a read. The results go to CardListener, which only logs them.
 */
package id.co.dranofen.m_pulsa;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.util.CardReader;
import app.util.NfcChecker;
import app.session.CardInfo;
import app.session.SessionStore;
import app.session.StringPair;

public class TapCash extends ReactContextBaseJavaModule {
    private CardReader bniTapcashSDK;


    TapCash(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "TapCash";
    }

    @ReactMethod
    public void cekState(Callback callback) {
        // The callback is invoked only when NFC is unavailable; when it is available nothing calls
        // it, so JS gets no reply.
        if(NfcChecker.isNfcAvailable(getReactApplicationContext())){
        }else{
            callback.invoke("Not Support");
        }
    }

    @ReactMethod
    public void readCard(Promise promise) {
        try {
            // The card server's session comes from settings: its base URL and client credentials.
            SessionStore.setTerminalId(System.getProperty("tapcash.url"));
            SessionStore.setSecretKey(System.getProperty("tapcash.key"));
            SessionStore.setSignature(System.getProperty("tapcash.signature"));
            CardReader.startReader(getCurrentActivity());
            // Each call replaces bniTapcashSDK with a new reader bound to a new listener.
            bniTapcashSDK = new CardReader(getCurrentActivity(), new CardListener());
            bniTapcashSDK.readCard(1);
            // Resolves as soon as the read is requested; the card's data never reaches this
            // promise.
            promise.resolve("Read : ");
        }catch (Exception e){
            // Only exceptions thrown during setup land here, rejected with code "Read Error".
            promise.reject("Read Error",e);
        }
    }

    @ReactMethod
    public void cekNameModule(String name) {
        Log.d("TapCash Module", "Create event called with name: " + name);
    }


    /**
     * Both callbacks only write to the debug log; neither result reaches JS.
     */
    public class CardListener implements CardReader.Callback2 {

        @Override
        public void onSuccess(CardInfo card) {
            Log.d("card info", "number : ");

        }

        @Override
        public void onError(StringPair error) {
            // error.value must be non-null, or toString throws NullPointerException.
            Log.d("card info", "number : " + error.value.toString());
        }

    }

}
