/*
 * Drives a prepaid card top-up through a TopupBCAModule and reports each step to one
 * PaymentListener, through a single shared instance. initialize builds the module and registers
 * callbacks that turn module events into numbered messages. configure checks and stores the
 * credentials and sets up the module. Each request method hands one step to the module, which
 * answers through those callbacks; a main-looper handler then unpacks the answer, logs most steps
 * through postLog and calls the matching listener method. The transaction id, amount and step-2
 * session request are kept in fields, so later steps depend on what earlier calls stored.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.callback.PaymentListener;
import app.model.Credential;
import app.model.TerminalSettings;
import app.model.Transaction;

import com.google.gson.Gson;
import com.zenmevo.sdk.prepaid.mobile.module.bca.TopupBCAModule;

import app.request.ApiRequest;
import app.response.ApiResponse;
import app.network.ApiClient;
import app.network.ApiService;
import app.util.TextUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopupManager {

    /**
     * Created when the class loads; with the private constructor below, getInstance always returns
     * this object.
     */
    public static TopupManager instance = new TopupManager();
    private TopupBCAModule bcaModule = null;

    private Context context = null;
    private Activity activity = null;

    private PaymentListener listener = null;

    /**
     * Kept between calls: transactionId comes from requestTopup or requestSession and is handed
     * out by case 3. topupData and sessionData hold the last step-2 requests, and case 4 reports
     * sessionData.
     */
    private String transactionId = "";
    private String topupData = "";
    private String sessionData;
    private String signature;
    private String secretKey;

    /**
     * Set by configure only after every argument check passes; the request methods read ATD and
     * access card values from it, so they need configure to have run first.
     */
    private Credential credentials = null;

    private Transaction card;

    /**
     * Set only when requestTopup actually sends; case 5 writes it in hex, so it is 0 before the
     * first top-up.
     */
    private int amount = 0;

    /**
     * Overwritten by cases 1, 4, 5 and 7 on each message; they hold only the latest answer.
     */
    private String responseCode;
    private String responseMessage;

    /**
     * responseBundle is the data of the message being handled; resultBundle is rebuilt by the
     * module callbacks that make their own bundle before posting.
     */
    private Bundle responseBundle;
    private Bundle resultBundle;

    /**
     * Rebuilt by cases 6 and 8 before being passed to the listener.
     */
    private TerminalSettings cardResponse;

    private TopupManager() {};

    public static TopupManager getInstance() {
        return instance;
    }

    /**
     * The first call copies the activity's application context, the activity and the callback into
     * whichever of those fields are still null, creates the module and registers its callbacks. A
     * later call, while a module exists, clears those four fields and calls itself once, so the
     * new activity and callback take over with a fresh module.
     */
    public void initialize(Activity activity, PaymentListener callback) {
        if (this.bcaModule == null) {
            if (this.context == null) {
                this.context = activity.getApplicationContext();
            }
            if (this.activity == null) {
                this.activity = activity;
            }
            if (this.listener == null) {
                this.listener = callback;
            }

            bcaModule = new TopupBCAModule(this.activity);
            // Module events map to handler cases by the what value: 1 error, 2 card data, 3
            // session 1, 4 session 2, 5 top-up 1, 6 top-up 2 success, 7 reversal, 8 top-up 2
            // failure. Timeout and disconnect skip the handler and call the callback directly.
            bcaModule.setListener(new com.zenmevo.sdk.prepaid.mobile.module.bca.AnalyticsLogger() {
                @Override
                public void onProgress(String code, String message) {
                    // Only a code equal to bcaModule.getTapPromptCode() reaches onTimeout; other
                    // codes are dropped.
                    if (code.equalsIgnoreCase(bcaModule.getTapPromptCode())) {
                       callback.onTimeout();
                    }
                }

                @Override
                public void onReversalResult(String code, String message) {
                    // The code is fixed to 00 whatever the module reported; the message carries
                    // the data that case 7 trims. Each callback assigns a fresh Bundle, so one
                    // already queued keeps its contents.
                    resultBundle = new Bundle();
                    resultBundle.putString("code", "00");
                    resultBundle.putString("msg", message);
                    sendMessage(7, resultBundle);
                }

                @Override
                public void onSession2Result(String code, String message) {
                    resultBundle = new Bundle();
                    resultBundle.putString("code", "00");
                    resultBundle.putString("msg", message);
                    sendMessage(4, resultBundle);
                }

                @Override
                public void onResult(String s, String s1) {

                }

                @Override
                public void onTopup2Success(String JsonData, Bundle bundle) {
                    // Posted unchanged; cases 6 and 8 read card_balance, card_balance_updated,
                    // card_number, card_uuid and balance_acknowledge_data from such bundles.
                    sendMessage(6, bundle);
                }

                @Override
                public void onSession1Result(String message, Bundle bundle) {
                    // Case 3 reads card_session from this bundle, besides the card fields.
                    sendMessage(3, bundle);
                }

                @Override
                public void onCardData(String screenName, Bundle bundle) {
                    // Only the balance and number go to the log; the full bundle, including
                    // card_uuid, goes on to case 2.
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("card_balance",bundle.getInt("card_balance"));
                    bundle1.putString("card_number",bundle.getString("card_number"));
                    bundle1.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle1.putString("Posisi ", "001-GetCard-Data");
                    postLog(bundle1);
                    sendMessage(2, bundle);
                }

                @Override
                public void onTopup2Failed(String message, Bundle bundle) {
                    sendMessage(8, bundle);
                }

                @Override
                public void onTopup1Result(String JsonData, String screenName) {
                    // The second argument becomes msg, which case 5 trims and extends; the JSON
                    // argument is not posted.
                    resultBundle = new Bundle();
                    resultBundle.putString("code", "00");
                    resultBundle.putString("msg", screenName);
                    sendMessage(5, resultBundle);
                }

                @Override
                public void onCardDisconnected() {
                    // Goes straight to the callback on whatever thread the module calls this from,
                    // bypassing the handler.
                    callback.onCancelled();
                }

                // Code and message are reported together under the fixed code ST002 through case 1.
                @Override
                public void onError(String code, String message) {
                    resultBundle = new Bundle();
                    resultBundle.putString("code", "ST002");
                    resultBundle.putString("msg", code + " : " + message);
                    sendMessage(1, resultBundle);
                }
            });
        } else {
            bcaModule = null;
            this.context = null;
            this.activity = null;
            this.listener = null;
            initialize(activity, callback);
        }
    }

    /**
     * Reports the first missing value as ST001 through case 1. Otherwise it stores the three
     * values and runs checkSession, then authenticate; each posts its own error and stops the
     * flow. It then passes getMid() padded by TextUtil.padTo to 15 and getTid() to
     * bcaModule.setConfig.
     */
    public void configure(Credential credentials, String secretKey, String signature) {
        Bundle errorBundle = new Bundle();
        errorBundle.putString("code", "ST001");

        // The first branch repeats this default; the last branch replaces it only when setConfig
        // fails, since success returns early.
        String errorMessage = ("credential data is required");
        if (credentials == null) {
            errorMessage = ("credential data is required");
        } else if (secretKey == null || secretKey.isEmpty()) {
            errorMessage = ("secret key is required");
        } else if (signature == null || signature.isEmpty()) {
            errorMessage = ("signature is required");
        } else {
            this.credentials = credentials;
            this.secretKey = secretKey;
            this.signature = signature;
            if (!checkSession()) return;
            else if (!authenticate()) return;

            // Needs bcaModule from initialize. Any result other than the exact string "false",
            // null included, counts as success and returns through onCredentialValidated with
            // nothing posted.
            String isConfigSet = this.bcaModule.setConfig(TextUtil.padTo(CredentialValidator.normalize(this.credentials.getMid()), 15), ",", CredentialValidator.normalize(this.credentials.getTid()));
            Log.e("isConfigSet",TextUtil.padTo(CredentialValidator.normalize(this.credentials.getMid()), 15));
            Log.e("isConfigSet",CredentialValidator.normalize(this.credentials.getTid()));
            if (!"false".equals(isConfigSet)){
                listener.onCredentialValidated(this.credentials);
                return;
            } else {
                errorMessage = ("configuration failed, please check credentials data");
            }
        }

        // Reached for a missing argument or a failed setConfig; case 1 passes it to onCardRead.
        errorBundle.putString("msg", errorMessage);
        sendMessage(1, errorBundle);
    }

    /**
     * Passes only when validateSignature returns code 00, compared ignoring case; otherwise its
     * msg is posted as an ST001 error and configure stops.
     */
    private boolean authenticate() {
        Bundle authData = CredentialValidator.validateSignature(credentials, secretKey, signature);
        String responseCode = authData.getString("code");
        String responseMessage = authData.getString("msg");
        if (!responseCode.equalsIgnoreCase("00")) {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("code", "ST001");
            errorBundle.putString("msg", responseMessage);
            sendMessage(1, errorBundle);
            return false;
        }
        return true;
    }

    /**
     * Same pattern as authenticate, using validateCredential; configure calls it first, so a bad
     * credential is reported before the signature is checked.
     */
    private boolean checkSession() {
        Bundle authData = CredentialValidator.validateCredential(credentials);
        String responseCode = authData.getString("code");
        String responseMessage = authData.getString("msg");
        if (!responseCode.equalsIgnoreCase("00")) {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("code", "ST001");
            errorBundle.putString("msg", responseMessage);
            sendMessage(1, errorBundle);
            return false;
        }
        return true;
    }

    /**
     * The what value picks the handler case; sendToTarget queues the message on the main looper,
     * so delivery is asynchronous even when called from the main thread.
     */
    private void sendMessage(int code, Bundle payload) {
        Message msg = handler.obtainMessage(code);
        msg.setData(payload);
        msg.sendToTarget();
    }

    /** @noinspection UnnecessaryReturnStatement*/
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Errors from configure, checkSession, authenticate and the module's onError
                    // all arrive here and reach onCardRead.
                    responseBundle = msg.getData();
                    responseCode = responseBundle.getString("code");
                    responseMessage = responseBundle.getString("msg");
                    listener.onCardRead(responseCode, responseMessage);
                    return;
                case 2:
                    responseBundle = msg.getData();
                    card = new Transaction();
                    card.setTimeout(responseBundle.getInt("card_balance"));
                    card.setInvoice(responseBundle.getString("card_number"));
                    card.setStan(responseBundle.getString("card_uuid"));

                    listener.onTransactionSaved(card);
                    return;
                case 3:
                    responseBundle = msg.getData();
                    card = new Transaction();
                    card.setTimeout(responseBundle.getInt("card_balance"));
                    card.setInvoice(responseBundle.getString("card_number"));
                    card.setStan(responseBundle.getString("card_uuid"));

                    String dataSession1 = responseBundle.getString("card_session");
                    // card_session must hold at least four characters or substring throws. For
                    // "ABCD1234" the rest, "1234", is logged and passed to onTransactionReady
                    // together with the transactionId stored by requestSession.
                    String sessionRequest = dataSession1.substring(4,dataSession1.length());
                    Bundle bundle = new Bundle();
                    bundle.putInt("card_balance",responseBundle.getInt("card_balance"));
                    bundle.putString("card_number",responseBundle.getString("card_number"));
                    bundle.putString("card_session", String.valueOf(sessionRequest));
                    bundle.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle.putString("Posisi ", "002-Topup-Session 1");
                    postLog(bundle);
                    listener.onTransactionReady(card, sessionRequest, transactionId);
                    return;
                case 4:
                    responseBundle = msg.getData();
                    responseCode = responseBundle.getString("code");
                    responseMessage = responseBundle.getString("msg");
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("code",responseBundle.getString("code"));
                    bundle3.putString("message", String.valueOf(responseBundle.getString("msg")));
                    bundle3.putString("Session-Payload",String.valueOf(sessionData));
                    bundle3.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle3.putString("Posisi ", "003-Topup-Session 2");
                    postLog(bundle3);
                    // The listener gets sessionData, the request stored by requestDataSession, not
                    // the module's message, which only goes to the log.
                    listener.onWarning(sessionData);
                    return;
                case 5:
                    responseBundle = msg.getData();
                    // request-topup
                    responseCode = responseBundle.getString("code");
                    responseMessage = responseBundle.getString("msg");
                    // msg loses its first four characters. Then "00", the trimmed length in
                    // decimal, a random letter, "8724", the trimmed text, the amount in upper-case
                    // hex and a four-digit random number are joined. For msg "XXXX123456" and
                    // amount 50000 this gives "006" + letter + "8724" + "123456" + "C350" + e.g.
                    // "4821". A trimmed length of 12 gives "0012", so the prefix width varies.
                    String getTopupWithAmount = responseMessage.substring(4,responseMessage.length());
                    char generateChar = randomLetter();
                    String hexAmount = Integer.toHexString(amount);
                    String rand = String.valueOf(randomPin());
                    String strResult = "00"+getTopupWithAmount.length()+ String.valueOf(generateChar)+"8724"+getTopupWithAmount+hexAmount.toUpperCase()+rand;
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("code",responseBundle.getString("code"));
                    bundle4.putString("message", responseBundle.getString("msg"));
                    bundle4.putString("response-topup-with-amount", strResult);
                    bundle4.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle4.putString("Posisi ", "004-Request-Topup-with-amount");
                    postLog(bundle4);
                    listener.onStatus(strResult);
                    return;
                case 6:
                    responseBundle = msg.getData();

                    String genVeriSign = responseBundle.getString("balance_acknowledge_data");
                    // Trims four characters as in case 5. With card_balance 1000 (hex 3e8) and
                    // card_balance_updated 51000 (hex c738), acknowledge starts "3" + "3E8" +
                    // "00", then the trimmed length, a random letter, "8724", the trimmed data,
                    // "C738" and four random digits.
                    String genAccessCode = genVeriSign.substring(4,genVeriSign.length());
                    char generatedCharacter = randomLetter();
                    String genBalance = Integer.toHexString(responseBundle.getInt("card_balance_updated"));
                    String getBalancePadding = Integer.toHexString(responseBundle.getInt("card_balance"));
                    String criteria = String.valueOf(randomPin());
                    // length-prefixed old balance, acknowledge data, updated balance and a random suffix
                    String acknowledge = getBalancePadding.length()+getBalancePadding.toUpperCase()+"00"+genAccessCode.length()+ String.valueOf(generatedCharacter)+"8724"+genAccessCode
                    +genBalance.toUpperCase()+criteria;
                    // The listener gets a TerminalSettings whose port holds the old balance,
                    // retries the updated balance, merchantId the card number, terminalId
                    // card_uuid and host the built string.
                    cardResponse = new TerminalSettings();
                    cardResponse.setPort(responseBundle.getInt("card_balance"));
                    cardResponse.setRetries(responseBundle.getInt("card_balance_updated"));
                    cardResponse.setMerchantId(responseBundle.getString("card_number"));
                    cardResponse.setTerminalId(responseBundle.getString("card_uuid"));
                    cardResponse.setHost(acknowledge);

                    Bundle bundle5 = new Bundle();
                    bundle5.putInt("card_balance",responseBundle.getInt("card_balance"));
                    bundle5.putInt("card_balance_updated",responseBundle.getInt("card_balance_updated"));
                    bundle5.putString("card_number",responseBundle.getString("card_number"));
                    bundle5.putString("card_uuid",responseBundle.getString("card_uuid"));
                    bundle5.putString("balance_acknowledge_data",responseBundle.getString("balance_acknowledge_data"));
                    bundle5.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle5.putString("Posisi ", "005-Response-Genereate-Topup");
                    postLog(bundle5);

                    // Cases 6 and 8 skip the listener call when none is set; the other cases call
                    // it without a check.
                    if (listener != null)
                        listener.onTerminalConfigured(cardResponse);

                    return;
                case 7:
                    responseBundle = msg.getData();
                    // request-cancel
                    responseCode = responseBundle.getString("code");
                    responseMessage = responseBundle.getString("msg");
                    // The reversal data minus its first four characters goes to onError; the full
                    // message is logged.
                    String getRefersal = responseMessage.substring(4,responseMessage.length());
                    Bundle bundle6 = new Bundle();
                    bundle6.putString("code", responseBundle.getString("code"));
                    bundle6.putString("message", responseBundle.getString("msg"));
                    bundle6.putString("response-Refersal",getRefersal);
                    bundle6.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle6.putString("Posisi ", "007-Refersal");
                    postLog(bundle6);
                    listener.onError(getRefersal);
                    return;
                case 8:
                    responseBundle = msg.getData();

                    // Same mapping as case 6, except that host receives balance_acknowledge_data
                    // unchanged and the result goes to onSettingsSent.
                    cardResponse = new TerminalSettings();
                    cardResponse.setPort(responseBundle.getInt("card_balance"));
                    cardResponse.setRetries(responseBundle.getInt("card_balance_updated"));
                    cardResponse.setMerchantId(responseBundle.getString("card_number"));
                    cardResponse.setTerminalId(responseBundle.getString("card_uuid"));
                    cardResponse.setHost(responseBundle.getString("balance_acknowledge_data"));

                    Bundle bundle7 = new Bundle();
                    bundle7.putInt("card_balance",responseBundle.getInt("card_balance"));
                    bundle7.putInt("card_balance_updated",responseBundle.getInt("card_balance_updated"));
                    bundle7.putString("card_number",responseBundle.getString("card_number"));
                    bundle7.putString("card_uuid",responseBundle.getString("card_uuid"));
                    bundle7.putString("balance_acknowledge_data",responseBundle.getString("balance_acknowledge_data"));
                    bundle7.putString("Versi-Aplikasi", "3.24.01.0||Development");
                    bundle7.putString("Posisi ", "006-Response-Genereate-Topup-Failed");
                    postLog(bundle7);

                    if (listener != null)
                        listener.onSettingsSent(cardResponse);
                    return;
                default:
                   return;
            }
        }
    };
    /**
     * JSONObject.wrap turns each value into a JSON-ready form, such as arrays and collections into
     * JSON arrays. A key whose put throws JSONException is printed and left out, and an empty
     * bundle gives "{}".
     */
    private String toJson(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        Object obj;
        for (String key : bundle.keySet()) {
            try {
                obj = bundle.get(key);
                jsonObject.put(key, JSONObject.wrap(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * The handler cases and onCardData call this with their bundles. The key is an encoded fixed
     * string and the payload is the bundle's JSON. Retrofit's enqueue runs the call in the
     * background, so the handler does not wait, and the reply is only written to Logcat. Uses the
     * context stored by initialize.
     */
    private void postLog(Bundle bundle) {
        String endpoint = "12345";
        endpoint = TextUtil.encode(endpoint);
        String param = toJson(bundle);

        Log.d("json-kunai", param);
        new ApiClient(this.context);
        ApiRequest myApiRequest = new ApiRequest();
        myApiRequest.setKey(endpoint);
        myApiRequest.setPayload(param);

        ApiService api = ApiClient.getRetrofit().create(ApiService.class);
        Call<ApiResponse> call = api.sendRequest(myApiRequest);
        Gson gson = new Gson();

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.d("On-Sukses-KUNAI", gson.toJson(response.body()));
                if (response.isSuccessful()) {
                    response.body().getCode().equals("00");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * The flag is inverted: waitForCard true passes false. initialize must run first.
     */
    public void startCardRead(boolean waitForCard) {
        this.bcaModule.startCardRead(!waitForCard);
    }

    /**
     * Stores the request in sessionData, which case 4 later logs and passes to onWarning. The
     * waitForCard flag is inverted as in startCardRead.
     */
    public void requestDataSession(String request, boolean waitForCard) {
        this.sessionData = request;

        Bundle requestBundle = new Bundle();
        requestBundle.putString("dataSession1", request);
        this.bcaModule.startSession2(requestBundle, !waitForCard);
    }

    /**
     * Stores the request in topupData and passes it to startTopup2 under dataTopup1, inverting
     * waitForCard as the other request methods do.
     */
    public void requestTopupData(String request, boolean waitForCard) {
        this.topupData = request;

        Bundle requestBundle = new Bundle();
        requestBundle.putString("dataTopup1", request);
        this.bcaModule.startTopup2(requestBundle, !waitForCard);
    }

    /**
     * transactionId is stored before the date check, so it changes even when nothing is sent. An
     * empty dateTime only shows a toast. Otherwise the ATD and access card values from configure,
     * dateTime, id and amount go to startTopup1, and amount is kept for case 5.
     */
    public void requestTopup(String transactionId, int amount, boolean waitForCard, String dateTime) {
        this.transactionId = transactionId;
        if (!dateTime.equals("")) {
            Bundle requestBundle = new Bundle();
            requestBundle.putString("transactionId", transactionId);
            requestBundle.putString("ATD", CredentialValidator.normalize(this.credentials.getAtd()));
            requestBundle.putString("datetime", dateTime);
            requestBundle.putString("accessCardNumber", CredentialValidator.normalize(this.credentials.getAccessCard()));
            requestBundle.putString("accessCode", CredentialValidator.normalize(this.credentials.getAccessCardCode()));
            requestBundle.putString("amount",String.valueOf(amount));
            this.amount = amount;

            Log.e("ATD", CredentialValidator.normalize(this.credentials.getAtd()));
            Log.e("datetime", dateTime);
            Log.e("accessCardNumber", CredentialValidator.normalize(this.credentials.getAccessCard()));
            Log.e("amount", String.valueOf(amount));

            this.bcaModule.startTopup1(requestBundle, !waitForCard);
        } else {
            Toast.makeText(this.context, "Time Zone Not Found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same date guard as requestTopup; sends only ATD, dateTime and transactionId to
     * startSession1, and case 3 later hands the stored transactionId to the listener.
     */
    public void requestSession(String transactionId, boolean waitForCard, String dateTime) {
        this.transactionId = transactionId;
        if (!dateTime.equals("")) {
            Bundle requestBundle = new Bundle();
            requestBundle.putString("ATD", CredentialValidator.normalize(this.credentials.getAtd()));
            requestBundle.putString("datetime", dateTime);
            requestBundle.putString("transactionId", transactionId);
            this.bcaModule.startSession1(requestBundle, !waitForCard);
        } else {
            Toast.makeText(this.context, "Time Zone Not Found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike requestTopup and requestSession, this sends without any date-time.
     */
    public void requestReversal(String transactionId, boolean waitForCard) {
        Bundle reversalBundle = new Bundle();
        reversalBundle.putString("transactionId", transactionId);
        reversalBundle.putString("ATD", CredentialValidator.normalize(this.credentials.getAtd()));
        this.bcaModule.startReversal(reversalBundle, !waitForCard);
    }

    /**
     * Does nothing until initialize has created the module.
     */
    public void stopReader() {
        if (this.bcaModule != null)
            this.bcaModule.stopNfcReader().booleanValue();
    }

    /**
     * nextInt(9000) gives 0 to 8999; adding 1000 yields a uniform 1000 to 9999, always four
     * digits. A new Random is made on each call.
     */
    public static int randomPin() {
        int min = 1000;
        int max = 9999;

        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * nextInt(26) added to 'A' gives one of the 26 letters A to Z.
     */
    public static char randomLetter() {
        return (char) (new Random().nextInt(26) + 'A');
    }
}
