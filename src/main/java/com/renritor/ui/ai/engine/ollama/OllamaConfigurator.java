/*
 * Builds the Ollama engine settings form: a hostname field, a model selector, a context-size
 * field, a temperature field and the inherited advanced settings. Typed text is copied into plain
 * string fields by modify listeners. loadSettings fills those strings and pushes them into the
 * widgets, and saveSettings writes the strings back into an OllamaProperties. The model selector
 * gets its list through a CachedValue whose loader builds a temporary completion engine from the
 * current, unsaved form values. The string fields are read from and written to in both directions,
 * so createControl must run before loadSettings or applySettings touch the widgets.
 */
package com.renritor.ui.ai.engine.ollama;

import com.renritor.model.ai.engine.ollama.OllamaCompletionEngine;
import com.renritor.model.ai.engine.ollama.OllamaProperties;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.model.CachedValue;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.ai.preferences.AbstractAIEngineConfigurator;
import org.jkiss.utils.CommonUtils;

public class OllamaConfigurator extends AbstractAIEngineConfigurator<AIEngineDescriptor, OllamaProperties> {

    private static final Log log = Log.getLog(OllamaConfigurator.class);

    /**
     * These strings, not the widget text, are what saveSettings writes; each modify listener keeps
     * them equal to its field.
     */
    private String hostname = "";
    private String temperature = "";
    private String contextSize = "";

    private Text hostnameText;
    private Text temperatureText;
    private Text contextSizeText;
    private ModelSelectorField modelSelectorField;

    /**
     * The model selector's list supplier calls this cache, which loads through fetchModels, so
     * listing models uses whatever hostname the form holds at that moment.
     */
    private final CachedValue<List<AIModel>> modelsCache =
        new CachedValue<>(this::fetchModels);

    @Override
    public void createControl(final Composite parent, final AIEngineDescriptor object, final Runnable propertyChangeListener) {
        // Three columns: each label takes one column and its control spans the other two.
        final var composite = UIUtils.createComposite(parent, 3);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        hostnameText = UIUtils.createLabelText(composite, AIUIAdvancedMessages.ollama_preference_page_hostname, "", SWT.BORDER);
        hostnameText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        hostnameText.addModifyListener(e -> hostname = hostnameText.getText());
        hostnameText.setMessage(AIUIAdvancedMessages.ollama_preference_page_hostname);

        modelSelectorField = ModelSelectorField.builder()
            .withParent(composite)
            .withModelLabel(AIUIAdvancedMessages.ollama_preference_page_model)
            .withGridData(new GridData(GridData.FILL_HORIZONTAL))
            .withRequiredSetting(hostnameText, AIUIAdvancedMessages.ollama_preference_page_hostname_required)
            .withModelListSupplier(modelsCache::get)
            .build();

        contextSizeText = UIUtils.createLabelText(composite, AIUIAdvancedMessages.ollama_preference_page_context_size, "", SWT.BORDER);
        contextSizeText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        contextSizeText.addModifyListener(e -> contextSize = contextSizeText.getText());
        contextSizeText.setMessage(AIUIAdvancedMessages.ollama_preference_page_context_size);
        // Only integer text in the default locale can be typed, so contextSize stays convertible
        // by saveSettings.
        contextSizeText.addVerifyListener(UIUtils.getIntegerVerifyListener(Locale.getDefault()));

        temperatureText = UIUtils.createLabelText(composite, AIUIAdvancedMessages.ollama_preference_page_temperature, "0.0");
        temperatureText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        temperatureText.addModifyListener(e -> temperature = temperatureText.getText());
        temperatureText.setToolTipText(AIUIAdvancedMessages.ollama_preference_page_temperature_info);

        createAdvancedSettings(composite);
    }

    /**
     * createProperties snapshots the live form, so models are listed from the typed hostname
     * before anything is saved; try-with-resources closes the engine after listing, and
     * DBException reaches the caller.
     */
    private List<AIModel> fetchModels(DBRProgressMonitor monitor) throws DBException {
        try (OllamaCompletionEngine engine = new OllamaCompletionEngine(createProperties())) {
            return engine.getModels(monitor).stream().toList();
        }
    }

    @Override
    public void loadSettings(final OllamaProperties configuration) {
        // Null stored values become empty text, except temperature, which falls back to "0.0" like
        // the field's initial text.
        hostname = CommonUtils.toString(configuration.getHostname(), "");
        contextSize = CommonUtils.toString(configuration.getContextWindowSize(), "");
        temperature = CommonUtils.toString(configuration.getTemperature(), "0.0");
        // The model has no string field of its own; the selector holds it directly.
        modelSelectorField.setSelectedModel(CommonUtils.toString(configuration.getModel(), ""));

        // setText fires the modify listeners, which copy the same values back, so the strings and
        // widgets agree before the model list is refreshed.
        applySettings();
        loadAdvancedSettings(configuration);
        modelSelectorField.refreshModelListSilently(false);
    }

    @Override
    public void saveSettings(final OllamaProperties configuration) {
        configuration.setHostname(hostname);
        configuration.setModel(CommonUtils.toString(modelSelectorField.getSelectedModelName(), ""));
        configuration.setContextWindowSize(CommonUtils.toInt(contextSize));
        // A blank or unparsable temperature is saved as 0.0.
        configuration.setTemperature(CommonUtils.toDouble(temperature, 0.0));
        saveAdvancedSettings(configuration);
    }

    @Override
    public void resetSettings(final OllamaProperties ollamaProperties) {
    }

    /**
     * Returns a fresh snapshot of the form's values without touching any stored configuration.
     */
    public Optional<AIEngineProperties> getCurrentProperties() {
        return Optional.of(createProperties());
    }

    private OllamaProperties createProperties() {
        OllamaProperties properties = new OllamaProperties();
        // Reuses saveSettings on a new object, so the snapshot also carries the advanced settings.
        saveSettings(properties);
        return properties;
    }

    private void applySettings() {
        hostnameText.setText(hostname);
        contextSizeText.setText(contextSize);
        temperatureText.setText(temperature);
    }

    @Override
    public boolean isComplete() {
        // Temperature is not checked because it always has text, starting at "0.0"; hostname, a
        // selected model and a context size are all required.
        return !hostnameText.getText().isEmpty()
            && !CommonUtils.isEmpty(modelSelectorField.getSelectedModelName())
            && !contextSizeText.getText().isEmpty();
    }
}
