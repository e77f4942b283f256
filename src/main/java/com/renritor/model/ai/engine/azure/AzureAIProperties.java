/*
 * Configures the OpenAI-style engine for Azure OpenAI, where the chosen deployment stands in for
 * the model. The chat address is built from the endpoint, that deployment and a fixed api-version,
 * and the key travels in an "api-key" header. The configuration is valid only when key, endpoint
 * and deployment all resolve to non-empty values, because each one is part of every chat request.
 */
package com.renritor.model.ai.engine.azure;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.utils.CommonUtils;

import java.util.Map;

/**
 * Azure OpenAI settings: the resource endpoint (base URL), the deployment that answers and the
 * embedding deployment for RAG. Requests go to the deployment with an "api-key" header.
 */
public class AzureAIProperties extends OpenAIProperties {
    /**
     * Appended as the api-version query parameter to both the models and the chat addresses built
     * below.
     */
    public static final String API_VERSION = "2024-10-21";

    private String deployment;
    private String embeddingModelName = "";
    private int embeddingDimension = 1536;

    /** The endpoint as entered. */
    public String getUrl() {
        return getBaseUrl();
    }

    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    /**
     * Passes the stored deployment, together with the two listed variable names, to the inherited
     * resolve.
     */
    public String getEffectiveDeployment() {
        return resolve(deployment, "AZURE_OPENAI_DEPLOYMENT_NAME", "AZURE_OPENAI_DEPLOYMENT");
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

    @NotNull
    @Override
    protected String getDefaultBaseUrl() {
        // Empty, so no address is assumed for Azure.
        return "";
    }

    @NotNull
    @Override
    protected String[] getTokenVariables() {
        return new String[]{"AZURE_OPENAI_API_KEY"};
    }

    @NotNull
    @Override
    protected String[] getBaseUrlVariables() {
        return new String[]{"AZURE_OPENAI_ENDPOINT"};
    }

    @Override
    public String getEffectiveModel() {
        // The deployment name serves as the model, so code that asks for the model gets the
        // deployment.
        return getEffectiveDeployment();
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(getEffectiveToken())
            && !CommonUtils.isEmpty(getEffectiveBaseUrl())
            && !CommonUtils.isEmpty(getEffectiveDeployment());
    }

    @NotNull
    @Override
    public String getModelsUrl() {
        return AIHttpUtils.join(getEffectiveBaseUrl(), "openai/models?api-version=" + API_VERSION);
    }

    @NotNull
    @Override
    public String getChatUrl() {
        // For example, deployment "sql-gpt" gives the path
        // openai/deployments/sql-gpt/chat/completions with the api-version parameter, joined onto
        // the effective endpoint.
        return AIHttpUtils.join(getEffectiveBaseUrl(),
            "openai/deployments/" + getEffectiveDeployment() + "/chat/completions?api-version=" + API_VERSION);
    }

    @NotNull
    @Override
    public Map<String, String> getRequestHeaders() {
        // notEmpty turns a missing token into "", because Map.of rejects null values with a
        // NullPointerException.
        return Map.of("api-key", CommonUtils.notEmpty(getEffectiveToken()));
    }
}
