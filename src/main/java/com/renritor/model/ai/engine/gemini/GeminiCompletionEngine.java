/*
 * Talks to the Gemini REST API with hand-built JSON. Both calls first go through headers(), which
 * refuses to run without a key and supplies the key as the x-goog-api-key header. The base address
 * is read from the system property "ai.gemini.baseUrl" on every call, with the default as
 * fallback. getModels turns the models listing into AIModel entries. chat maps the conversation
 * into a generateContent body and joins the text of the first candidate.
 */
package com.renritor.model.ai.engine.gemini;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAIChatRole;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gemini engine: lists models (GET models) and answers with generateContent; system messages go
 * into the system instruction, assistant messages take the role "model".
 */
public class GeminiCompletionEngine implements DAICompletionEngine {
    private final GeminiProperties properties;

    public GeminiCompletionEngine(@NotNull GeminiProperties properties) {
        this.properties = properties;
    }

    /**
     * Called before any request, so a missing key fails with a clear DBException rather than an
     * HTTP error.
     */
    private Map<String, String> headers() throws DBException {
        if (!properties.isValidConfiguration()) {
            throw new DBException("The Gemini API key is not set");
        }
        return Map.of("x-goog-api-key", properties.getEffectiveToken());
    }

    @NotNull
    @Override
    public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        JsonObject reply = AIHttpUtils.request(
            AIHttpUtils.join(System.getProperty("ai.gemini.baseUrl", GeminiProperties.DEFAULT_BASE_URL), "models"), headers(), null, properties.getTimeout());
        List<AIModel> models = new ArrayList<>();
        // A reply without "models" yields an empty list rather than an error.
        if (reply.has("models")) {
            for (JsonElement e : reply.getAsJsonArray("models")) {
                JsonObject m = e.getAsJsonObject();
                String name = m.get("name").getAsString();
                // Matched against the JSON text of the methods array. Each model gets exactly one
                // feature: EMBEDDING when it can embed, otherwise CHAT.
                boolean embedding = m.has("supportedGenerationMethods")
                    && m.get("supportedGenerationMethods").toString().contains("embedContent");
                // The "models/" prefix is cut off, so "models/gemini-pro" becomes "gemini-pro"; a
                // missing inputTokenLimit becomes null.
                models.add(new AIModel(
                    name.startsWith("models/") ? name.substring("models/".length()) : name,
                    m.has("inputTokenLimit") ? m.get("inputTokenLimit").getAsInt() : null,
                    Set.of(embedding ? AIModelFeature.EMBEDDING : AIModelFeature.CHAT)));
            }
        }
        return models;
    }

    @NotNull
    @Override
    public String chat(@NotNull DBRProgressMonitor monitor, @NotNull List<DAIChatMessage> messages) throws DBException {
        // Headers are built first, so a missing key is reported before a missing model.
        Map<String, String> headers = headers();
        String model = properties.getEffectiveModel();
        if (CommonUtils.isEmpty(model)) {
            throw new DBException("No Gemini model is chosen");
        }
        JsonObject body = new JsonObject();
        JsonArray contents = new JsonArray();
        StringBuilder system = new StringBuilder();
        // System messages are left out of contents and collected into one text, joined by
        // newlines, so "A" and "B" become "A\nB".
        for (DAIChatMessage message : messages) {
            if (message.role() == DAIChatRole.SYSTEM) {
                system.append(system.isEmpty() ? "" : "\n").append(message.content());
                continue;
            }
            JsonObject content = new JsonObject();
            // Only the roles "user" and "model" are sent: ASSISTANT maps to "model", and every
            // other non-system role maps to "user".
            content.addProperty("role", message.role() == DAIChatRole.ASSISTANT ? "model" : "user");
            content.add("parts", textParts(message.content()));
            contents.add(content);
        }
        if (!system.isEmpty()) {
            JsonObject instruction = new JsonObject();
            instruction.add("parts", textParts(system.toString()));
            body.add("systemInstruction", instruction);
        }
        body.add("contents", contents);
        JsonObject config = new JsonObject();
        if (properties.getRequestTemperature() != null) {
            config.addProperty("temperature", properties.getTemperature());
        }
        if (properties.getMaxTokens() > 0) {
            config.addProperty("maxOutputTokens", properties.getMaxTokens());
        }
        // generationConfig is always sent; it is an empty object when neither a request
        // temperature nor a positive token limit is set.
        body.add("generationConfig", config);
        JsonObject reply = AIHttpUtils.request(
            AIHttpUtils.join(System.getProperty("ai.gemini.baseUrl", GeminiProperties.DEFAULT_BASE_URL), "models/" + model + ":generateContent"), headers, body, properties.getTimeout());
        // A missing candidate, content, parts array or text raises a runtime exception from Gson,
        // which is turned into a DBException carrying the whole reply.
        try {
            StringBuilder text = new StringBuilder();
            // Only the first candidate is read, and all of its text parts are concatenated.
            for (JsonElement part : reply.getAsJsonArray("candidates").get(0).getAsJsonObject()
                .getAsJsonObject("content").getAsJsonArray("parts")) {
                text.append(part.getAsJsonObject().get("text").getAsString());
            }
            return text.toString();
        } catch (RuntimeException e) {
            throw new DBException("Unexpected reply of Gemini: " + reply, e);
        }
    }

    /**
     * Wraps one text in the parts form [{"text": text}] that both contents and systemInstruction
     * use.
     */
    private static JsonArray textParts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }
}
