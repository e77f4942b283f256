// Stand-in for the host application: the engine of OpenAI-style APIs (GET models, POST chat/completions).
package org.jkiss.dbeaver.model.ai.engine.openai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenAICompletionEngine<P extends AIEngineProperties> implements DAICompletionEngine {
    protected final P properties;

    public OpenAICompletionEngine(@NotNull P properties) {
        this.properties = properties;
    }

    @NotNull
    protected String getModelsUrl() throws DBException {
        return ((OpenAIProperties) properties).getModelsUrl();
    }

    @NotNull
    protected String getChatUrl() throws DBException {
        return ((OpenAIProperties) properties).getChatUrl();
    }

    @NotNull
    protected Map<String, String> getRequestHeaders() throws DBException {
        return ((OpenAIProperties) properties).getRequestHeaders();
    }

    protected void checkConfiguration() throws DBException {
        if (!properties.isValidConfiguration()) {
            throw new DBException("The AI engine settings are incomplete");
        }
    }

    @NotNull
    @Override
    public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        checkConfiguration();
        monitor.subTask("Load models");
        JsonObject reply = AIHttpUtils.request(getModelsUrl(), getRequestHeaders(), null, properties.getTimeout());
        List<AIModel> models = new ArrayList<>();
        if (reply.has("data")) {
            for (JsonElement e : reply.getAsJsonArray("data")) {
                JsonObject m = e.getAsJsonObject();
                Integer context = m.has("context_window") ? Integer.valueOf(m.get("context_window").getAsInt()) : null;
                models.add(AIModel.of(m.get("id").getAsString(), context));
            }
        }
        return models;
    }

    @NotNull
    @Override
    public String chat(@NotNull DBRProgressMonitor monitor, @NotNull List<DAIChatMessage> messages) throws DBException {
        checkConfiguration();
        JsonObject body = new JsonObject();
        if (properties.getEffectiveModel() != null) {
            body.addProperty("model", properties.getEffectiveModel());
        }
        JsonArray list = new JsonArray();
        for (DAIChatMessage message : messages) {
            JsonObject m = new JsonObject();
            m.addProperty("role", message.role().name().toLowerCase(Locale.ROOT));
            m.addProperty("content", message.content());
            list.add(m);
        }
        body.add("messages", list);
        if (properties.getRequestTemperature() != null) {
            body.addProperty("temperature", properties.getTemperature());
        }
        if (properties.getMaxTokens() > 0) {
            body.addProperty("max_tokens", properties.getMaxTokens());
        }
        monitor.subTask("Ask the AI engine");
        JsonObject reply = AIHttpUtils.request(getChatUrl(), getRequestHeaders(), body, properties.getTimeout());
        try {
            return reply.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();
        } catch (RuntimeException e) {
            throw new DBException("Unexpected reply of the AI engine: " + reply, e);
        }
    }
}
