package com.renritor.model.ai.engine.gemini;

import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.utils.CommonUtils;

/**
 * Gemini settings: API key and model. The panel has no address field; the address is this default,
 * which the system property "ai.gemini.baseUrl" overrides where the engine reads it.
 */
public class GeminiProperties extends BaseAIEngineProperties {
    public static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/";

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEffectiveToken() {
        return resolve(token, "GOOGLE_API_KEY", "GEMINI_API_KEY");
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(getEffectiveToken());
    }
}
