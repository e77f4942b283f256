// Stand-in for the host application: base of the AI engine settings panels - environment variables,
// temperature and the advanced settings group.
package org.jkiss.dbeaver.ui.ai.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.model.ContextWindowSizeField;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

import java.util.Optional;

public abstract class AbstractAIEngineConfigurator<ENGINE extends AIEngineDescriptor, PROPS extends AIEngineProperties>
    implements IObjectPropertyConfigurator<ENGINE, PROPS> {

    protected boolean useEnvVariables;
    private boolean updatingEnvironmentControls;
    private Composite advancedGroup;
    private Text maxTokensText;
    private Button useEnvButton;
    private Runnable propertyChangeListener = () -> { };

    /** Properties built from the panel's current values, for checks before saving. */
    public abstract Optional<AIEngineProperties> getCurrentProperties();

    public boolean supportsConnectionTest() {
        return true;
    }

    @Override
    public void resetSettings(PROPS properties) {
    }

    /** The "Advanced" group: the answer's token limit, and the environment switch added by createEnvironmentSettings. */
    protected void createAdvancedSettings(@NotNull Composite parent) {
        advancedGroup = UIUtils.createTitledComposite(parent, "Advanced", 2, GridData.FILL_HORIZONTAL);
        ((GridData) advancedGroup.getLayoutData()).horizontalSpan = ((org.eclipse.swt.layout.GridLayout) parent.getLayout()).numColumns;
        maxTokensText = UIUtils.createLabelText(advancedGroup, "Max answer tokens:", "");
        maxTokensText.setMessage("Provider default");
        maxTokensText.addVerifyListener(new IntegerValidator(0, Integer.MAX_VALUE));
    }

    protected void loadAdvancedSettings(@NotNull AIEngineProperties properties) {
        useEnvVariables = properties.isUseEnvVariables();
        if (useEnvButton != null) {
            useEnvButton.setSelection(useEnvVariables);
        }
        if (maxTokensText != null) {
            maxTokensText.setText(properties.getMaxTokens() > 0 ? String.valueOf(properties.getMaxTokens()) : "");
        }
    }

    protected void saveAdvancedSettings(@NotNull AIEngineProperties properties) {
        properties.setUseEnvVariables(useEnvVariables);
        if (maxTokensText != null) {
            properties.setMaxTokens(CommonUtils.toInt(maxTokensText.getText()));
        }
    }

    /** Adds the "use environment variables" switch to the advanced group. */
    protected void createEnvironmentSettings(@NotNull Runnable propertyChangeListener) {
        this.propertyChangeListener = propertyChangeListener;
        Composite parent = advancedGroup;
        if (parent == null) {
            return;
        }
        useEnvButton = UIUtils.createCheckbox(parent, "Use environment variables",
            "Values of the provider's environment variables replace the fields they fill", useEnvVariables, 2);
        useEnvButton.addListener(SWT.Selection, e -> {
            useEnvVariables = useEnvButton.getSelection();
            environmentSettingsChanged();
        });
    }

    protected void environmentSettingsChanged() {
        updateEnvironmentControls();
        propertyChangeListener.run();
    }

    /** Shows environment values in the fields they override. */
    protected void updateEnvironmentControls() {
    }

    protected boolean isUpdatingEnvironmentControls() {
        return updatingEnvironmentControls;
    }

    /** Shows the environment value (read-only) when variables are used and it is set, else the own value. */
    protected void updateEnvironmentText(@Nullable Text text, @Nullable String value, @Nullable String environmentValue) {
        if (text == null || text.isDisposed()) {
            return;
        }
        boolean fromEnvironment = useEnvVariables && environmentValue != null;
        updatingEnvironmentControls = true;
        try {
            text.setText(CommonUtils.notEmpty(fromEnvironment ? environmentValue : value));
            text.setEditable(!fromEnvironment);
        } finally {
            updatingEnvironmentControls = false;
        }
    }

    /** The first of the variables that is set, or null. */
    @Nullable
    protected String getEnvironmentValue(String... names) {
        for (String name : names) {
            String value = System.getenv(name);
            if (!CommonUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /** Empty text leaves the temperature unset (provider default). */
    protected void saveTemperature(@NotNull AIEngineProperties properties, @Nullable String temperature) {
        properties.setTemperature(CommonUtils.isEmptyTrimmed(temperature) ? null
            : CommonUtils.toDouble(temperature.trim().replace(',', '.'), 0.0));
    }

    /** Fills the context window size of a newly chosen model that tells it. */
    protected void updateModelParameters(
        @Nullable AIModel model,
        @Nullable Text temperatureText,
        @Nullable ContextWindowSizeField contextWindowSizeField,
        boolean modelChanged
    ) {
        if (model != null && modelChanged && contextWindowSizeField != null && model.contextWindowSize() != null) {
            contextWindowSizeField.setValue(model.contextWindowSize());
        }
    }
}
