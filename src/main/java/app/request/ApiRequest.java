/*
 * Gson, the converter that ApiClient installs, writes the two private fields under the names key
 * and payload.
 */
package app.request;

/**
 * Body of a log relay request: the client key and the logged values as a JSON string.
 */
public class ApiRequest {
    private String key;
    private String payload;

    public void setKey(String key) {
        this.key = key;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
