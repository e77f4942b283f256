package com.renritor.model.ai.engine.grok;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;

/**
 * Grok (xAI) settings: API key or xAI account. The panel has no address field; the addresses are
 * these defaults, which the system properties "ai.grok.baseUrl" and "ai.grok.authUrl" override where they are read.
 */
public class GrokProperties extends OpenAIProperties {
    public static final String DEFAULT_BASE_URL = "https://api.x.ai/v1/";
    public static final String DEFAULT_AUTH_URL = "https://auth.x.ai/";

    @NotNull
    @Override
    protected String getDefaultBaseUrl() {
        return System.getProperty("ai.grok.baseUrl", DEFAULT_BASE_URL);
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
