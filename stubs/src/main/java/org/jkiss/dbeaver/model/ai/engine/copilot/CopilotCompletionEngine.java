// Stand-in for the host application: the Copilot engine - trades the account token for a session
// (token + API address) at the auth API, then talks OpenAI-style to that API.
package org.jkiss.dbeaver.model.ai.engine.copilot;

import com.google.gson.JsonObject;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAICompletionEngine;

import java.util.Map;

public class CopilotCompletionEngine<P extends CopilotProperties> extends OpenAICompletionEngine<P> {
    public static final String DEFAULT_AUTH_URL = "https://api.github.com";
    private JsonObject session;

    public CopilotCompletionEngine(@NotNull P properties) {
        super(properties);
    }

    /** Base address of the auth API that hands out sessions. */
    @NotNull
    protected String getAuthUrl() {
        return DEFAULT_AUTH_URL;
    }

    @NotNull
    private JsonObject getSession() throws DBException {
        if (session == null) {
            session = AIHttpUtils.request(AIHttpUtils.join(getAuthUrl(), "copilot_internal/v2/token"),
                Map.of("Authorization", "token " + properties.getToken()), null, properties.getTimeout());
        }
        return session;
    }

    @NotNull
    private String getApiUrl() throws DBException {
        try {
            return getSession().getAsJsonObject("endpoints").get("api").getAsString();
        } catch (RuntimeException e) {
            throw new DBException("The Copilot session has no API address", e);
        }
    }

    @NotNull
    @Override
    protected String getModelsUrl() throws DBException {
        return AIHttpUtils.join(getApiUrl(), "models");
    }

    @NotNull
    @Override
    protected String getChatUrl() throws DBException {
        return AIHttpUtils.join(getApiUrl(), "chat/completions");
    }

    @NotNull
    @Override
    protected Map<String, String> getRequestHeaders() throws DBException {
        return Map.of("Authorization", "Bearer " + getSession().get("token").getAsString());
    }
}
