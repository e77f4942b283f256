/*
 * Extends the base Copilot settings panel with an authentication endpoint field and, when
 * `AIUtilsPro.isRagEnabled()` is true, an embedding model selector and an embedding dimension
 * field. A modify listener copies the trimmed endpoint text into `authAPIEndpoint`. Saving, auth
 * URL resolution and engine creation read that field rather than the widget.
 * `getCurrentProperties` and `createEngine` each build a new `CopilotPropertiesPro` from the
 * panel's current state. The embedding widgets exist only if the RAG flag was true when
 * `createModelParameters` ran, and load and save expect the flag to give the same answer.
 */
package com.renritor.ui.ai.engine.copilot;

import com.renritor.model.ai.AIUtilsPro;
import com.renritor.model.ai.engine.copilot.CopilotEnginePro;
import com.renritor.model.ai.engine.copilot.CopilotPropertiesPro;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotCompletionEngine;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.engine.copilot.CopilotConfigurator;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class CopilotProConfigurator extends CopilotConfigurator<AIEngineDescriptor, CopilotPropertiesPro> {

    private Text authAPIEndpointText;
    private ModelSelectorField embeddingModelSelectorField;
    private Text embeddingDimensionField;
    /**
     * Endpoint typed by the user or loaded from configuration. It is the one value read by save,
     * `getCurrentAuthURL` and `createEngine`, so environment-driven text in the widget does not
     * replace it.
     */
    private volatile String authAPIEndpoint;

    @Override
    public void saveSettings(CopilotPropertiesPro properties) {
        super.saveSettings(properties);
        // A blank endpoint is stored as null, so an empty string and an unset value are saved the
        // same way.
        if (!CommonUtils.isEmpty(authAPIEndpoint)) {
            properties.setBaseAuthUrl(authAPIEndpoint);
        } else {
            properties.setBaseAuthUrl(null);
        }
        if (AIUtilsPro.isRagEnabled()) {
            properties.setEmbeddingModelName(embeddingModelSelectorField.getSelectedModelName());
            // Empty or unparsable dimension text falls back to 1536. For example, "" gives 1536
            // and "768" gives 768.
            properties.setEmbeddingDimension(CommonUtils.toInt(embeddingDimensionField.getText(), 1536));
        }
    }

    @Override
    protected void createConnectionParameters(Composite parent) {
        super.createConnectionParameters(parent);
        authAPIEndpointText = UIUtils.createLabelText(
            parent,
            AIUIAdvancedMessages.copilot_preference_page_endpoint_label,
            null);
        authAPIEndpointText.setToolTipText(AIUIAdvancedMessages.copilot_preference_page_endpoint_tooltip);
        authAPIEndpointText.setMessage(AIUIAdvancedMessages.copilot_preference_page_endpoint_message);
        // Changes made while environment controls are being refreshed are ignored, so an
        // environment-supplied value shown in the field never becomes the stored endpoint.
        authAPIEndpointText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                authAPIEndpoint = authAPIEndpointText.getText().trim();
            }
        });
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        authAPIEndpointText.setLayoutData(gd);
    }

    @Override
    protected void createModelParameters(Composite parent) {
        super.createModelParameters(parent);
        if (AIUtilsPro.isRagEnabled()) {
            embeddingModelSelectorField = ModelSelectorField.builder()
                .withParent(parent)
                .withGridData(new GridData(GridData.FILL_HORIZONTAL))
                .withModelLabel("Embedding model")
                .withModelListSupplier((monitor, forceRefresh) -> modelsCache.get(monitor, forceRefresh).stream()
                    .filter(model -> model.features().contains(AIModelFeature.EMBEDDING)).toList())
                .build();
            embeddingDimensionField = UIUtils.createLabelText(
                parent,
                "Embedding dimension",
                "");
            // Limits input to integers from 1 to 1536, the same upper value `saveSettings` uses as
            // its fallback.
            embeddingDimensionField.addVerifyListener(new IntegerValidator(1, 1536));
            embeddingDimensionField.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        }
    }

    @Override
    public void loadSettings(CopilotPropertiesPro configuration) {
        super.loadSettings(configuration);

        this.authAPIEndpoint = CommonUtils.toString(configuration.getBaseAuthUrl());
        // The widget may not exist yet when settings are loaded, so the environment text update is
        // skipped until `createConnectionParameters` has run.
        if (this.authAPIEndpointText != null) {
            updateEnvironmentText(this.authAPIEndpointText, this.authAPIEndpoint, getEnvironmentValue("DBEAVER_AI_COPILOT_AUTH_URL"));
        }

        if (AIUtilsPro.isRagEnabled()) {
            // Dereferences the embedding widgets without a null check, relying on the same RAG
            // flag that created them.
            embeddingModelSelectorField.setSelectedModel(configuration.getEmbeddingModelName());
            embeddingDimensionField.setText(String.valueOf(configuration.getEmbeddingDimension()));
        }
    }

    @Override
    public Optional<AIEngineProperties> getCurrentProperties() {
        var copilotPropertiesPro = new CopilotPropertiesPro();
        // Going through `saveSettings` makes the returned properties match exactly what would be
        // persisted.
        saveSettings(copilotPropertiesPro);
        return Optional.of(copilotPropertiesPro);
    }

    @Override
    protected void updateEnvironmentControls() {
        super.updateEnvironmentControls();
        // Unlike `loadSettings`, this has no null check, so it needs the endpoint widget to exist.
        updateEnvironmentText(this.authAPIEndpointText, this.authAPIEndpoint, getEnvironmentValue("DBEAVER_AI_COPILOT_AUTH_URL"));
    }

    @Override
    protected String getCurrentAuthURL() {
        // A throwaway properties object applies the same choice between typed URL and environment
        // value as the model layer, using the panel's current env-variable toggle.
        var properties = new CopilotPropertiesPro();
        properties.setUseEnvVariables(this.useEnvVariables);
        properties.setBaseAuthUrl(this.authAPIEndpoint);
        return properties.getEffectiveBaseAuthUrl();
    }

    @Override
    protected CopilotCompletionEngine createEngine() {
        var properties = new CopilotPropertiesPro();
        // Builds the engine from advanced settings, the current token and the endpoint, without
        // calling `saveSettings`. A blank endpoint becomes null, and any other endpoint is
        // trimmed.
        saveAdvancedSettings(properties);
        properties.setToken(this.accessToken);
        properties.setBaseAuthUrl(CommonUtils.isEmpty(this.authAPIEndpoint) ? null : this.authAPIEndpoint.trim());
        return new CopilotEnginePro(properties);
    }
}
