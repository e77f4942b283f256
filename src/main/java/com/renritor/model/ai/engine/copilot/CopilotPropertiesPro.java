package com.renritor.model.ai.engine.copilot;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotCompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotProperties;
import org.jkiss.utils.CommonUtils;

import java.util.Locale;

/**
 * Copilot settings with an own auth API address (for enterprise servers) and the embedding model
 * used by RAG.
 */
public class CopilotPropertiesPro extends CopilotProperties {
    /**
     * The variable that may give the auth address: the host's name (first segment after
     * "org.jkiss.") followed by "_AI_COPILOT_AUTH_URL", as the settings panel reads it.
     */
    public static final String AUTH_URL_VARIABLE =
        AIEngineProperties.class.getPackageName().split("\\.")[2].toUpperCase(Locale.ROOT) + "_AI_COPILOT_AUTH_URL";

    private String baseAuthUrl;
    private String embeddingModelName = "";
    private int embeddingDimension = 1536;

    public String getBaseAuthUrl() {
        return baseAuthUrl;
    }

    public void setBaseAuthUrl(String baseAuthUrl) {
        this.baseAuthUrl = baseAuthUrl;
    }

    /** The auth address in use: the variable's (when variables are used), the own one, or the default. */
    public String getEffectiveBaseAuthUrl() {
        return CommonUtils.toString(resolve(baseAuthUrl, AUTH_URL_VARIABLE), CopilotCompletionEngine.DEFAULT_AUTH_URL);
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
