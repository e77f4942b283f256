/*
 * Builds the Gemini settings panel: an API key field, a model selector backed by a cache that
 * queries `GeminiCompletionEngine`, and a temperature field. Widget edits are mirrored into
 * `token` and `temperature`. `createProperties` runs `saveSettings` into a new `GeminiProperties`,
 * so model fetching, completeness checks and environment updates all see the panel's current,
 * unsaved state. `loadSettings` and `createProperties` use `modelSelectorField` directly, so they
 * require `createControl` to have run first. The temperature is copied from the loaded properties
 * unless the user has edited it, which `temperatureModified` tracks.
 */
package com.renritor.ui.ai.engine.gemini;

import com.renritor.model.ai.engine.gemini.GeminiCompletionEngine;
import com.renritor.model.ai.engine.gemini.GeminiProperties;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.ai.model.CachedValue;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.ai.preferences.AbstractAIEngineConfigurator;
import org.jkiss.utils.CommonUtils;

public class GeminiConfigurator extends AbstractAIEngineConfigurator<AIEngineDescriptor, GeminiProperties> {
    @Override
    protected void environmentSettingsChanged() {
        super.environmentSettingsChanged();
        // Toggling environment settings can change which API key is in effect, so the model list
        // is refreshed. The flag here is true, while `loadSettings` passes false.
        modelSelectorField.refreshModelListSilently(true);
    }

    private static final Log log = Log.getLog(GeminiConfigurator.class);
    private static final String API_KEY_URL = "https://makersuite.google.com/app/apikey";

    private String token = "";
    /**
     * Temperature kept as field text. An empty string means no explicit request temperature was
     * loaded.
     */
    private String temperature = "0.0";
    /**
     * Set by every modify event on the temperature field. `saveSettings` uses it to choose between
     * copying the loaded temperature and parsing the text.
     */
    private boolean temperatureModified;

    /**
     * The configuration last passed to `loadSettings`. It is the source for copying an unedited
     * temperature.
     */
    private GeminiProperties loadedProperties;
    private Text tokenText;
    private Text temperatureText;
    private ModelSelectorField modelSelectorField;

    /**
     * Calls `fetchGeminiModels` on demand. The model selector reads the list through
     * `modelsCache::get`.
     */
    private final CachedValue<List<AIModel>> modelsCache = new CachedValue<>(this::fetchGeminiModels);

    @Override
    public void createControl(
        @NotNull Composite parent,
        @NotNull AIEngineDescriptor object,
        @NotNull Runnable propertyChangeListener
    ) {
        Composite rootComposite = UIUtils.createComposite(parent, 3);
        rootComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        tokenText = UIUtils.createLabelText(
            rootComposite,
            AIUIAdvancedMessages.gemini_preference_page_token,
            "",
            SWT.BORDER | SWT.PASSWORD
        );
        GridData tokenGridData = new GridData(GridData.FILL_HORIZONTAL);
        // Gives a preferred width of 150 and spans two columns, so the label and field fill the
        // three-column row above the link.
        tokenGridData.widthHint = 150;
        tokenGridData.horizontalSpan = 2;
        tokenText.setLayoutData(tokenGridData);
        tokenText.addModifyListener(e -> {
            // Skips updates during environment refresh, so an environment key shown in the field
            // is not stored as the user's token.
            if (!isUpdatingEnvironmentControls()) {
                token = tokenText.getText();
            }
        });
        tokenText.setMessage(AIUIAdvancedMessages.gemini_preference_page_token_message);
        createURLInfoLink(rootComposite);

        modelSelectorField = ModelSelectorField.builder()
            .withParent(rootComposite)
            .withModelLabel(AIUIAdvancedMessages.gemini_preference_page_model)
            .withGridData(new GridData(GridData.FILL_HORIZONTAL))
            .withModelListSupplier(modelsCache::get)
            .withModelChangeListener(modelChanged -> updateModelParameters(
                modelSelectorField.getSelectedModel(),
                temperatureText,
                null,
                modelChanged
            ))
            .build();

        temperatureText = UIUtils.createLabelText(
            rootComposite,
            AIUIAdvancedMessages.gemini_preference_page_text_temperature,
            "0.0"
        );
        temperatureText.setToolTipText(AIUIAdvancedMessages.gemini_preference_page_text_temperature_info);
        temperatureText.setMessage(AIUIMessages.ai_engine_configurator_temperature_default);
        // Only accepts characters valid in a number for the default locale.
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        // This also fires on programmatic `setText`, which is why `applySettings` saves and
        // restores the flag around its update.
        temperatureText.addModifyListener(e -> {
            temperature = temperatureText.getText();
            temperatureModified = true;
        });
        temperatureText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());

