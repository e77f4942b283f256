/*
 * Builds the Azure OpenAI settings form and copies values between it and an AzureAIProperties
 * object. Token, temperature, endpoint and deployment live in string fields that modify listeners
 * keep in step with the text controls; applySettings writes them back into the controls.
 * loadSettings and saveSettings move values between these fields and the properties, and both
 * reach the embedding controls only when RAG is enabled, the same check that decides whether those
 * controls are created. Token, endpoint and deployment can also be shown from environment
 * variables, and their listeners ignore changes made while that happens. createControl must run
 * before loadSettings, because loading writes straight into the controls.
 */
package com.renritor.ui.ai.engine.azure;

import com.renritor.model.ai.AIUtilsPro;
import com.renritor.model.ai.engine.azure.AzureAIProperties;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.Locale;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.ai.model.ContextWindowSizeField;
import org.jkiss.dbeaver.ui.ai.preferences.AbstractAIEngineConfigurator;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class AzureAIConfigurator extends AbstractAIEngineConfigurator<AIEngineDescriptor, AzureAIProperties> {
    /**
     * Takes a snapshot of the form by saving it into a fresh properties object, so the caller gets
     * a new object on each call.
     */
    public Optional<AIEngineProperties> getCurrentProperties() {
        AzureAIProperties properties = new AzureAIProperties();
        saveSettings(properties);
        return Optional.of(properties);
    }

    private static final Log log = Log.getLog(AzureAIConfigurator.class);

    private String token = "";
    /**
     * These defaults reach the controls through applySettings in createControl; the endpoint and
     * deployment values also serve as fallbacks in loadSettings.
     */
    private String temperature = "0.0";
    private String endpoint = "https://<RESOURCE>.openai.azure.com/";
    private String deployment = "";
    private Text endpointText;
    private Text deploymentText;
    private ContextWindowSizeField contextWindowSizeField;
    private Text embeddingDeployment;
    private Text embeddingDimensionField;

    /**
     * Protected, and applySettings checks it for null, unlike the other controls.
     */
    protected Text tokenText;
    private Text temperatureText;

    @Override
    public void createControl(Composite parent, AIEngineDescriptor object, Runnable propertyChangeListener) {
        Composite composite = UIUtils.createComposite(parent, 2);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createConnectionParameters(composite);
        createEndpointParameters(composite);
        createDeploymentParameters(composite);
        createContextWindowSizeField(composite);
        createModelParameters(composite);
        createAdditionalSettings(composite);
        createEnvironmentSettings(propertyChangeListener);
        // Pushes the field defaults into the controls that were just created, so the form is
        // filled before any settings are loaded.
        UIUtils.syncExec(this::applySettings);
    }

    @Override
    public void loadSettings(AzureAIProperties properties) {
        token = CommonUtils.toString(properties.getToken());
        // A null request temperature leaves the field blank; otherwise the value comes from
        // getTemperature.
        temperature = properties.getRequestTemperature() == null ? "" : String.valueOf(properties.getTemperature());
        endpoint = CommonUtils.toString(properties.getUrl(), endpoint);
        deployment = CommonUtils.toString(properties.getDeployment(), deployment);
        // Writes straight to the field widget, which exists only after createControl.
        contextWindowSizeField.setValue(properties.getContextWindowSize());
        if (AIUtilsPro.isRagEnabled()) {
            embeddingDeployment.setText(properties.getEmbeddingModelName());
            embeddingDimensionField.setText(String.valueOf(properties.getEmbeddingDimension()));
        }

        // Controls get the stored values first; updateEnvironmentControls then runs on the filled
        // controls.
        applySettings();
        loadAdvancedSettings(properties);
        updateEnvironmentControls();
    }

    @Override
    public void saveSettings(AzureAIProperties properties) {
        properties.setToken(token);
        // The temperature is kept as the text the user typed and handed to the inherited
        // saveTemperature helper.
        saveTemperature(properties, temperature);
        saveAdvancedSettings(properties);
        properties.setBaseUrl(endpoint);
        properties.setDeployment(deployment);
        properties.setContextWindowSize(contextWindowSizeField.getValue());

        if (AIUtilsPro.isRagEnabled()) {
            properties.setEmbeddingModelName(embeddingDeployment.getText());
            // Text that is empty or not a number falls back to 1536, which is also the upper bound
            // the field's validator allows.
            properties.setEmbeddingDimension(CommonUtils.toInt(embeddingDimensionField.getText(), 1536));
        }
    }

    @Override
    protected void updateEnvironmentControls() {
        // Each call passes a control, its stored value and an environment lookup; the deployment
        // lookup takes two variable names.
        updateEnvironmentText(tokenText, token, getEnvironmentValue("AZURE_OPENAI_API_KEY"));
        updateEnvironmentText(endpointText, endpoint, getEnvironmentValue("AZURE_OPENAI_ENDPOINT"));
        updateEnvironmentText(
            deploymentText,
            deployment,
            getEnvironmentValue("AZURE_OPENAI_DEPLOYMENT_NAME", "AZURE_OPENAI_DEPLOYMENT")
        );
    }

    @Override
    public void resetSettings(AzureAIProperties properties) {

    }

    private void createDeploymentParameters(Composite parent) {
        deploymentText = UIUtils.createLabelText(
            parent,
            AIUIAdvancedMessages.azure_ai_deployment,
            "",
            SWT.BORDER
        );
        deploymentText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Skips updates while environment values are being shown, so that text is not copied into
        // the stored deployment.
        deploymentText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                deployment = deploymentText.getText();
            }
        });
        deploymentText.setMessage(AIUIAdvancedMessages.azure_ai_deployment_message);

        if (AIUtilsPro.isRagEnabled()) {
            embeddingDeployment = UIUtils.createLabelText(
                parent,
                AIUIAdvancedMessages.azure_ai_embedding_deployment,
                "",
                SWT.BORDER
            );
            embeddingDeployment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            embeddingDeployment.setMessage(AIUIAdvancedMessages.azure_ai_embedding_deployment_message);

            embeddingDimensionField = UIUtils.createLabelText(
                parent,
                AIUIAdvancedMessages.azure_ai_embedding_dimension,
                "",
                SWT.BORDER
            );
            embeddingDimensionField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // Only integers from 1 to 1536 can be typed, which matches the 1536 fallback used in
            // saveSettings.
            embeddingDimensionField.addVerifyListener(new IntegerValidator(1, 1536));
            embeddingDimensionField.setMessage(AIUIAdvancedMessages.azure_ai_embedding_dimension_message);
        }
    }

    private void createContextWindowSizeField(Composite composite) {
        contextWindowSizeField = ContextWindowSizeField.builder()
            .withParent(composite)
            .withGridData(new GridData(GridData.FILL_HORIZONTAL))
            .build();
    }


    private void createEndpointParameters(Composite parent) {
        endpointText = UIUtils.createLabelText(
            parent,
            AIUIAdvancedMessages.ai_mcp_server_connection_endpoint,
            "",
            SWT.BORDER
        );
        endpointText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        endpointText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                endpoint = endpointText.getText();
            }
        });
    }

    protected void createAdditionalSettings(Composite parent) {
        createAdvancedSettings(parent);
    }

    protected void createModelParameters(Composite parent) {
        temperatureText = UIUtils.createLabelText(
            parent,
            AIUIMessages.gpt_preference_page_text_temperature,
            "0.0"
        );
        temperatureText.setToolTipText(AIUIMessages.openai_configurator_temperature_tip);
        temperatureText.setMessage(AIUIMessages.ai_engine_configurator_temperature_default);
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        // Unlike the other fields, temperature has no environment guard and always tracks the
        // text.
        temperatureText.addModifyListener(e -> temperature = temperatureText.getText());
    }

    protected void createConnectionParameters(Composite parent) {
        tokenText = UIUtils.createLabelText(
            parent,
            AIUIMessages.gpt_preference_page_selector_token,
            "",
            SWT.BORDER | SWT.PASSWORD
        );
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // The width hint gives the password field a fixed preferred width inside the fill layout.
        gd.widthHint = 150;
        tokenText.setLayoutData(gd);
        tokenText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                token = tokenText.getText();
            }
        });
        tokenText.setMessage(AIUIMessages.openai_configurator_token_placeholder);
    }

    protected void applySettings() {
        if (tokenText != null) {
            tokenText.setText(token);
        }
        // These controls are not null-checked, so applySettings is valid only after createControl.
        temperatureText.setText(temperature);
        endpointText.setText(endpoint);
        deploymentText.setText(deployment);
    }

    @Override
    public boolean isComplete() {
        // Completeness is judged by running the current field values through saveSettings and
        // validating the result.
        AzureAIProperties properties = new AzureAIProperties();
        saveSettings(properties);
        return properties.isValidConfiguration();
    }

    @Override
    public boolean supportsConnectionTest() {
        // This engine offers no connection test from the form.
        return false;
    }
}
