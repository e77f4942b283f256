// Stand-in for the outside AI model services: a small local HTTP server answering the model lists
// (the model names given to it) and chat completions (computed from the request) in the request forms
// of OpenAI-style APIs (OpenAI, DeepSeek, Grok), Azure OpenAI, Copilot (with its session token),
// Gemini and Ollama; it also runs the account sign-in stand-in.
// Run: java services.standin.ModelServiceServer PORT MODEL [MODEL...]
package services.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ModelServiceServer {
    private final HttpServer server;
    private final List<String> models;
    private final SignInStandIn signIn = new SignInStandIn();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile String lastMessage;

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public ModelServiceServer(int port, List<String> models) throws IOException {
        this.models = List.copyOf(models);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: ModelServiceServer PORT MODEL [MODEL...]");
            System.exit(2);
        }
        ModelServiceServer s = new ModelServiceServer(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("Model service stand-in at " + s.getAddress() + " serving " + s.models);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The text of the last message of the last chat request (what the model was asked). */
    public String getLastMessage() {
        return lastMessage;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        JsonObject body = null;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                body = JsonParser.parseString(text).getAsJsonObject();
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("request body is not a JSON object"));
            return;
        }
        JsonObject reply = signIn.handle(method, path, query, body, getAddress());
        if (reply != null) {
            send(exchange, 200, reply);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String googleKey = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        String azureKey = exchange.getRequestHeaders().getFirst("api-key");
        try {
            if (path.startsWith("/api/")) {                                  // Ollama
                reply = ollama(method, path, body);
            } else if (googleKey != null) {                                  // Gemini
                reply = gemini(method, path, body);
            } else if (path.endsWith("/copilot_internal/v2/token")) {       // Copilot session
                if (auth == null || !auth.startsWith("token ") || !signIn.isIssued(auth.substring(6))) {
                    send(exchange, 401, error("sign in first"));
                    return;
                }
                String session = "session-" + UUID.randomUUID();
                sessions.add(session);
                reply = new JsonObject();
                reply.addProperty("token", session);
                reply.addProperty("expires_at", System.currentTimeMillis() / 1000 + 1800);
                JsonObject endpoints = new JsonObject();
                endpoints.addProperty("api", getAddress() + "/copilot");
                reply.add("endpoints", endpoints);
            } else {                                                         // OpenAI-style, Azure, Copilot API
                String key = azureKey != null ? azureKey : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                // Outside the Copilot paths any non-blank key passes and the Azure api-version
                // query parameter is not required. OpenAI-style services and Azure OpenAI reject
                // unknown keys with 401, and Azure rejects calls without api-version.
                if (key.isBlank() || (path.startsWith("/copilot/") && !sessions.contains(key))) {
                    send(exchange, 401, error("missing or wrong API key"));
                    return;
                }
                reply = openAi(method, path, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("bad request: " + e));
            return;
        }
        if (reply == null) {
            send(exchange, 404, error("no such call: " + method + " " + path));
        } else {
            send(exchange, reply.has("error") ? 404 : 200, reply);
        }
    }

    private JsonObject openAi(String method, String path, JsonObject body) {
        if (method.equals("GET") && path.endsWith("/models")) {
            JsonArray data = new JsonArray();
            for (String model : models) {
                JsonObject m = new JsonObject();
                m.addProperty("id", model);
                m.addProperty("object", "model");
                m.addProperty("owned_by", "stand-in");
                data.add(m);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("object", "list");
            reply.add("data", data);
            return reply;
        }
        if (method.equals("POST") && path.endsWith("/chat/completions")) {
            // The model is not checked against the served list, unlike OpenAI, which answers an
            // unknown model with an error. A stream flag in the body is ignored, so the reply is
            // always one JSON object rather than server-sent events.
            String model = path.contains("/deployments/")
                ? path.replaceFirst(".*/deployments/([^/]+)/.*", "$1")
                : body.has("model") ? body.get("model").getAsString() : "";
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", answer(model, body.getAsJsonArray("messages"), "content"));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject reply = new JsonObject();
            reply.addProperty("object", "chat.completion");
            reply.addProperty("model", model);
            reply.add("choices", choices);
            return reply;
        }
        return null;
    }

    private JsonObject gemini(String method, String path, JsonObject body) {
        if (method.equals("GET") && path.endsWith("/models")) {
            JsonArray list = new JsonArray();
            for (String model : models) {
                JsonObject m = new JsonObject();
                m.addProperty("name", "models/" + model);
                // Every model gets the same fixed input token limit, while Gemini reports each
                // model's own.
                m.addProperty("inputTokenLimit", 32768);
                JsonArray methods = new JsonArray();
                methods.add(model.contains("embed") ? "embedContent" : "generateContent");
                m.add("supportedGenerationMethods", methods);
                list.add(m);
            }
            JsonObject reply = new JsonObject();
            reply.add("models", list);
            return reply;
        }
        if (method.equals("POST") && path.endsWith(":generateContent")) {
            String model = path.replaceFirst(".*/models/([^/:]+):generateContent$", "$1");
            JsonArray messages = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("contents")) {
                JsonObject m = new JsonObject();
                // Only the text of the first part of each content is read; Gemini also takes later
                // parts and a systemInstruction into account.
                m.addProperty("text", e.getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString());
                messages.add(m);
            }
            JsonObject part = new JsonObject();
            part.addProperty("text", answer(model, messages, "text"));
            JsonArray parts = new JsonArray();
            parts.add(part);
            JsonObject content = new JsonObject();
            content.addProperty("role", "model");
            content.add("parts", parts);
            JsonObject candidate = new JsonObject();
            candidate.add("content", content);
            JsonArray candidates = new JsonArray();
            candidates.add(candidate);
            JsonObject reply = new JsonObject();
            reply.add("candidates", candidates);
            return reply;
        }
        return null;
    }

    private JsonObject ollama(String method, String path, JsonObject body) {
        JsonObject reply = new JsonObject();
        if (method.equals("GET") && path.equals("/api/tags")) {
            JsonArray list = new JsonArray();
            for (String model : models) {
                JsonObject m = new JsonObject();
                m.addProperty("name", model);
                m.addProperty("model", model);
                list.add(m);
            }
            reply.add("models", list);
            return reply;
        }
        if (method.equals("POST") && path.equals("/api/chat")) {
            String model = body.get("model").getAsString();
            if (!models.contains(model)) {
                return error("model '" + model + "' not found");
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // The reply is always one object with done set to true, whereas Ollama streams its
            // answer line by line unless the request sets stream to false.
            message.addProperty("content", answer(model, body.getAsJsonArray("messages"), "content"));
            reply.addProperty("model", model);
            reply.add("message", message);
            reply.addProperty("done", true);
            return reply;
        }
        return null;
    }

    /** The answer: which model read how many messages, and the last one's text echoed back. */
    private String answer(String model, JsonArray messages, String textField) {
        List<String> texts = new ArrayList<>();
        for (JsonElement e : messages) {
            texts.add(e.getAsJsonObject().get(textField).getAsString());
        }
        lastMessage = texts.isEmpty() ? null : texts.getLast();
        return model + " read " + texts.size() + " message(s); the last one says: " + (texts.isEmpty() ? "" : texts.getLast());
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
