/*
 * Supplies the settings-form behavior for a chat engine on top of the shared OpenAiConfigurator.
 * It reads the token from the XAI_API_KEY environment variable and adds no base URL field. It
 * builds fresh GrokProperties from the current form state whenever models are fetched or
 * properties are requested. Account sign-in uses GrokAccountAuthenticator under the id
 * "grokAccount". Stored account credentials are copied over from the saved properties whenever
 * those exist.
 */
package com.renritor.ui.ai.engine.grok;

import com.renritor.model.ai.engine.grok.GrokAccountAuthenticator;
import com.renritor.model.ai.engine.grok.GrokEngine;
import com.renritor.model.ai.engine.grok.GrokProperties;

import java.util.List;
import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.openai.AIAccountAuthenticator;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.ai.engine.openai.OpenAiConfigurator;

public class GrokConfigurator extends OpenAiConfigurator<AIEngineDescriptor, GrokProperties> {
    /**
     * Returned by getApiKeyURL as the page where a user can create an API key.
     */
    private static final String API_KEY_URL = "https://console.x.ai/team/default/api-keys";

    @Override
    protected String getEnvironmentToken() {
        return getEnvironmentValue("XAI_API_KEY");
    }

    @Override
    protected void createBaseUrlParameter(Composite gptGroup) {
        // No base URL setting for this engine.
    }

    /**
     * Builds throwaway properties from the unsaved form, so the model list follows what the user
     * has typed rather than what is stored. The timeout and account credentials come from the
     * saved properties only when those exist; otherwise GrokProperties defaults apply.
     */
    @Override
    protected List<AIModel> fetchOpenAiModels(DBRProgressMonitor monitor) throws DBException {
        GrokProperties props = new GrokProperties();
        saveAdvancedSettings(props);
        props.setToken(token);
        // Uses the same id that getAccountAuthenticationId returns.
        props.setAuthentication(isAccountAuthentication() ? "grokAccount" : "apiToken");
        if (properties != null) {
            props.setTimeout(properties.getTimeout());
            props.useAccountCredentialsFrom(properties);
        }
        // The try-with-resources block closes the temporary engine once the model list is returned
        // or the call throws.
        try (GrokEngine<GrokProperties> engine = new GrokEngine<>(props)) {
            return engine.getModels(monitor);
        }
    }

    @Override
    public Optional<AIEngineProperties> getCurrentProperties() {
        var engineProps = new GrokProperties();
        saveSettings(engineProps);
        if (properties != null) {
            engineProps.useAccountCredentialsFrom(properties);
        }
        return Optional.of(engineProps);
    }

    @Override
    protected AIAccountAuthenticator createAccountAuthenticator(int timeout) {
        return new GrokAccountAuthenticator(timeout);
    }

    @Override
    protected String getAccountAuthenticationId() {
        return "grokAccount";
    }

    @Override
    protected String getAccountProviderName() {
        return "xAI";
    }

    @Override
    protected String getApiKeyURL() {
        return API_KEY_URL;
    }

    /**
     * Holds only the env-variable flag and the token, unlike fetchOpenAiModels, which also copies
     * advanced settings, the timeout and credentials.
     */
    @Override
    protected GrokProperties createConnectionProperties() {
        var props = new GrokProperties();
        props.setUseEnvVariables(useEnvVariables);
        props.setToken(token);
        return props;
    }
}
