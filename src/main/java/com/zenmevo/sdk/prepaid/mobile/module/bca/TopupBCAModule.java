/*
 * Runs prepaid card balance reads, session steps, top-ups and reversals over NFC, with the card
 * work done by native methods and every outcome reported to an AnalyticsLogger. Each public start*
 * call records a pendingAction and a checked copy of its inputs in requestData. It then either
 * runs its native step at once or queues a card check that turns on reader mode and waits for a
 * tap. All steps report through numbered messages to one main-thread Handler, whose switch reads
 * pendingAction to pick the next step, so message order is the order of the flow. Native failures
 * come back as the string false; every step but the second top-up also posts a JSON failure report
 * to a remote service.
 */
package com.zenmevo.sdk.prepaid.mobile.module.bca;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import app.request.ApiRequest;
import app.response.ApiResponse;
import app.network.ApiClient;
import app.network.ApiService;
import app.util.TextUtil;
import app.nfc.NfcCallback;
import app.nfc.NfcManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopupBCAModule {

    /**
     * The last handled message's bundle, code and text; resultCode is read again later, e.g. case
     * 4 reuses the code left by the balance message.
     */
    private Bundle resultBundle;
    private String resultCode;
    private String resultMessage;
    private Bundle cardBundle;
    /**
     * Made once in the constructor and reused by every card check and by stopNfcReader.
     */
    private NfcManager nfcManager = null;
    private AnalyticsLogger listener = null;
    /**
     * Status codes are a prefix plus a two-digit suffix, so codePrefix + "02" gives C0002;
     * balance, session, top-up and reversal results carry the bare prefix.
     */
    private String codePrefix = "C00";
    private String balancePrefix = "BA00";
    private String session1Prefix = "S100";
    private String session2Prefix = "S200";
    private String topup1Prefix = "T100";
    private String topup2Prefix = "T200";
    /**
     * Code given to the second top-up step's acknowledgement when the native result's first field
     * is false; case 11 checks it to pick the failure path.
     */
    private String  topupFailedCode="TF200";
    private String reversalPrefix = "RV00";
    /**
     * Names the flow in progress. The handler compares it with == against these fields and string
     * literals, so it must be set from the same fields or literals for a branch to match; null
     * means no flow waits on a tap or balance read.
     */
    public String pendingAction = null;
    public String cardDataAction = "CARD_DATA";
    public String topupSessionAction = "TOPUP_SESSION";
    /**
     * Checked copy of the current start* inputs, or null after a card read or a start* call that
     * failed its checks.
     */
    private Bundle requestData = null;
    /**
     * Balance from the latest balance read; in the second top-up it still holds the reading taken
     * before the native call when the after reading arrives.
     */
    private int cardBalance = 0;
    private String libVersion=null;
    private String cardNumber = null;
    private String cardSession = null;
    private String cardUuid = null;
    /**
     * Second field of the native second top-up result, stored by case 11 and returned with the
     * updated balance.
     */
    private String balanceAcknowledgeData = null;

    static {
        // Loads the native library when the class is initialised; every native method below needs
        // it.
        System.loadLibrary("nativeBCAMobile");
    }

    private Activity activity;
    private Context appContext;


    /**
     * Keeps the activity for NFC calls and its application context for the network client,
     * initialises the native side, then creates the NfcManager that card checks reuse.
     */
    public TopupBCAModule(Activity activity) {
        appContext = activity.getApplicationContext();
        this.activity = activity;
        initialBCANativeMobile();


        if (nfcManager == null) {
            nfcManager = new NfcManager(activity);
        }



    }


    /**
     * Builds a flat JSON object with one entry per bundle key, each value wrapped; a key whose put
     * throws is printed and skipped while the rest go on. For example code 555 and message M give
     * {"code":"555","message":"M"}.
     */
    private String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();

        // Iterate through the keys in the bundle and add them to the JSON object
        for (String key : bundle.keySet()) {
            try {
                // JSONObject.wrap can handle most data types like String, int, boolean
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json.toString();
    }


    /**
     * Runs from message 5 on the main thread. It checks NFC support and enablement, restarts
     * reader mode, then asks NfcManager to connect over IsoDep. The tap arrives later through the
     * callback, so the tap prompt C0002 is posted after the connect request. Every failure path
     * ends with an error message (what 2), which also clears pendingAction.
     */
    private void checkCard() {
        try {
            postStatus(3, codePrefix + "01", "Trying to check card..");
            String supported = NfcManager.checkNfcSupport(activity,null);
            Log.e("isSupportedNFC", String.valueOf(supported));
            // Both checks return strings; only the exact text SUCCESS lets the flow go on,
            // anything else becomes an error.
            if (supported.equals("SUCCESS")) {
                String enabled = NfcManager.checkNfcEnabled(activity);
                Log.e("isEnabledNFC", String.valueOf(enabled));
                if (enabled.equals("SUCCESS")) {
                    // Stopping first turns off any active reader mode, so the check below finds it
                    // off and turns it on again with the options set here.
                    stopNfcReader();

                    if (!nfcManager.isReaderModeActive()) {
                        Bundle options = new Bundle();
                        options.putBoolean("invalidateAfterFirstRead", false);
                        options.putBoolean("isReaderModeEnabled", true);
                        options.putInt("readerModeFlags", 129);
                        options.putInt("readerModeDelay", 5);
                        // An exception from enableReaderMode is only printed; the flow still goes
                        // on to connect.
                        try{
                            nfcManager.enableReaderMode(options, true);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayList<Object> techList =  new ArrayList<>();
                    techList.add("IsoDep");
                    nfcManager.connectTechnologies(techList, new NfcCallback() {
                        @Override
                        public void onConnected(String tag, String message) {
                            // The connect message is posted as what 6, which case 6 takes as the
                            // card's uuid; the progress message is posted first so it is handled
                            // ahead of it.
                            Log.e("onInvokeCallback", tag);
                            postStatus(3, codePrefix + "03", "RF Card found");
                            postStatus(6, codePrefix + "03", message);

                        }

                        @Override
                        public void onDisconnected() {
                            // Passes the close straight to the listener; no field here is reset.
                            Log.e("onTechnologyClosed", "technology closed");
                            if (listener != null) {
                                listener.onCardDisconnected();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // Progress then error, so the listener sees the reason in both; the
                            // error also clears pendingAction.
                            Log.e("onInvokeErrorCallback", errorMessage);
                            postStatus(3, codePrefix + "03", "Check card failed, "+errorMessage);
                            postStatus(2, codePrefix + "03", "Check card failed, "+errorMessage);
                        }

                    });
                    postStatus(3, codePrefix + "02", "Please tap the card");
                } else {
                    postStatus(2, codePrefix + "03", "NFC not enable");
                }

            } else {
                postStatus(2, codePrefix + "03", "No nfc support");
            }
        } catch (Exception e) {
            postStatus(3, codePrefix + "03", "Check card failed, " + e.getMessage());
            postStatus(2, codePrefix + "03", "Check card failed, " + e.getMessage());
        }
    }



    /**
     * Reads the balance through the native call on the current thread. A result other than false
     * goes out as message 7, whose case reads the balance and moves on by pendingAction; false
     * ends the flow with an error and a failure report to the server.
     */
    private void fetchBalance() {
        postStatus(3, balancePrefix + "01", "Trying to get balance");
        String balance = getBalanceMobile();
        if (!balance.equalsIgnoreCase("false")) {
            postStatus(7, balancePrefix, balance);
        } else {
            postStatus(2, balancePrefix, "Failed or card is not eligible");
            // The same failure bundle, code 555, is built in each process step except the second
            // top-up; only the prefix of the listener's error code differs.
            Bundle response = new Bundle();
            response.putString("code", "555");
            response.putString("message", "Failed or card is not eligible");
            response.putString("Versi-Aplikasi", "3.24.01.0||Development");
            response.putString("Posisi ", "007-Eligible");
            sendResultToServer(response);
        }
    }

    /**
     * Converts the bundle to JSON and queues an asynchronous Retrofit call with a key from
     * TextUtil.encode and the JSON as payload. The reply is only logged; no field here changes on
     * success or failure, so nothing in the card flow waits on it.
     */
    private void sendResultToServer(Bundle response) {
        String id = TextUtil.encode("12345");
        String json = bundleToJson(response);
        Log.d("json-relay",json);
        // This instance is never kept. Only ApiClient.getRetrofit() is used to build the service.
        new ApiClient(appContext);
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setKey(id);
        apiRequest.setPayload(json);
        ApiService apiService = ApiClient.getRetrofit().create(ApiService.class);
        Call<ApiResponse> call = apiService.sendRequest(apiRequest);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Gson json = new Gson();
                // A reply with no body logs as null, since Gson writes a null object that way.
                Log.d("On-Sukses-RELAY", json.toJson(response.body()));
                if (response.isSuccessful()) {
                    final String description = response.body().getCode();
                    if (description.equals("00")) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Queues message 5 instead of calling checkCard, so the check always runs on the main thread
     * after messages already queued.
     */
    private void requestCardCheck() {
        this.handler.sendEmptyMessage(5);
    }

    /**
     * Every status goes through here, so listener calls run on the main thread in posting order,
     * even when the poster runs on another thread.
     */
    private void postMessage(int what, Bundle data) {
        Message message = this.handler.obtainMessage(what);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Wraps a code and message under the keys code and message, the two keys the handler cases
     * read.
     */
    private void postStatus(int what, String code, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putString("message", message);
        postMessage(what, bundle);
    }

    // Runs every step of the card flow on the main thread, keyed by message code
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // what values: 1 result, 2 error, 3 progress, 4 card data, 5 start card check, 6 card
            // tapped, 7 balance read, 8 session 1, 9 session 2, 10 top-up 1, 11 top-up 2 done, 12
            // reversal. Cases that end a flow clear pendingAction; progress, tap, balance and case
            // 11 leave it or set the next state.
            switch (message.what) {
                case 1:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onResult(resultCode, resultMessage);
                    }
                    break;
                case 2:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onError(resultCode, resultMessage);
                    }
                    break;
                case 3:
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onProgress(resultCode, resultMessage);
                    }
                    break;
                case 4:
                    pendingAction = null;
                    // Card data comes from fields set by case 7; resultCode still holds that
                    // balance message's code, BA00.
                    cardBundle = new Bundle();
                    cardBundle.putString("card_number", cardNumber);
                    cardBundle.putString("card_uuid", cardUuid);
                    cardBundle.putInt("card_balance", cardBalance);
                    if (listener != null) {
                        listener.onCardData(resultCode, cardBundle);
                    }
                    break;
                case 5:
                    checkCard();
                    break;
                case 6:
                    // The text posted by onConnected is kept as the card uuid.
                    cardUuid = message.getData().getString("message");
                    postStatus(3, "B0001", "Checking supported card");
                    String isSupported = BCAIsMyCardMobile();
                    if (!isSupported.equalsIgnoreCase("false")){
                        postStatus(3, "B0002", "Card supported");
                        // A card read needs no requestData; each other flow needs one left by a
                        // start* call that passed its checks. With pendingAction null, as after
                        // any finished flow, a tap goes no further than the support check.
                        if (pendingAction != null && (pendingAction == cardDataAction || requestData != null)) {
                            // Card read, first session and second top-up all begin with a balance
                            // read, and their next step happens in case 7.
                            if (pendingAction == cardDataAction || pendingAction == topupSessionAction || (pendingAction == "BCA_TOPUP_2") ) {
                                fetchBalance();
                            } else if (pendingAction == "BCA_TOPUP_1") {
                                // requestData was filled by the matching start* call once every
                                // field was non-empty; a call that failed its check left it null
                                // and stopped at the check above.
                                processTopup1(requestData.getString("transactionId"), requestData.getString("ATD"), requestData.getString("datetime"), requestData.getString("accessCardNumber"), requestData.getString("accessCode"), requestData.getString("amount"));
                            } else if (pendingAction == "BCA_SESSION_2") {
                                processSession2(requestData.getString("dataSession1"));
                            } else if (pendingAction == "BCA_REVERSAL") {
                                processReversal(requestData.getString("transactionId"), requestData.getString("ATD"));
                            }

                        }
                    }else{
                        postStatus(3, "B0002", "Card not supported");
                        postStatus(2, "B0002", "Card not supported");
                    }
                    break;
                case 7:
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    // The balance result is a comma list whose first field is the card number and
                    // third the balance; for example 1234,x,50000 gives card 1234 and balance
                    // 50000. The third field must be an int-range decimal for Integer.parseInt.
                    if (pendingAction != null) {
                        libVersion = getVersionLibNativeMobile();
                        if (pendingAction == cardDataAction) {
                            String[] st = resultMessage.split(",");
                            cardNumber = st[0];
                            cardBalance = Integer.parseInt(st[2]);
                            handler.sendEmptyMessage(4);
                        } else if (pendingAction == topupSessionAction) {
                            String[] st = resultMessage.split(",");
                            cardNumber = st[0];
                            cardBalance = Integer.parseInt(st[2]);
                            // The first session runs right after the balance read, with the inputs
                            // kept by startSession1.
                            processSession1(requestData.getString("transactionId"), requestData.getString("ATD"), requestData.getString("datetime"));
                        } else if (pendingAction == "BCA_TOPUP_2") {
                            String[] st = resultMessage.split(",");
                            cardNumber = st[0];
                            cardBalance = Integer.parseInt(st[2]);
                            // Setting the after-top-up state before the native call makes the next
                            // balance read, queued through case 11, count as the reading after the
                            // top-up; case 11 then sets the final state from its code.
                            pendingAction = "BCA_TOPUP_UPDATED";
                            Log.e("setBcaTopup_2_Native", requestData.getString("dataTopup1"));
                            processTopup2(requestData.getString("dataTopup1"));
                        } else if (pendingAction == "BCA_TOPUP_UPDATED") {
                            pendingAction = null;
                            String[] st = resultMessage.split(",");
                            cardNumber = st[0];
                            // cardBalance still holds the reading from before the top-up, so the
                            // bundle carries both, e.g. 50000 before and 60000 after.
                            int cardBalanceUpdated = Integer.parseInt(st[2]);
                            cardBundle = new Bundle();
                            cardBundle.putString("card_number", cardNumber);
                            cardBundle.putString("card_uuid", cardUuid);
                            cardBundle.putInt("card_balance", cardBalance);
                            cardBundle.putInt("card_balance_updated", cardBalanceUpdated);
                            cardBundle.putString("balance_acknowledge_data", balanceAcknowledgeData);

                            if (listener != null) {
                                listener.onTopup2Success(resultCode, cardBundle);
                            }

                        }else if (pendingAction == "BCA_TOPUP_FAILED_UPDATED") {
                            // Same bundle as the success path, sent to onTopup2Failed; the after
                            // balance shows whether the card changed.
                            pendingAction = null;
                            String[] st = resultMessage.split(",");
                            cardNumber = st[0];
                            int cardBalanceUpdated = Integer.parseInt(st[2]);
                            cardBundle = new Bundle();
                            cardBundle.putString("card_number", cardNumber);
                            cardBundle.putString("card_uuid", cardUuid);
                            cardBundle.putInt("card_balance", cardBalance);
                            cardBundle.putInt("card_balance_updated", cardBalanceUpdated);
                            cardBundle.putString("balance_acknowledge_data", balanceAcknowledgeData);

                            if (listener != null) {
                                listener.onTopup2Failed(resultCode, cardBundle);
                            }

                        }

                    }
                    break;
                case 8:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    // The native session 1 text is kept as cardSession and returned with the card
                    // number and balance from the balance read before it.
                    cardSession = resultMessage;
                    cardBundle = new Bundle();
                    cardBundle.putString("card_number", cardNumber);
                    cardBundle.putString("card_uuid", cardUuid);
                    cardBundle.putInt("card_balance", cardBalance);
                    cardBundle.putString("card_session", cardSession);
                    if (listener != null) {
                        listener.onSession1Result(resultCode, cardBundle);
                    }
                    break;
                case 9:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onSession2Result(resultCode, resultMessage);
                    }
                    break;
                case 10:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onTopup1Result(resultCode, resultMessage);
                    }
                    break;
                case 11:
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    balanceAcknowledgeData = resultMessage;
                    // The code, not the text, picks the path: TF200 comes from a false first field
                    // in processTopup2. Either way the balance is read again and case 7 reports
                    // it.
                    if (resultCode.equalsIgnoreCase(topupFailedCode)){
                        pendingAction = "BCA_TOPUP_FAILED_UPDATED";
                    }else{
                        pendingAction = "BCA_TOPUP_UPDATED";
                    }

                    // This second balance read runs on the main thread inside the handler.
                    fetchBalance();
                    break;
                case 12:
                    pendingAction = null;
                    resultBundle = message.getData();
                    resultCode = resultBundle.getString("code");
                    resultMessage = resultBundle.getString("message");
                    if (listener != null) {
                        listener.onReversalResult(resultCode, resultMessage);
                    }
                    break;

            }


        }
    };


    /**
     * Runs the native reversal; a result other than false is posted as message 12 for
     * onReversalResult, false as an error plus a server failure report.
     */
    private void processReversal(String transactionId, String atd){
        postStatus(3, reversalPrefix + "01", "Trying to process reversal");
        String session1 = setReversalMobile(transactionId,atd);
        if (!session1.equalsIgnoreCase("false")) {
            postStatus(12, reversalPrefix, session1);
        } else {
            postStatus(2, reversalPrefix, "Failed or card is not eligible");
            Bundle response = new Bundle();
            response.putString("code", "555");
            response.putString("message", "Failed or card is not eligible");
            response.putString("Versi-Aplikasi", "3.24.01.0||Development");
            response.putString("Posisi ", "007-Eligible");
            sendResultToServer(response);
        }
    }

    /**
     * A result other than false becomes message 8, which returns it with the card data as the
     * session value.
     */
    private void processSession1(String transactionId, String atd, String datetime) {
        postStatus(3, session1Prefix + "01", "Trying to process session");
        String session1 = setSession1Mobile(transactionId, atd, datetime);
        if (!session1.equalsIgnoreCase("false")) {
            postStatus(8, session1Prefix, session1);
        } else {
            postStatus(2, session1Prefix, "Failed or card is not eligible");
            Bundle response = new Bundle();
            response.putString("code", "555");
            response.putString("message", "Failed or card is not eligible");
            response.putString("Versi-Aplikasi", "3.24.01.0||Development");
            response.putString("Posisi ", "007-Eligible");
            sendResultToServer(response);
        }
    }

    /**
     * A result other than false becomes message 9 for onSession2Result; no balance read comes
     * before this step.
     */
    private void processSession2(String dataSession1) {
        postStatus(3, session2Prefix + "01", "Trying to process session");
        String session = setSession2Mobile(dataSession1);
        if (!session.equalsIgnoreCase("false")) {
            postStatus(9, session2Prefix, session);
        } else {
            postStatus(2, session2Prefix, "Failed or card is not eligible");
            Bundle response = new Bundle();
            response.putString("code", "555");
            response.putString("message", "Failed or card is not eligible");
            response.putString("Versi-Aplikasi", "3.24.01.0||Development");
            response.putString("Posisi ", "007-Eligible");
            sendResultToServer(response);
        }
    }

    /**
     * amount must be a decimal that fits a long, as Long.parseLong throws otherwise; startTopup1
     * checks only that it is present. A result other than false becomes message 10.
     */
    private void processTopup1(String transactionId, String atd, String datetime, String accessCardNumber, String accessCode, String amount) {
        postStatus(3, topup1Prefix + "01", "Trying to process topup");
        String topup = setTopup1Mobile(transactionId, atd, datetime, accessCardNumber, accessCode, Long.parseLong(amount));
        if (!topup.equalsIgnoreCase("false")) {
            postStatus(10, topup1Prefix, topup);
        } else {
            postStatus(2, topup1Prefix, "Failed or card is not eligible");
            Bundle response = new Bundle();
            response.putString("code", "555");
            response.putString("message", "Failed or card is not eligible");
            response.putString("Versi-Aplikasi", "3.24.01.0||Development");
            response.putString("Posisi ", "007-Eligible");
            sendResultToServer(response);
        }
    }

    /**
     * The native result is split on commas: a first field other than false means success, and the
     * second field is passed on as acknowledgement data. Both outcomes go to message 11, told
     * apart by code T200 or TF200, and no server report is sent. The result needs at least two
     * fields.
     */
    private void processTopup2(String dataTopup1) {
        postStatus(3, topup2Prefix + "01", "Trying to process topup");
        String topup2 = setTopu2Mobile(dataTopup1);
        String[] st = topup2.split(",");
        if (!st[0].equalsIgnoreCase("false")) {
            postStatus(11, topup2Prefix, st[1]);
        } else {
            postStatus(11, topupFailedCode, st[1]);
        }
    }

    /**
     * Native entry points; the callers here treat a String result of false, in any case, as
     * failure.
     */
    private native String BCAIsMyCardMobile();
    private native void initialBCANativeMobile();
    private native String getVersionLibNativeMobile();
    private native String isInitilizedMobile();
    private native String setReversalMobile(String transactionId, String ATD);
    private native String setConfigNativeMobile(String config);
    private native String getConfigNativeMobile();
    private native String setSession1Mobile(String transactionId, String ATD, String datetime);
    private native String setSession2Mobile(String dataSession1);
    private native String setTopup1Mobile(String transactionId, String ATD, String datetime, String accessCardNumber, String accessCode, long amount);
    private native String setTopu2Mobile(String dataTopup1);
    private native String getBalanceMobile();


    /**
     * With fetchBalance false it waits for a tap, then reads the balance; with true it reads the
     * balance at once on the calling thread. Either way case 7 sees cardDataAction and reports
     * through onCardData.
     */
    public void startCardRead(boolean fetchBalance) {
        pendingAction = cardDataAction;
        requestData = null;

        if (!fetchBalance) {
            requestCardCheck();
        } else {
            this.fetchBalance();
            return;
        }
    }


    /**
     * Returns C0002, the code of the progress message that asks for a tap, so callers can match
     * it.
     */
    public String getTapPromptCode() {
        return codePrefix + "02";
    }

    /**
     * Turns off and releases reader mode only when it is active; the result is true in every case.
     */
    public Boolean stopNfcReader() {

        if (nfcManager != null) {
            if (nfcManager.isReaderModeActive()) {
                nfcManager.disableReaderMode();
                nfcManager.release();
            }
        }
        return true;
    }

    /**
     * Once a listener is set, later calls are ignored.
     */
    public void setListener(AnalyticsLogger listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    /**
     * Joins datetime, ATD and transactionId in that order with no separator; for example D, A and
     * T give DAT.
     */
    public String setConfig(String ATD, String transactionId, String datetime) {
        return setConfigNativeMobile(datetime+ATD+transactionId);
    }


    /**
     * A missing field is reported as V00 and leaves requestData null, which stops case 6 from
     * running the step after a later tap. With requestAvailable true the reversal runs at once on
     * the calling thread; otherwise a card check is queued and case 6 runs it after the tap.
     */
    public void startReversal(Bundle requestData, boolean requestAvailable) {
        pendingAction = "BCA_REVERSAL";
        this.requestData = null;
        if (requestData.getString("transactionId") == null || requestData.getString("transactionId").isEmpty()) {
            listener.onError("V00", "transactionId is required");
        } else if (requestData.getString("ATD") == null || requestData.getString("ATD").isEmpty()) {
            listener.onError("V00", "ATD is required");
        } else {
            this.requestData = new Bundle();
            this.requestData.putString("transactionId", requestData.getString("transactionId"));
            this.requestData.putString("ATD", requestData.getString("ATD"));
            if (!requestAvailable) {
                requestCardCheck();
            } else {
                processReversal(this.requestData.getString("transactionId"), this.requestData.getString("ATD"));
            }
        }
    }

    /**
     * Checks transactionId, ATD, then datetime and reports only the first missing one. After a tap
     * the flow reads the balance first and case 7 runs session 1; with requestAvailable true
     * session 1 runs at once, and the card number and balance sent with it are whatever earlier
     * reads left.
     */
    public void startSession1(Bundle requestData, Boolean requestAvailable) {
        pendingAction = topupSessionAction;
        this.requestData = null;

        if (requestData.getString("transactionId") == null || requestData.getString("transactionId").isEmpty()) {
            listener.onError("V00", "transactionId is required");
        } else {
            if (requestData.getString("ATD") == null || requestData.getString("ATD").isEmpty()) {
                listener.onError("V00", "ATD is required");
            } else {
                if (requestData.getString("datetime") == null || requestData.getString("datetime").isEmpty()) {
                    listener.onError("V00", "datetime is required");
                } else {
                    this.requestData = new Bundle();
                    this.requestData.putString("transactionId", requestData.getString("transactionId"));
                    this.requestData.putString("ATD", requestData.getString("ATD"));
                    this.requestData.putString("datetime", requestData.getString("datetime"));
                    if (!requestAvailable) {
                        requestCardCheck();
                    } else {
                        processSession1(this.requestData.getString("transactionId"), this.requestData.getString("ATD"), this.requestData.getString("datetime"));
                    }
                }
            }
        }
    }

    /**
     * Needs only dataSession1. After a tap, case 6 runs session 2 directly, with no balance read
     * first.
     */
    public void startSession2(Bundle requestData, boolean requestAvailable) {
        pendingAction = "BCA_SESSION_2";
        this.requestData = null;

        if (requestData.getString("dataSession1") == null || requestData.getString("dataSession1").isEmpty()) {
            listener.onError("V00", "dataSession1 is required");
        } else {
            this.requestData = new Bundle();
            this.requestData.putString("dataSession1", requestData.getString("dataSession1"));
            if (!requestAvailable) {
                requestCardCheck();
            } else {
                processSession2(this.requestData.getString("dataSession1"));
            }
        }
    }

    /**
     * Checks six fields in order and reports the first missing one; amount stays a string until
     * processTopup1 parses it. After a tap, case 6 runs the step without a balance read.
     */
    public void startTopup1(Bundle requestData, boolean requestAvailable) {
        pendingAction = "BCA_TOPUP_1";
        this.requestData = null;

        if (requestData.getString("transactionId") == null || requestData.getString("transactionId").isEmpty()) {
            listener.onError("V00", "transactionId is required");
        } else {
            if (requestData.getString("ATD") == null || requestData.getString("ATD").isEmpty()) {
                listener.onError("V00", "ATD is required");
            } else {
                if (requestData.getString("datetime") == null || requestData.getString("datetime").isEmpty()) {
                    listener.onError("V00", "datetime is required");
                } else {
                    if (requestData.getString("accessCardNumber") == null || requestData.getString("accessCardNumber").isEmpty()) {
                        listener.onError("V00", "accessCardNumber is required");
                    } else {
                        if (requestData.getString("accessCode") == null || requestData.getString("accessCode").isEmpty()) {
                            listener.onError("V00", "accessCode is required");
                        } else {
                            if (requestData.getString("amount") == null || requestData.getString("amount").isEmpty()) {
                                listener.onError("V00", "amount is required");
                            } else {
                                this.requestData = new Bundle();
                                this.requestData.putString("transactionId", requestData.getString("transactionId"));
                                this.requestData.putString("ATD", requestData.getString("ATD"));
                                this.requestData.putString("datetime", requestData.getString("datetime"));
                                this.requestData.putString("accessCardNumber", requestData.getString("accessCardNumber"));
                                this.requestData.putString("accessCode", requestData.getString("accessCode"));
                                this.requestData.putString("amount", requestData.getString("amount"));
                                if (!requestAvailable) {
                                    requestCardCheck();
                                } else {
                                    processTopup1(this.requestData.getString("transactionId"), this.requestData.getString("ATD"), this.requestData.getString("datetime"), this.requestData.getString("accessCardNumber"), this.requestData.getString("accessCode"), this.requestData.getString("amount"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After a tap the flow reads the balance, runs the native step, then reads it again (cases 7,
     * 11, 7). With requestAvailable true the first read is skipped, so card_balance in the result
     * is whatever cardBalance held from an earlier read.
     */
    public void startTopup2(Bundle requestData, boolean requestAvailable) {
        pendingAction = "BCA_TOPUP_2";
        this.requestData = null;

        if (requestData.getString("dataTopup1") == null || requestData.getString("dataTopup1").isEmpty()) {
            listener.onError("V00", "dataTopup1 is required");
        } else {
            this.requestData = new Bundle();
            this.requestData.putString("dataTopup1", requestData.getString("dataTopup1"));
            if (!requestAvailable) {
                requestCardCheck();
            } else {
                processTopup2(this.requestData.getString("dataTopup1"));
            }
        }
    }


}
