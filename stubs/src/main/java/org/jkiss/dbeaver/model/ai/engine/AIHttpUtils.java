// Stand-in for the host application: the JSON-over-HTTP calls the AI engines share.
package org.jkiss.dbeaver.model.ai.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

public final class AIHttpUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private AIHttpUtils() {
    }

    /** Sends a GET (body null) or a JSON POST and returns the JSON object of a 2xx reply. */
    @NotNull
    public static JsonObject request(
        @NotNull String url,
        @NotNull Map<String, String> headers,
        @Nullable JsonObject body,
        int timeoutSeconds
    ) throws DBException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds > 0 ? timeoutSeconds : 60))
                .header("Accept", "application/json");
        } catch (IllegalArgumentException e) {
            throw new DBException("Bad URL: " + url, e);
        }
        headers.forEach(builder::header);
        if (body == null) {
            builder.GET();
        } else {
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new DBException("Cannot reach " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Request interrupted", e);
        }
        JsonElement json;
        try {
            json = JsonParser.parseString(response.body());
        } catch (RuntimeException e) {
            json = null;
        }
        if (response.statusCode() / 100 != 2) {
            throw new DBException("Error " + response.statusCode() + " from " + url + ": " + errorText(json, response.body()));
        }
        if (json == null || !json.isJsonObject()) {
            throw new DBException("Reply of " + url + " is not a JSON object");
        }
        return json.getAsJsonObject();
    }

    private static String errorText(@Nullable JsonElement json, String body) {
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("error")) {
            JsonElement error = json.getAsJsonObject().get("error");
            if (error.isJsonObject() && error.getAsJsonObject().has("message")) {
                return error.getAsJsonObject().get("message").getAsString();
            }
            return error.isJsonPrimitive() ? error.getAsString() : error.toString();
        }
        return body;
    }

    /** Joins a base URL and a path with exactly one slash. */
    @NotNull
    public static String join(@NotNull String base, @NotNull String path) {
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
