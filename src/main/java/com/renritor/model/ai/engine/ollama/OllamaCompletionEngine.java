/*
 * Talks to an Ollama server with hand-built JSON. url() checks that a host name is set and joins
 * the path onto the server address, so getModels and chat both fail early without a host. chat
 * sends the whole conversation with streaming off and reads the single reply message.
 */
package com.renritor.model.ai.engine.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ollama engine: lists the local models (GET /api/tags) and answers with POST /api/chat
 * (not streamed).
 */
public class OllamaCompletionEngine implements DAICompletionEngine {
    private final OllamaProperties properties;

    public OllamaCompletionEngine(@NotNull OllamaProperties properties) {
        this.properties = properties;
    }

    /**
     * Throws before any request is made when the configuration is invalid, that is, when the host
     * name is blank.
     */
    private String url(String path) throws DBException {
        if (!properties.isValidConfiguration()) {
            throw new DBException("The Ollama host name is not set");
        }
        return AIHttpUtils.join(properties.getServerUrl(), path);
    }

    @NotNull
    @Override
    public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        JsonObject reply = AIHttpUtils.request(url("api/tags"), Map.of(), null, properties.getTimeout());
        List<AIModel> models = new ArrayList<>();
        // A reply without "models" gives an empty list; each model is known by name only, with no
        // token limit.
        if (reply.has("models")) {
            for (JsonElement e : reply.getAsJsonArray("models")) {
                models.add(AIModel.of(e.getAsJsonObject().get("name").getAsString(), null));
            }
        }
        return models;
    }

    @NotNull
    @Override
    public String chat(@NotNull DBRProgressMonitor monitor, @NotNull List<DAIChatMessage> messages) throws DBException {
        // The address is built first, so a missing host is reported before a missing model.
        String url = url("api/chat");
        if (CommonUtils.isEmpty(properties.getEffectiveModel())) {
            throw new DBException("No Ollama model is chosen");
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", properties.getEffectiveModel());
        // With streaming off the server answers with a single JSON object, which is what the one
        // parse of the reply below expects.
        body.addProperty("stream", false);
        JsonArray list = new JsonArray();
        for (DAIChatMessage message : messages) {
            JsonObject m = new JsonObject();
            // Role constants are lowercased, for example ASSISTANT becomes "assistant".
            m.addProperty("role", message.role().name().toLowerCase(Locale.ROOT));
            m.addProperty("content", message.content());
            list.add(m);
        }
        body.add("messages", list);
        JsonObject options = new JsonObject();
        // Temperature is always sent; the context size and the output limit are added only when
        // they are positive.
        options.addProperty("temperature", properties.getTemperature());
        if (properties.getContextWindowSize() != null && properties.getContextWindowSize() > 0) {
            options.addProperty("num_ctx", properties.getContextWindowSize());
        }
        if (properties.getMaxTokens() > 0) {
            options.addProperty("num_predict", properties.getMaxTokens());
        }
        body.add("options", options);
        JsonObject reply = AIHttpUtils.request(url, Map.of(), body, properties.getTimeout());
        try {
            // A reply without message.content raises a runtime exception, rethrown as a
            // DBException that includes the reply.
            return reply.getAsJsonObject("message").get("content").getAsString();
        } catch (RuntimeException e) {
            throw new DBException("Unexpected reply of Ollama: " + reply, e);
        }
    }
}
