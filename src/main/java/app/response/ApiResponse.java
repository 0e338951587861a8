/*
 * Gson fills code from the reply; getCode is null when the reply lacks it.
 */
package app.response;

/**
 * The log relay's answer; code "00" means the entry was taken.
 */
public class ApiResponse {
    private String code;

    public String getCode() {
        return code;
    }
}
