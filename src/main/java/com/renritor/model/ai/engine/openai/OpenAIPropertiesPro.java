/*
 * Extends the OpenAI settings with an embedding model name and dimension for RAG, and tells
 * whether the chosen authentication is the ChatGPT account sign-in.
 */
package com.renritor.model.ai.engine.openai;

import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;

/**
 * OpenAI settings with the embedding model used by RAG.
 */
public class OpenAIPropertiesPro extends OpenAIProperties {
    public static final String CHATGPT_ACCOUNT_AUTHENTICATION = "chatGptAccount";

    private String embeddingModelName = "";
    private int embeddingDimension = 1536;

    /**
     * Comparing from the constant's side makes this false, rather than failing, when no
     * authentication is set.
     */
    public boolean isChatGptAccountAuthentication() {
        return CHATGPT_ACCOUNT_AUTHENTICATION.equals(getAuthentication());
    }

    public String getEmbeddingModelName() {
        return embeddingModelName;
    }

    public void setEmbeddingModelName(String embeddingModelName) {
        this.embeddingModelName = embeddingModelName;
    }

    public int getEmbeddingDimension() {
        return embeddingDimension;
    }

    public void setEmbeddingDimension(int embeddingDimension) {
        this.embeddingDimension = embeddingDimension;
    }
}
