// Part of the stand-in servers (tapcash.server.TopupServer, stubs.liveness.LivenessServer): their
// JSON answers and the tokens they derive from what they are sent.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import app.util.HashUtil;

public final class JsonReply {
    private JsonReply() {
    }

    public static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The SHA-256 of the text in hex, through the app's own HashUtil. */
    public static String sha256(String text) {
        try {
            return new String(HashUtil.sha256Hex(text), StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
