// Stand-in for the top-up log relay server: a local HTTP server at the app's setting
// R.string.log_relay_url. It takes POST /log with {"key": ..., "payload": "<JSON object>"},
// keeps and prints each payload, and answers {"code":"00"}, or {"code":"01"} when the key is
// missing or the payload is not a JSON object.
package stubs.relay;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import id.co.dranofen.m_pulsa.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogRelay {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start(Context context) {
        if (server != null) return;
        URI url = URI.create(context.getString(R.string.log_relay_url));
        try {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        } catch (IOException e) {
            System.out.println("log relay not started: " + e);
            return;
        }
        server.createContext("/log", exchange -> {
            String code = "01";
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String payload = request.get("payload").getAsString();
                JsonParser.parseString(payload).getAsJsonObject();
                if (!request.get("key").getAsString().isEmpty()) {
                    code = "00";
                    received.add(payload);
                    System.out.println("relay " + payload);
                }
            } catch (RuntimeException e) {
                System.out.println("relay refused: " + e);
            }
            byte[] body = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
