package com.renritor.model.ai.engine.deepseek;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAICompletionEngine;

/**
 * DeepSeek engine: the OpenAI-style request form at the DeepSeek address.
 */
public class DeepSeekEngine extends OpenAICompletionEngine<DeepSeekProperties> {
    public DeepSeekEngine(@NotNull DeepSeekProperties properties) {
        super(properties);
    }
}
