/*
 * Maps an error code string to a StringPair of code and message. valueOf matches the enum constant
 * names exactly, so a lowercase spelling, any other string or null keeps the default pair built
 * first.
 */
package app.util;

import app.session.StringPair;

public class ErrorMapper {

    private enum ErrorCode {

        TAPCASH02, TAPCASH03, TAPCASH04, TAPCASH05
    }

    public static StringPair toError(String code) {
        // Default pair, returned for any input that does not name an enum constant.
        StringPair error = new StringPair("TAPCASH01", "Pembacaan tidak sempurna. Mohon ulangi");
        ErrorCode errorCode;
        try {
            errorCode = ErrorCode.valueOf(code);
        } catch (IllegalArgumentException | NullPointerException e) {
            // Unknown or missing code: keep the generic read error
            return error;
        }
        switch (errorCode) {
            case TAPCASH02:
                error = new StringPair("TAPCASH02", "Request time out");
                break;
            case TAPCASH03:
                error = new StringPair("TAPCASH03", "Unsupported card type");
                break;
            case TAPCASH04:
                error = new StringPair("TAPCASH04", "Error reading purse");
                break;
            case TAPCASH05:
                error = new StringPair("TAPCASH05", "Kartu tidak dikenal / Bukan kartu ACME");
                break;
        }
        return error;
    }
}
