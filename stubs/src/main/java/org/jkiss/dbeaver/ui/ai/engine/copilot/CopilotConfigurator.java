// Stand-in for the host application: settings panel of the Copilot engine - account sign-in, model, temperature.
package org.jkiss.dbeaver.ui.ai.engine.copilot;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotCompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotProperties;
import org.jkiss.dbeaver.model.ai.engine.openai.DeviceCodeAuthenticator;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.ai.model.CachedValue;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.ai.preferences.AbstractAIEngineConfigurator;
import org.jkiss.utils.CommonUtils;

import java.util.List;
import java.util.Locale;

public abstract class CopilotConfigurator<ENGINE extends AIEngineDescriptor, PROPS extends CopilotProperties>
    extends AbstractAIEngineConfigurator<ENGINE, PROPS> {

    /** Access token of the signed-in account. */
    protected volatile String accessToken = "";
    protected final CachedValue<List<AIModel>> modelsCache = new CachedValue<>(this::fetchModels);

    private Runnable changeListener = () -> { };
    private Label accountLabel;
    private Button signInButton;
    private ModelSelectorField modelSelectorField;
    private Text temperatureText;

    @Override
    public void createControl(Composite parent, ENGINE object, Runnable propertyChangeListener) {
        this.changeListener = propertyChangeListener;
        Composite composite = UIUtils.createComposite(parent, 3);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createConnectionParameters(composite);
        createModelParameters(composite);
        createAdvancedSettings(composite);
        createEnvironmentSettings(propertyChangeListener);
        updateAccountState();
    }

    protected void createConnectionParameters(Composite parent) {
        UIUtils.createControlLabel(parent, "Account");
        accountLabel = new Label(parent, SWT.WRAP);
        accountLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        signInButton = UIUtils.createPushButton(parent, "Sign in", null);
        signInButton.addListener(SWT.Selection, e -> signIn());
    }

    protected void createModelParameters(Composite parent) {
        modelSelectorField = ModelSelectorField.builder()
            .withParent(parent)
            .withGridData(new GridData(GridData.FILL_HORIZONTAL))
            .withModelLabel("Model")
            .withModelListSupplier((monitor, force) -> modelsCache.get(monitor, force).stream()
                .filter(m -> m.features().contains(AIModelFeature.CHAT)).toList())
            .build();
        temperatureText = UIUtils.createLabelText(parent, AIUIMessages.gpt_preference_page_text_temperature, "");
        temperatureText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        temperatureText.setMessage(AIUIMessages.ai_engine_configurator_temperature_default);
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
    }

    @Override
    public void loadSettings(PROPS configuration) {
        accessToken = CommonUtils.notEmpty(configuration.getToken());
        modelSelectorField.setSelectedModel(configuration.getModel());
        temperatureText.setText(configuration.getRequestTemperature() == null ? "" : String.valueOf(configuration.getTemperature()));
        loadAdvancedSettings(configuration);
        updateEnvironmentControls();
        updateAccountState();
        if (!accessToken.isEmpty()) {
            // After the whole loading (subclasses load the auth address after this method)
            UIUtils.asyncExec(() -> {
                if (!temperatureText.isDisposed()) {
                    modelSelectorField.refreshModelListSilently(false);
                }
            });
        }
    }

    @Override
    public void saveSettings(PROPS configuration) {
        configuration.setToken(accessToken);
        configuration.setModel(modelSelectorField.getSelectedModelName());
        saveTemperature(configuration, temperatureText.getText());
        saveAdvancedSettings(configuration);
    }

    @Override
    public boolean isComplete() {
        return !CommonUtils.isEmpty(accessToken);
    }

    /** Base address of the auth API: sign-in and sessions. */
    protected String getCurrentAuthURL() {
        return CopilotCompletionEngine.DEFAULT_AUTH_URL;
    }

    /** An engine with the panel's current values. */
    protected abstract CopilotCompletionEngine createEngine();

    @NotNull
    private List<AIModel> fetchModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        try (CopilotCompletionEngine<?> engine = createEngine()) {
            return engine.getModels(monitor);
        }
    }

    private void updateAccountState() {
        accountLabel.setText(CommonUtils.isEmpty(accessToken) ? "Not signed in" : "Signed in");
        modelSelectorField.setRefreshEnabled(!CommonUtils.isEmpty(accessToken), "Sign in to load the models");
    }

    /** Device sign-in at the auth API, in the background. */
    private void signIn() {
        String authUrl = getCurrentAuthURL();
        DeviceCodeAuthenticator authenticator = new DeviceCodeAuthenticator(
            AIHttpUtils.join(authUrl, "login/device/code"), AIHttpUtils.join(authUrl, "login/oauth/access_token"), "copilot-client", 60);
        signInButton.setEnabled(false);
        Thread thread = new Thread(() -> {
            String error = null;
            try {
                String token = authenticator.signIn(new VoidProgressMonitor(), (url, code) -> UIUtils.asyncExec(() -> {
                    accountLabel.setText("Open " + url + " and enter the code " + code);
                    UIUtils.openWebBrowser(url);
                }));
                accessToken = token;
            } catch (DBException e) {
                error = "Sign-in failed: " + e.getMessage();
            }
            String message = error;
            UIUtils.asyncExec(() -> {
                if (accountLabel.isDisposed()) {
                    return;
                }
                signInButton.setEnabled(true);
                updateAccountState();
                if (message != null) {
                    accountLabel.setText(message);
                }
                changeListener.run();
            });
        }, "Copilot sign-in");
        thread.setDaemon(true);
        thread.start();
    }
}