        createAdvancedSettings(rootComposite);
        createEnvironmentSettings(propertyChangeListener);
        // Pushes the initial field values, an empty token and "0.0", into the widgets on the UI
        // thread.
        UIUtils.syncExec(this::applySettings);
    }

    @Override
    public void loadSettings(@NotNull GeminiProperties configuration) {
        loadedProperties = configuration;
        // Cleared so that saving copies the loaded temperature until the user actually types in
        // the field.
        temperatureModified = false;
        token = CommonUtils.toString(configuration.getToken(), "");
        modelSelectorField.setSelectedModel(CommonUtils.toString(configuration.getModel(), ""));
        // With no stored request temperature the field is left empty. Otherwise it shows
        // `getTemperature()` as text.
        temperature = configuration.getRequestTemperature() == null ? "" : String.valueOf(configuration.getTemperature());
        applySettings();

        loadAdvancedSettings(configuration);
        updateEnvironmentControls();
        // Passes false here, unlike the true used after an environment change.
        modelSelectorField.refreshModelListSilently(false);
    }

    @Override
    public void saveSettings(@NotNull GeminiProperties configuration) {
        configuration.setToken(token);
        // For example, after loading a temperature of 0.7 and changing only the model, 0.7 is
        // copied from `loadedProperties` without reparsing the text. After the user types "0.3",
        // `saveTemperature` parses "0.3" instead.
        if (!temperatureModified && loadedProperties != null) {
            configuration.copyTemperatureFrom(loadedProperties);
        } else {
            saveTemperature(configuration, temperature);
        }
        configuration.setModel(CommonUtils.toString(modelSelectorField.getSelectedModelName(), ""));
        saveAdvancedSettings(configuration);
    }

    @Override
    protected void updateEnvironmentControls() {
        updateEnvironmentText(tokenText, token, getEnvironmentValue("GOOGLE_API_KEY", "GEMINI_API_KEY"));
        AIEngineProperties currentProperties = createProperties();
        // When the properties do not support model selection, the selector shows the effective
        // model taken from the environment. Otherwise null removes that override.
        modelSelectorField.setEnvironmentModel(currentProperties.isModelSelectionSupported() ? null : currentProperties.getEffectiveModel());
    }

    @Override
    public void resetSettings(@NotNull GeminiProperties configuration) {

    }

    protected void applySettings() {
        tokenText.setText(token);
        // setText triggers the modify listener, so keep the modification flag as it was
        boolean wasModified = temperatureModified;
        temperatureText.setText(temperature);
        temperatureModified = wasModified;
    }

    @Override
    public boolean isComplete() {
        // Built from the panel's current state, so the check also reflects unsaved edits. Both a
        // valid configuration and a non-empty effective model are required.
        GeminiProperties currentProperties = createProperties();
        return currentProperties.isValidConfiguration()
            && !CommonUtils.isEmpty(currentProperties.getEffectiveModel());
    }

    protected void createURLInfoLink(@NotNull Composite parent) {
        Link link = UIUtils.createLink(
            parent,
            NLS.bind(AIUIAdvancedMessages.gemini_preference_page_token_info, getApiKeyURL()),
            SelectionListener.widgetSelectedAdapter(event -> UIUtils.openWebBrowser(getApiKeyURL()))
        );
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spans all three columns, so the link sits on its own row below the token field.
        gd.horizontalSpan = 3;
        link.setLayoutData(gd);
    }

    @NotNull
    @Override
    public Optional<AIEngineProperties> getCurrentProperties() {
        return Optional.of(createProperties());
    }

    @NotNull
    protected String getApiKeyURL() {
        return API_KEY_URL;
    }

    @NotNull
    private List<AIModel> fetchGeminiModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Each fetch opens a fresh engine from the current panel state and closes it after the
        // single query.
        try (GeminiCompletionEngine engine = new GeminiCompletionEngine(createProperties())) {
            return engine.getModels(monitor);
        }
    }

    @NotNull
    private GeminiProperties createProperties() {
        // Goes through `saveSettings`, which reads `modelSelectorField`, so this works only after
        // `createControl` has built the selector.
        GeminiProperties properties = new GeminiProperties();
        saveSettings(properties);
        return properties;
    }
}
