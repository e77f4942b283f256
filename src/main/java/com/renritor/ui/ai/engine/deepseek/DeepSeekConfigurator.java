/*
 * Configures a DeepSeek engine by reusing the OpenAI-compatible settings panel, with account
 * sign-in turned off and DeepSeek-specific values for the API key link, the environment token and
 * the base URL environment value. To list models, it builds a `DeepSeekProperties` from the
 * panel's current token, base URL and env toggle, then opens a short-lived `DeepSeekEngine`.
 */
package com.renritor.ui.ai.engine.deepseek;

import com.renritor.model.ai.engine.deepseek.DeepSeekEngine;
import com.renritor.model.ai.engine.deepseek.DeepSeekProperties;

import java.util.List;
import java.util.Optional;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.ai.engine.openai.OpenAiConfigurator;

public class DeepSeekConfigurator extends OpenAiConfigurator<AIEngineDescriptor, DeepSeekProperties> {
    @Override
    protected boolean isAccountAuthenticationSupported() {
        // Tells the base configurator that this engine has no account authentication, leaving only
        // API-key entry.
        return false;
    }

    @Override
    protected String getApiKeyURL() {
        return "https://platform.deepseek.com/api_keys";
    }

    @Override
    protected String getEnvironmentToken() {
        return getEnvironmentValue("DEEPSEEK_API_KEY");
    }

    @Override
    protected DeepSeekProperties createConnectionProperties() {
        DeepSeekProperties currentProperties = new DeepSeekProperties();
        currentProperties.setUseEnvVariables(this.useEnvVariables);
        currentProperties.setToken(this.token);
        currentProperties.setBaseUrl(this.baseUrl);
        return currentProperties;
    }

    @Override
    protected List<AIModel> fetchOpenAiModels(DBRProgressMonitor monitor) throws DBException {
        DeepSeekProperties currentProperties = createConnectionProperties();
        saveAdvancedSettings(currentProperties);
        // The timeout is taken from previously loaded properties, when present, instead of from
        // the panel.
        if (this.properties != null) {
            currentProperties.setTimeout(this.properties.getTimeout());
        }
        // An invalid configuration, such as one with a missing token, returns an empty list
        // without contacting the service.
        if (!currentProperties.isValidConfiguration()) {
            return List.of();
        }
        // Try-with-resources closes the engine right after the single model query.
        try (DeepSeekEngine engine = new DeepSeekEngine(currentProperties)) {
            return engine.getModels(monitor);
        }
    }

    @Override
    public Optional<AIEngineProperties> getCurrentProperties() {
        DeepSeekProperties currentProperties = new DeepSeekProperties();
        saveSettings(currentProperties);
        return Optional.of(currentProperties);
    }

    @Override
    protected void updateEnvironmentControls() {
        super.updateEnvironmentControls();
        // Extends the base refresh so that the base URL field also reflects the environment value.
        updateEnvironmentText(this.baseUrlText, this.baseUrl, getEnvironmentValue("DEEPSEEK_BASE_URL"));
    }
}
