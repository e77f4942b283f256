// Stand-in for the host application: settings panel of OpenAI-style engines - login method, token,
// account sign-in, base URL, model, temperature, context window.
package org.jkiss.dbeaver.ui.ai.engine.openai;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.openai.AIAccountAuthenticator;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.ai.model.CachedValue;
import org.jkiss.dbeaver.ui.ai.model.ContextWindowSizeField;
import org.jkiss.dbeaver.ui.ai.model.ModelSelectorField;
import org.jkiss.dbeaver.ui.ai.preferences.AbstractAIEngineConfigurator;
import org.jkiss.utils.CommonUtils;

import java.util.List;
import java.util.Locale;

public abstract class OpenAiConfigurator<ENGINE extends AIEngineDescriptor, PROPS extends OpenAIProperties>
    extends AbstractAIEngineConfigurator<ENGINE, PROPS> {

    protected String token = "";
    protected String baseUrl = "";
    @Nullable
    protected Text baseUrlText;
    /** The loaded properties; they also hold the account credentials of a sign-in. */
    @Nullable
    protected PROPS properties;
    protected ModelSelectorField modelSelectorField;

    private ENGINE descriptor;
    private Runnable changeListener = () -> { };
    private boolean accountAuthentication;
    private Combo loginCombo;
    private Text tokenText;
    private Button signInButton;
    private Label accountLabel;
    private Text temperatureText;
    private ContextWindowSizeField contextWindowSizeField;
    private final CachedValue<List<AIModel>> modelsCache = new CachedValue<>(this::fetchOpenAiModels);

    @Override
    public void createControl(Composite parent, ENGINE object, Runnable propertyChangeListener) {
        this.descriptor = object;
        this.changeListener = propertyChangeListener;
        Composite composite = UIUtils.createComposite(parent, 3);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createConnectionParameters(composite);
        createBaseUrlParameter(composite);
        createModelParameters(composite);
        createAdvancedSettings(composite);
        createEnvironmentSettings(propertyChangeListener);
        updateLoginControls();
    }

    protected void createConnectionParameters(Composite parent) {
        if (isAccountAuthenticationSupported()) {
            loginCombo = UIUtils.createLabelCombo(parent, AIUIMessages.openai_configurator_login_method_label, SWT.DROP_DOWN | SWT.READ_ONLY);
            loginCombo.setItems("API token", getAccountProviderName() + " account");
            loginCombo.select(0);
            loginCombo.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
            loginCombo.addListener(SWT.Selection, e -> {
                accountAuthentication = loginCombo.getSelectionIndex() == 1;
                updateLoginControls();
                settingsChanged();
            });
        }
        tokenText = UIUtils.createLabelText(parent, AIUIMessages.gpt_preference_page_selector_token, "", SWT.BORDER | SWT.PASSWORD);
        tokenText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(150, SWT.DEFAULT).create());
        tokenText.setMessage(AIUIMessages.openai_configurator_token_placeholder);
        tokenText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                token = tokenText.getText();
                settingsChanged();
            }
        });
        UIUtils.createLink(parent, "<a>Get a key</a>", org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter(
            e -> UIUtils.openWebBrowser(getApiKeyURL())));
        if (isAccountAuthenticationSupported()) {
            signInButton = UIUtils.createPushButton(parent, "Sign in", null);
            signInButton.addListener(SWT.Selection, e -> signIn());
            accountLabel = new Label(parent, SWT.WRAP);
            accountLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        }
    }

    protected void createBaseUrlParameter(Composite parent) {
        baseUrlText = UIUtils.createLabelText(parent, "Base URL:", "");
        baseUrlText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        baseUrlText.setMessage("Provider default");
        baseUrlText.addModifyListener(e -> {
            if (!isUpdatingEnvironmentControls()) {
                baseUrl = baseUrlText.getText().trim();
                settingsChanged();
            }
        });
    }

    protected void createModelParameters(Composite parent) {
        modelSelectorField = ModelSelectorField.builder()
            .withParent(parent)
            .withGridData(new GridData(GridData.FILL_HORIZONTAL))
            .withModelLabel("Model")
            .withModelListSupplier((monitor, force) -> loadModels(monitor, force).stream()
                .filter(m -> m.features().contains(AIModelFeature.CHAT)).toList())
            .withModelChangeListener(changed -> updateModelParameters(
                modelSelectorField.getSelectedModel(), temperatureText, contextWindowSizeField, changed))
            .build();
        temperatureText = UIUtils.createLabelText(parent, AIUIMessages.gpt_preference_page_text_temperature, "");
        temperatureText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        temperatureText.setToolTipText(AIUIMessages.openai_configurator_temperature_tip);
        temperatureText.setMessage(AIUIMessages.ai_engine_configurator_temperature_default);
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        contextWindowSizeField = ContextWindowSizeField.builder()
            .withParent(parent)
            .withGridData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create())
            .build();
    }

    @Override
    public void loadSettings(PROPS configuration) {
        properties = configuration;
        token = CommonUtils.notEmpty(configuration.getToken());
        baseUrl = CommonUtils.notEmpty(configuration.getBaseUrl());
        accountAuthentication = isAccountAuthenticationSupported() && configuration.isAccountAuthentication();
        if (loginCombo != null) {
            loginCombo.select(accountAuthentication ? 1 : 0);
        }
        modelSelectorField.setSelectedModel(configuration.getModel());
        temperatureText.setText(configuration.getRequestTemperature() == null ? "" : String.valueOf(configuration.getTemperature()));
        contextWindowSizeField.setValue(configuration.getContextWindowSize());
        loadAdvancedSettings(configuration);
        updateEnvironmentControls();
        updateLoginControls();
        if (!accountAuthentication) {
            modelSelectorField.refreshModelListSilently(false);
        }
    }

    @Override
    public void saveSettings(PROPS configuration) {
        configuration.setToken(token);
        configuration.setBaseUrl(CommonUtils.isEmpty(baseUrl) ? null : baseUrl);
        configuration.setAuthentication(accountAuthentication ? getAccountAuthenticationId() : OpenAIProperties.AUTH_API_TOKEN);
        configuration.setModel(modelSelectorField.getSelectedModelName());
        saveTemperature(configuration, temperatureText.getText());
        configuration.setContextWindowSize(contextWindowSizeField.getValue());
        saveAdvancedSettings(configuration);
    }

    @Override
    public boolean isComplete() {
        PROPS current = createConnectionProperties();
        current.setAuthentication(accountAuthentication ? getAccountAuthenticationId() : OpenAIProperties.AUTH_API_TOKEN);
        current.useAccountCredentialsFrom(properties);
        return current.isValidConfiguration();
    }

    @Override
    protected void updateEnvironmentControls() {
        updateEnvironmentText(tokenText, token, getEnvironmentToken());
        updateEnvironmentText(baseUrlText, baseUrl, getEnvironmentValue("OPENAI_BASE_URL"));
    }

    /** Model refresh needs API credentials and no account login. */
    protected void updateModelRefreshState() {
        modelSelectorField.setRefreshEnabled(!isAccountAuthentication() && hasApiCredentials(), AIUIMessages.model_selector_token_required);
    }

    @NotNull
    protected List<AIModel> loadModels(@NotNull DBRProgressMonitor monitor, boolean forceRefresh) throws DBException {
        return modelsCache.get(monitor, forceRefresh);
    }

    /** Lists the models with the values typed in the panel. */
    @NotNull
    protected List<AIModel> fetchOpenAiModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        PROPS current = createConnectionProperties();
        saveAdvancedSettings(current);
        if (properties != null) {
            current.setTimeout(properties.getTimeout());
        }
        if (!current.isValidConfiguration()) {
            return List.of();
        }
        try (OpenAICompletionEngine<PROPS> engine = new OpenAICompletionEngine<>(current)) {
            return engine.getModels(monitor);
        }
    }

    /** Fresh properties of the engine with the panel's token and base URL. */
    @SuppressWarnings("unchecked")
    protected PROPS createConnectionProperties() {
        try {
            PROPS current = (PROPS) descriptor.createPropertiesInstance();
            current.setUseEnvVariables(useEnvVariables);
            current.setToken(token);
            current.setBaseUrl(CommonUtils.isEmpty(baseUrl) ? null : baseUrl);
            return current;
        } catch (DBException e) {
            throw new IllegalStateException(e);
        }
    }

    protected boolean isAccountAuthentication() {
        return accountAuthentication;
    }

    protected boolean hasApiCredentials() {
        return !CommonUtils.isEmpty(token) || (useEnvVariables && getEnvironmentToken() != null);
    }

    protected boolean isAccountAuthenticationSupported() {
        return createAccountAuthenticator(0) != null;
    }

    @Nullable
    protected AIAccountAuthenticator createAccountAuthenticator(int timeout) {
        return null;
    }

    protected String getAccountAuthenticationId() {
        return "chatGptAccount";
    }

    protected String getAccountProviderName() {
        return "OpenAI";
    }

    protected String getApiKeyURL() {
        return "https://platform.openai.com/api-keys";
    }

    @Nullable
    protected String getEnvironmentToken() {
        return getEnvironmentValue("OPENAI_API_KEY");
    }

    private void settingsChanged() {
        updateModelRefreshState();
        changeListener.run();
    }

    private void updateLoginControls() {
        tokenText.setEnabled(!accountAuthentication);
        if (signInButton != null) {
            signInButton.setEnabled(accountAuthentication);
            boolean signedIn = properties != null && !CommonUtils.isEmpty(properties.getAccountToken());
            accountLabel.setText(accountAuthentication ? (signedIn ? "Signed in" : "Not signed in") : "");
        }
        updateModelRefreshState();
    }

    /** Runs the account sign-in in the background; the token lands in the loaded properties. */
    private void signIn() {
        AIAccountAuthenticator authenticator = createAccountAuthenticator(properties == null ? 60 : properties.getTimeout());
        if (authenticator == null) {
            return;
        }
        if (properties == null) {
            properties = createConnectionProperties();
        }
        PROPS target = properties;
        signInButton.setEnabled(false);
        Thread thread = new Thread(() -> {
            String message;
            try {
                target.setAccountToken(authenticator.signIn(new VoidProgressMonitor(), (url, code) -> UIUtils.asyncExec(() -> {
                    accountLabel.setText("Open " + url + " and enter the code " + code);
                    UIUtils.openWebBrowser(url);
                })));
                message = null;
            } catch (DBException e) {
                message = "Sign-in failed: " + e.getMessage();
            }
            String error = message;
            UIUtils.asyncExec(() -> {
                if (accountLabel.isDisposed()) {
                    return;
                }
                updateLoginControls();
                if (error != null) {
                    accountLabel.setText(error);
                }
                changeListener.run();
            });
        }, "AI account sign-in");
        thread.setDaemon(true);
        thread.start();
    }
}
