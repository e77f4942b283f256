package com.renritor.model.ai.engine.grok;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAICompletionEngine;

/**
 * Grok engine: the OpenAI-style request form at the xAI address, authorized by the API key or by
 * the token of the xAI account sign-in.
 */
public class GrokEngine<P extends GrokProperties> extends OpenAICompletionEngine<P> {
    public GrokEngine(@NotNull P properties) {
        super(properties);
    }
}
