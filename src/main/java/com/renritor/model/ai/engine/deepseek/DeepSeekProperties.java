/*
 * Points the OpenAI-style settings at DeepSeek: its default address, plus the variable names that
 * may supply the key and the address.
 */
package com.renritor.model.ai.engine.deepseek;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;

/**
 * DeepSeek settings: an OpenAI-style API with its own address and key variables.
 */
public class DeepSeekProperties extends OpenAIProperties {
    @NotNull
    @Override
    protected String getDefaultBaseUrl() {
        return "https://api.deepseek.com/";
    }

    @NotNull
    @Override
    protected String[] getTokenVariables() {
        return new String[]{"DEEPSEEK_API_KEY"};
    }

    @NotNull
    @Override
    protected String[] getBaseUrlVariables() {
        return new String[]{"DEEPSEEK_BASE_URL"};
    }
}
