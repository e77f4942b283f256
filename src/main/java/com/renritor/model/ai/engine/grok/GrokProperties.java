package com.renritor.model.ai.engine.grok;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;

/**
 * Grok (xAI) settings: API key or xAI account. The panel has no address field; the addresses are
 * these defaults, which the system properties "ai.grok.baseUrl" and "ai.grok.authUrl" (or code) may change.
 */
public class GrokProperties extends OpenAIProperties {
    public static String defaultBaseUrl = System.getProperty("ai.grok.baseUrl", "https://api.x.ai/v1/");
    public static String defaultAuthUrl = System.getProperty("ai.grok.authUrl", "https://auth.x.ai/");

    @NotNull
    @Override
    protected String getDefaultBaseUrl() {
        return defaultBaseUrl;
    }

    @NotNull
    @Override
    protected String[] getTokenVariables() {
        return new String[]{"XAI_API_KEY"};
    }

    @NotNull
    @Override
    protected String[] getBaseUrlVariables() {
        return new String[0];
    }
}
