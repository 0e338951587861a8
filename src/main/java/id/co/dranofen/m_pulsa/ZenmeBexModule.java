/*
 * Bridges a liveness SDK to JS. initializeSDK hands the SDK the app context and the
 * R.raw.forensics resource id. initialize builds an AuthSession from host, login and password.
 * startLivenessCheck starts an activity for result, and analyzeMedia sends recorded media for a
 * server-based quality analysis. Results reach JS as JSON strings with type "01" and a status
 * flag. The video entries in the liveness result have the same shape toMediaSources reads, so JS
 * can hand them to analyzeMedia unchanged.
 */
package id.co.dranofen.m_pulsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.liveness.callbacks.AuthSession;
import app.crypto.AnalysisError;
import app.crypto2.IntKeyString;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest;
import com.zenmebex.liveness.sdk.analysis.result.AnalysisItem;
import com.zenmebex.liveness.sdk.analysis.result.AnalysisResult;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.ResultCallback;
import com.zenmebex.liveness.sdk.core.model.MediaReference;
import com.zenmebex.liveness.sdk.core.model.MediaSource;
import com.zenmebex.liveness.sdk.core.model.OzAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ZenmeBexModule extends ReactContextBaseJavaModule  {

    /**
     * Tags the liveness request so onActivityResult can pick out its own result from other
     * activities'.
     */
    private final int REQUEST_CODE_LIVENESS = 123;

    /**
     * Holds the promise of the latest startLivenessCheck until the activity result arrives; a
     * second call before then overwrites it, leaving the first promise unsettled.
     */
    private Promise livenessPromise;

    public ZenmeBexModule(ReactApplicationContext context) {
        super(context);
        // Field initializers run before the constructor body, so mActivityEventListener is already
        // set when it is registered here.
        context.addActivityEventListener(mActivityEventListener);
    }

    @NonNull
    @Override
    public String getName() {
        return "ZenmeBexModule";
    }

    /**
     * nextInt(9) returns 0 to 8 and is used as an index into OzAction.values(), so only the first
     * nine actions can be picked and the enum needs at least nine constants.
     */
    private int getRandomInt() {
        Random random = new Random();
        return random.nextInt(9);
    }

    @ReactMethod
    public void initializeSDK() {
        ReactApplicationContext context = getReactApplicationContext();
        // Has no promise, so JS gets no confirmation that this call finished.
        OzLivenessSDK.l(
                context, Collections.singletonList(new IntKeyString(
                        R.raw.forensics
                )), null);
    }

    @ReactMethod
    private void initialize(String host, String login, String password, Promise promise) {
        // Both outcomes carry type "01"; success resolves with status true and the SDK's result
        // string as detail.
        AuthSession authSession = AuthSession.create(host, login, password);
        OzLivenessSDK.o(authSession, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Process the successful session creation
                Log.e("on Success Init : ", result);

                Gson gson = new Gson();
                JsonObject send = new JsonObject();
                send.addProperty("type", "01");
                send.addProperty("status", true);
                send.addProperty("detail", result);
                String converted = gson.toJson(send);

                promise.resolve(converted);
            }

            @Override
            public void onError(@NonNull AnalysisError error) {
                Log.e("on Failed Init : ", String.valueOf(error));
                Gson gson = new Gson();
                JsonObject send = new JsonObject();
                send.addProperty("type", "01");
                send.addProperty("status", false);
                send.addProperty("detail", error.getMessage());
                String converted = gson.toJson(send);

                // The JSON string is reject's only argument, so JS must read it back from the
                // rejection to get status false and the error message.
                promise.reject(converted);
            }
        });
    }

    @ReactMethod
    public void startLivenessCheck(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        // With no activity nothing can be launched, so the promise is rejected at once and
        // livenessPromise keeps its old value.
        if (currentActivity == null) {
            promise.reject("ERROR", "Activity doesn't exist");
            return;
        }

        // Store the promise to resolve/reject later
        this.livenessPromise = promise;

        // Let user thru the liveness checking process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // One randomly picked OzAction goes in a single-element list, and the result comes
            // back to mActivityEventListener under request code 123.
            currentActivity.startActivityForResult(
                    OzLivenessSDK.c(
                            Collections.singletonList(OzAction.values()[getRandomInt()])
                    ), REQUEST_CODE_LIVENESS
            );
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // The listener receives results for every activity started in this React context;
            // other request codes are ignored.
            if (requestCode == REQUEST_CODE_LIVENESS) {
                String resultJson;
                // Success needs both RESULT_OK and a non-null Intent; anything else, a cancelled
                // check included, rejects with code ERROR.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<MediaSource> res = OzLivenessSDK.k(data);
                    // A null or empty list still resolves, with status false and detail "empty
                    // list", rather than rejecting.
                    if (res != null && !res.isEmpty()) {
                        Log.e("on Success Detect : ", res.toString());

                        Gson gson = new Gson();
                        JsonObject send = new JsonObject();
                        send.addProperty("type", "01");
                        send.addProperty("status", true);

                        JsonArray detailArray = new JsonArray();
                        for (MediaSource item : res) {
                            JsonObject sub = new JsonObject();

                            // Only FileSource items are serialized. Others still get an error entry, so
                            // detail keeps one entry per result.
                            if (item instanceof MediaSource.FileSource) {
                                MediaSource.FileSource fileSource = (MediaSource.FileSource) item;

                                // The tag is written as its enum ordinal, e.g. 0 for the first
                                // constant. toMediaSources turns it back with
                                // MediaReference.values()[tag], so both sides depend on the same
                                // enum order.
                                sub.addProperty("tag", fileSource.getTag().ordinal());
                                sub.addProperty("videoPath", fileSource.getFilePath());
                                sub.addProperty("bestShotPath", fileSource.getBestShotPath());
                                sub.addProperty("preferredMediaPath", fileSource.getPreferredMediaPath());
                                sub.addProperty("losslessFramePath", fileSource.getLosslessFramePath());
                                // hash and md5hash carry getFileHash and getFileChecksum, and
                                // toMediaSources reads the same two keys back.
                                sub.addProperty("hash", fileSource.getFileHash());
                                sub.addProperty("md5hash", fileSource.getFileChecksum());
                                // getTimestamp's value goes in as iat; toMediaSources reads it
                                // back as a long, or null when absent.
                                sub.addProperty("iat", fileSource.getTimestamp());

                                // Add additional tags
                                JsonArray additionalTagsArray = new JsonArray();
                                for (String tag : fileSource.getAdditionalTags()) {
                                    additionalTagsArray.add(tag);
                                }
                                sub.add("additionalTags", additionalTagsArray);

                                // Add metadata
                                JsonObject metaDataObj = new JsonObject();
                                // Each metadata entry becomes a string property, and
                                // toMediaSources accepts the object back as a Map.
                                Map<String, String> metaData = fileSource.getMetaData();
                                for (Map.Entry<String, String> entry : metaData.entrySet()) {
                                    metaDataObj.addProperty(entry.getKey(), entry.getValue());
                                }
                                sub.add("metaData", metaDataObj);
                            } else {
                                sub.addProperty("error", "Unsupported media type");
                            }

                            detailArray.add(sub);
                        }

                        send.add("detail", detailArray);
                        resultJson = gson.toJson(send);
                    } else {
                        Log.e("on Failed Detect : ", "Empty LIST");
                        Gson gson = new Gson();
                        JsonObject send = new JsonObject();
                        send.addProperty("type", "01");
                        send.addProperty("status", false);
                        send.addProperty("detail", "empty list");
                        resultJson = gson.toJson(send);
                    }
                    // Resolved with JSON text, not an object, so JS has to parse it.
                    livenessPromise.resolve(resultJson);
                } else {
                    // data may be null on this path; it is passed on as is to build the message.
                    String err = ("Error: " + OzLivenessSDK.e(data));

                    livenessPromise.reject("ERROR", err);
                }
            }
        }
    };

    @ReactMethod
    public void analyzeMedia(ReadableArray media, Promise promise) {
        // Each element must be a map shaped like one detail entry from startLivenessCheck. An
        // "Unsupported media type" entry has no tag, so it throws here before any request is sent,
        // and the promise is then never settled.
        List<MediaSource> mediaSources = toMediaSources(media);
        // A single quality item in server-based mode covers all the given media, with an empty
        // parameter map.
        new AnalysisRequest.AnalysisRequestBuilder().addAnalysis(
                new AnalysisItem(
                        AnalysisItem.Type.QUALITY,
                        AnalysisItem.Mode.SERVER_BASED,
                        mediaSources, Collections.emptyMap()
                )
        ).build().execute(new AnalysisRequest.AnalysisListener() {
            @Override
            public void onSuccess(@NonNull AnalysisResult analysisResult) {
                // Process the successful analysis result
                Log.d("On Success Analyze : ", "Analysis Success: " + analysisResult);
                StringBuilder sb = new StringBuilder();
                Gson gson = new Gson();

                JsonObject send = new JsonObject();
                // Success resolves with type "01" and status true; analysisResult itself is only
                // logged, not returned.
                send.addProperty("type", "01");
                send.addProperty("status", true);
                send.addProperty("detail", sb.toString());

                promise.resolve(gson.toJson(send));
            }

            @Override
            public void onResult(@NonNull AnalysisRequest.Outcome outcome) {
                // Intermediate outcomes are only logged; the promise settles in onSuccess or
                // onError.
                Log.d("Status Analyze : ", "Analysis Status: " + outcome);
            }

            @Override
            public void onError(@NonNull AnalysisError analysisError) {
                Log.e("On Failed Analyze", "Analysis Error: ", analysisError);
                // Rejects with code ERROR and the error's toString in the message.
                promise.reject("ERROR", "Analysis Error: " + analysisError.toString());
            }
        });
    }

    /**
     * JS cannot pass MediaSource objects: it passes the videos as startLivenessCheck described
     * them (tag, videoPath, bestShotPath, ...), made into FileSources here.
     */
    @SuppressWarnings("unchecked")
    private static List<MediaSource> toMediaSources(ReadableArray media) {
        List<MediaSource> sources = new ArrayList<>();
        // toArrayList turns each JS object into a Map and each JS array into a List, which the
        // casts below rely on.
        for (Object item : media.toArrayList()) {
            Map<String, Object> video = (Map<String, Object>) item;
            // Read through Number because JS numbers arrive as Double; a missing iat becomes null
            // rather than 0.
            Number iat = (Number) video.get("iat");
            // A tag of 2.0 gives intValue 2 and selects MediaReference.values()[2], while a tag
            // out of range throws ArrayIndexOutOfBoundsException. Missing additionalTags or
            // metaData default to empty collections, and missing paths or hashes stay null.
            sources.add(new MediaSource.FileSource(
                    MediaReference.values()[((Number) video.get("tag")).intValue()], (String) video.get("videoPath"),
                    (String) video.get("bestShotPath"), (String) video.get("preferredMediaPath"), (String) video.get("losslessFramePath"),
                    video.containsKey("additionalTags") ? (List<String>) video.get("additionalTags") : Collections.emptyList(),
                    (String) video.get("hash"), (String) video.get("md5hash"), iat == null ? null : iat.longValue(),
                    video.containsKey("metaData") ? (Map<String, String>) video.get("metaData") : Collections.emptyMap()));
        }
        return sources;
    }
}
