// Stand-in for the liveness API server (an outside server), run on this machine for the start and
// the tests. POST api/authorize/auth with {"username", "password"} signs in a user of its store:
// it answers with a session (session_id, user_id, access_token, expire_token, expire_date, user)
// whose tokens it issues per sign-in, or, for an unknown user or a wrong password, with 401 and
// {"error_code", "error_message", "error_details"}. addUser() puts a user in the store.
package stubs.liveness;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.JsonReply.send;
import static stubs.server.JsonReply.sha256;

public class LivenessServer {
    private static HttpServer server;
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final AtomicInteger sessions = new AtomicInteger();

    /** Starts the server once for this JVM; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/authorize/auth", LivenessServer::authorize);
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public static void addUser(String login, String password) {
        users.put(login, password);
    }

    /** Start pseudo-call: [login, password]. */
    public static String addUser(Activity activity, JsonArray args) {
        addUser(args.get(0).getAsString(), args.get(1).getAsString());
        return "user " + args.get(0).getAsString() + " added";
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String login = request.has("username") ? request.get("username").getAsString() : "";
        String password = request.has("password") ? request.get("password").getAsString() : "";
        if (!password.equals(users.get(login))) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", 401);
            error.addProperty("error_message", "Wrong login or password");
            error.addProperty("error_details", "no user " + login + " with this password");
            send(exchange, 401, error);
            return;
        }
        int session = sessions.incrementAndGet();
        long now = System.currentTimeMillis() / 1000;
        JsonObject user = new JsonObject();
        user.addProperty("user_id", sha256("user:" + login).substring(0, 12));
        user.addProperty("user_type", "OPERATOR");
        user.addProperty("email", login);
        user.addProperty("is_admin", false);
        user.addProperty("is_service", false);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", session);
        answer.addProperty("user_id", user.get("user_id").getAsString());
        answer.addProperty("access_token", sha256("access:" + login + ":" + session));
        answer.addProperty("expire_token", sha256("refresh:" + login + ":" + session));
        answer.addProperty("expire_date", now + 3600);
        answer.add("user", user);
        send(exchange, 200, answer);
    }
}
