/*
 * Stand-in for the Torravia analysis API, which can't be reached from here. It serves only what
 * TorraviaApiClient calls: POST /api/v1/analyze/apikey, on loopback.
 * Usage: java -cp "$(cat target/classpath.txt)" stubs/AnalysisApiStub.java <port> <apiKey>
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Serves one loopback route that answers 401 with a message unless Authorization equals "Bearer "
 * plus the second argument. Otherwise it replies 200 with a queued status, a random job id and the
 * count of files posted.
 */
public class AnalysisApiStub {

    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String expected = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/analyze/apikey", exchange -> {
            JsonObject answer = new JsonObject();
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer.addProperty("message", "Invalid or missing API key");
                send(exchange, 401, answer);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = GSON.fromJson(body, JsonObject.class);
            JsonArray files = request.has("files") ? request.getAsJsonArray("files") : new JsonArray();
            String projectName = request.has("projectName") ? request.get("projectName").getAsString() : null;
            answer.addProperty("success", true);
            answer.addProperty("status", "queued");
            answer.addProperty("jobId", UUID.randomUUID().toString());
            answer.addProperty("message", "Analysis queued for " + files.size() + " files");
            answer.addProperty("fileCount", files.size());
            if (request.has("directory")) answer.add("directory", request.get("directory"));
            System.out.println("analyze: project " + projectName + ", " + files.size() + " files");
            send(exchange, 200, answer);
        });
        server.start();
        System.out.println("Analysis API stand-in on http://localhost:" + port);
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
