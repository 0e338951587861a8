/*
 * Bridges JS calls to a shared TopupManager. initialize must come first: it fetches the singleton,
 * registers a PaymentListener, then configures the manager with a Credential built from the info
 * map plus a secret key and a signature. The other bridge methods only forward their arguments.
 * Their results come back later through the listener, not as return values.
 */
package id.co.dranofen.m_pulsa;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import app.core.TopupManager;
import app.callback.PaymentListener;
import app.model.Transaction;
import app.model.Credential;
import app.model.TerminalSettings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Bridge module that forwards calls to flazzBCA. Results reach JS as device events whose JSON
 * payloads carry a "type" code; initialize's promise only tells that the setup has run.
 */
public class FlazzModule extends ReactContextBaseJavaModule {
    /**
     * Null until initialize runs, and every other bridge method dereferences it, so JS must call
     * initialize first or those calls throw NullPointerException.
     */
    private TopupManager flazzBCA;
    public FlazzModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Emits on the app-wide device event emitter; JS listeners subscribe by eventName and receive
     * data as a JSON string they must parse.
     */
    private void sendEvent(String eventName, String data) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }

    @ReactMethod
    public void abortService(){
        flazzBCA.stopReader();
    }

    @ReactMethod
    public void getTopupSession(String transactionId, String dateTime) {
        Log.e("onTopupSession", transactionId + ", " + dateTime );
        // The boolean flags differ per call (true here and for reversal, false for topup, session
        // payload and balance update) and are passed through unchanged.
        flazzBCA.requestSession(transactionId,true,dateTime);
    }

    @ReactMethod
    public void getTopupRequestData(String txID, Integer nominal, String dateTime) {
        flazzBCA.requestTopup(txID, nominal, false, dateTime);
    }

    @ReactMethod
    public void getReversalData(String txId) {
        flazzBCA.requestReversal(txId, true);
    }

    @ReactMethod
    public void setTopupSessionPayload(String payload) {
        flazzBCA.requestDataSession(payload, false);
    }

    @ReactMethod
    public void setUpdateBalance(String input) {
        flazzBCA.requestTopupData(input, false);
    }

    @ReactMethod
    public void getCardData(Boolean waitForCard) {
        flazzBCA.startCardRead(waitForCard);
    }

    @ReactMethod
    public void initialize(ReadableMap info, Promise promise) {
        // Logs each entry. getString expects a string, so a number or boolean value in info makes
        // initialize throw before anything is set up.
        ReadableMapKeySetIterator it = info.keySetIterator();

        while (it.hasNextKey()) {
            String key = it.nextKey();
            Log.d("FlazzModule", key + " : " + info.getString(key));
        }

        // The manager is a singleton, so calling initialize again calls initialize on the same
        // instance with a new listener.
        this.flazzBCA = TopupManager.getInstance();
        // May be null when no activity is in the foreground; it is passed on as is.
        final Activity activity = getCurrentActivity();

        Log.d("flazzBcaModule","Start Initialize");
        // Each callback maps to one event name and type code, and callbacks can arrive after
        // initialize's promise has already resolved.
        this.flazzBCA.initialize(activity ,new PaymentListener() {

            @Override
            public void onTransactionSaved(Transaction cardData) {

                Log.e("getCardData", new Gson().toJson(cardData));
                Gson gson = new Gson();
                // The whole Transaction is serialized field by field, then type "00" is set before
                // emitting getCardData.
                JsonObject send = gson.toJsonTree(cardData).getAsJsonObject();
                // addProperty replaces any "type" field produced from the Transaction.
                send.addProperty("type", "00");
                String converted = gson.toJson(send);
                sendEvent("getCardData", converted);

            }

            @Override
            public void onCardRead(String code, String message) {
                Log.e("onFailed", code);
                Log.e("onFailed", message);
                Gson gson = new Gson();
                JsonObject root = new JsonObject();
                root.addProperty("type", "05");
                root.addProperty("message", message);
                String payload = gson.toJson(root);
                sendEvent("onFailed", payload);
            }

            @Override
            public void onCancelled() {
                Log.e("onAborted", "card aborted..");
            }

            @Override
            public void onTimeout() {
                Log.e("onWaitingForCard", "on waiting card..");
            }

            @Override
            public void onCredentialValidated(Credential credential) {
                Log.e("onConfigSet", new Gson().toJson(credential));
                Gson gson = new Gson();
                // Credential fields plus type "07" are emitted as onConfigSet.
                JsonObject send = gson.toJsonTree(credential).getAsJsonObject();
                send.addProperty("type", "07");
                String payload = gson.toJson(send);
                sendEvent("onConfigSet", payload);
            }

            @Override
            public void onTerminalConfigured(TerminalSettings settings) {
                Log.e("balanceUpdated", new Gson().toJson(settings));
                Gson gson = new Gson();
                // The settings fields plus type "06" go out under the event name balanceUpdated.
                JsonObject send = gson.toJsonTree(settings).getAsJsonObject();
                send.addProperty("type", "06");
                String payload = gson.toJson(send);
                sendEvent("balanceUpdated", payload);
            }

            @Override
            public void onStatus(String data) {
                Log.e("generatedTopupData", data);
                Gson gson = new Gson();
                JsonObject root = new JsonObject();
                root.addProperty("type", "02");
                root.addProperty("data", data);
                String payload = gson.toJson(root);
                sendEvent("generatedTopupData", payload);
            }

            @Override
            public void onError(String data) {
                Log.e("generatedReversalData", data);
                Gson gson = new Gson();
                JsonObject root = new JsonObject();
                root.addProperty("type", "03");
                root.addProperty("data", data);
                String payload = gson.toJson(root);
                sendEvent("generatedReversalData", payload);
            }

            @Override
            public void onWarning(String data) {
                Log.e("generatedSession2", data);
                Gson gson = new Gson();
                JsonObject root = new JsonObject();
                root.addProperty("type", "11");
                root.addProperty("data", data);
                String payload = gson.toJson(root);
                sendEvent("generatedSession2", payload);
            }

            @Override
            public void onTransactionReady(Transaction cardData, String session, String signedSession) {
                Log.e("generatedSession1", session);
                Gson gson = new Gson();
                // Only the two strings are sent: session as sessionData and signedSession under
                // the key transactionID; cardData is not included.
                JsonObject root = new JsonObject();
                root.addProperty("type", "01");
                root.addProperty("sessionData", session);
                root.addProperty("transactionID", signedSession);
                String payload = gson.toJson(root);
                sendEvent("generatedSession1", payload);
            }

            @Override
            public void onSettingsSent(TerminalSettings settings) {
                Log.e("balanceUpdatedFailed", new Gson().toJson(settings));
                Gson gson = new Gson();
                // Same settings shape as balanceUpdated but with type "55" and a fixed message
                // string added.
                JsonObject send = gson.toJsonTree(settings).getAsJsonObject();
                send.addProperty("type", "55");
                send.addProperty("message", "Gagal update Balance");
                String payload = gson.toJson(send);
                sendEvent("balanceUpdatedFailed", payload);
            }


        });

        // secretKey and bcaFlazzSignature are passed to configure next to the Credential, not
        // stored inside it.
        String atd = info.getString("secretKey");
        String signTemp = info.getString("bcaFlazzSignature");

        Credential conf = new Credential();
        conf.setAccessCard(info.getString("bcaFlazzAccessCard"));
        conf.setAccessCardCode(info.getString("bcaFlazzAccessCardCode"));
        conf.setMid(info.getString("bcaFlazzMID"));
        conf.setTid(info.getString("bcaFlazzTID"));
        conf.setAtd(info.getString("bcaFlazzATD"));

        this.flazzBCA.configure(conf, atd, signTemp);
        // Resolves with null as soon as configure returns, without waiting for
        // onCredentialValidated or any other callback, so success here says nothing about the
        // credentials.
        promise.resolve(null);
    }

    @NonNull
    @Override
    public String getName() {
        // JS looks the module up by this string, so renaming it breaks every caller.
        return "FlazzModule";
    }
}
