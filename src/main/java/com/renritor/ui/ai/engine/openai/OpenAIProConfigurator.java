/*
 * Extends the shared chat-engine configurator with embedding settings that are built only when
 * AIUtilsPro.isRagEnabled() is true as the form is created. These are a model picker limited to
 * models with the EMBEDDING feature and a dimension field limited to 1 through 1536. Both widgets
 * are created together, so each method checks only embeddingModelSelectorField for null before
 * touching either. Refresh-state, load and save calls first run the base behavior, then sync these
 * widgets with OpenAIPropertiesPro.
 */
package com.renritor.ui.ai.engine.openai;

import com.renritor.model.ai.AIUtilsPro;
import com.renritor.model.ai.engine.openai.OpenAIPropertiesPro;

import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.engine.openai.OpenAiConfigurator;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class OpenAIProConfigurator extends OpenAiConfigurator<AIEngineDescriptor, OpenAIPropertiesPro> {
    /**
     * Null when RAG was disabled at creation; its null check also tells whether
     * embeddingDimensionField exists.
     */
    private ModelSelectorField embeddingModelSelectorField;
    private Text embeddingDimensionField;

    @Override
    protected void createModelParameters(Composite gptGroup) {
        super.createModelParameters(gptGroup);
        if (AIUtilsPro.isRagEnabled()) {
            // The supplier reuses loadModels with the same forceFromServer flag and keeps only
            // embedding-capable models, so this picker shares the main model source.
            embeddingModelSelectorField = ModelSelectorField.builder()
                .withParent(gptGroup)
                .withGridData(new GridData(GridData.FILL_HORIZONTAL))
                .withModelLabel("Embedding model")
                .withModelListSupplier((monitor, forceFromServer) -> loadModels(monitor, forceFromServer).stream()
                    .filter(model -> model.features().contains(AIModelFeature.EMBEDDING))
                    .toList())
                .build();

            embeddingDimensionField = UIUtils.createLabelText(gptGroup, "Embedding dimension:", "");
            // Limits typed values to whole numbers from 1 to 1536.
            embeddingDimensionField.addVerifyListener(new IntegerValidator(1, 1536));
            embeddingDimensionField.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        }
    }

    @Override
    protected void updateModelRefreshState() {
        super.updateModelRefreshState();
        if (embeddingModelSelectorField != null) {
            // Refreshing the embedding list needs API credentials and is turned off in account
            // mode; the token-required message goes with the disabled state.
            embeddingModelSelectorField.setRefreshEnabled(
                !isAccountAuthentication() && hasApiCredentials(),
                AIUIMessages.model_selector_token_required
            );
        }
    }

    @Override
    public void loadSettings(OpenAIPropertiesPro configuration) {
        super.loadSettings(configuration);
        if (embeddingModelSelectorField != null) {
            embeddingModelSelectorField.setSelectedModel(configuration.getEmbeddingModelName());
            embeddingDimensionField.setText(String.valueOf(configuration.getEmbeddingDimension()));
            // The embedding list is refreshed silently only when the loaded configuration is not
            // using account authentication.
            if (!configuration.isChatGptAccountAuthentication()) {
                embeddingModelSelectorField.refreshModelListSilently(false);
            }
        }
    }

    @Override
    public void saveSettings(OpenAIPropertiesPro configuration) {
        super.saveSettings(configuration);
        if (embeddingModelSelectorField != null) {
            configuration.setEmbeddingModelName(embeddingModelSelectorField.getSelectedModelName());
            // Empty or non-numeric text falls back to 1536, the top of the validator's range.
            configuration.setEmbeddingDimension(CommonUtils.toInt(embeddingDimensionField.getText(), 1536));
        }
    }

    @Override
    public void resetSettings(OpenAIPropertiesPro configuration) {
        super.resetSettings(configuration);
    }

    @Override
    public Optional<AIEngineProperties> getCurrentProperties() {
        var engineProps = new OpenAIPropertiesPro();
        // Reuses saveSettings so the returned properties hold the current, unsaved form values,
        // then copies account credentials from the stored properties.
        saveSettings(engineProps);
        engineProps.useAccountCredentialsFrom(properties);
        return Optional.of(engineProps);
    }
}
