// Stand-in for the TapCash card top-up server (an outside server), run on this machine for the
// start and the tests. POST api/oauth/token with HTTP Basic client credentials (with a client id)
// and grant_type=client_credentials issues an access token computed from them; POST
// tapcash/updatebalance?access_token=... with {cardNumber, balance, timestamp} answers, for a
// known token, with the top-up that waits for that card as a CREDIT command for the card
// (CLA 80, INS D2: amount, then an 8-byte reference), or with no command when none waits.
// topUp() is a top-up made elsewhere (e.g. a bank transfer) that waits for the card.
package tapcash.server;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.JsonReply.send;
import static stubs.server.JsonReply.sha256;

public class TopupServer {
    private static HttpServer server;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> waiting = new ConcurrentHashMap<>();
    private static final AtomicInteger issued = new AtomicInteger();

    /** Starts the server once for this JVM; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/oauth/token", TopupServer::token);
            server.createContext("/tapcash/updatebalance", TopupServer::updateBalance);
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public static void topUp(String cardNumber, int amount) {
        waiting.merge(cardNumber, amount, Integer::sum);
    }

    /** Start pseudo-call: [cardNumber, amount]. */
    public static String topUp(Activity activity, JsonArray args) {
        topUp(args.get(0).getAsString(), args.get(1).getAsInt());
        return "top-up of " + args.get(1) + " waits for card " + args.get(0).getAsString();
    }

    private static void token(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String client = auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : ":";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        if (client.startsWith(":") || !body.equals("grant_type=client_credentials")) {
            answer.addProperty("error", "invalid_client");
            send(exchange, 401, answer);
            return;
        }
        String token = sha256(auth + ":" + issued.incrementAndGet());
        tokens.add(token);
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", 3600);
        send(exchange, 200, answer);
    }

    private static void updateBalance(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (query == null || !query.startsWith("access_token=") || !tokens.contains(query.substring(13))) {
            answer.addProperty("errorCode", "TAPCASH02");
            answer.addProperty("errorDescription", "Invalid access token");
            send(exchange, 401, answer);
            return;
        }
        Integer amount = waiting.remove(request.get("cardNumber").getAsString());
        answer.addProperty("responseCode", "00");
        if (amount == null) {
            answer.addProperty("message", "No top-up waiting");
        } else {
            String reference = request.get("timestamp").getAsString().substring(6, 14);
            answer.addProperty("message", "Top-up " + amount + ", balance " + (request.get("balance").getAsInt() + amount));
            answer.addProperty("command", String.format("80D200000C%08X", amount)
                    + HexFormat.of().formatHex(reference.getBytes(StandardCharsets.US_ASCII)));
        }
        send(exchange, 200, answer);
    }
}
