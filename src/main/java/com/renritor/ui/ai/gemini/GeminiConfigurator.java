/*
 * Builds the Gemini settings form, with a masked API token, a temperature, a query-logging
 * checkbox and a link to the key page, and moves values between it and the AIEngineSettings
 * properties. The fields are the source of truth: modify and selection listeners copy each
 * widget's state into the matching field, and saveSettings writes only those fields. loadSettings
 * fills the fields and then pushes them into the widgets through applySettings. Because
 * applySettings writes straight into the widgets, createControl must run before loadSettings.
 */
package com.renritor.ui.ai.gemini;

import com.renritor.ui.ai.openai.AIUIAdvancedMessages;

import java.util.Locale;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Google Gemini API implementation of the AI service connection settings UI
 */
public class GeminiConfigurator implements IObjectPropertyConfigurator<DAICompletionEngine<?>, AIEngineSettings> {


    private static final String API_KEY_URL = "https://makersuite.google.com/app/apikey";
    private String token = "";
    private boolean logQuery = false;
    private Button logQueryCheck;
    private Text tokenText;
    private Text temperatureText;
    /**
     * The temperature is kept as text and stored in the settings exactly as entered, never parsed
     * to a number.
     */
    private String temperature = "0.0";

    @Override
    public void createControl(@NotNull Composite parent, DAICompletionEngine<?> object, @NotNull Runnable propertyChangeListener) {
        Composite composite = UIUtils.createComposite(parent, 2);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        tokenText = UIUtils.createLabelText(
            composite,
            AIUIAdvancedMessages.gemini_preference_page_token,
            "",
            SWT.BORDER | SWT.PASSWORD
        );
        tokenText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Mirrors every edit into token, so saveSettings needs no widget access.
        tokenText.addModifyListener(e -> {
            token = tokenText.getText();
        });
        createURLInfoLink(composite);
        tokenText.setMessage(AIUIAdvancedMessages.gemini_preference_page_token_message);

        temperatureText = UIUtils.createLabelText(composite,
            AIUIAdvancedMessages.gemini_preference_page_text_temperature,
            "0.0"
        );
        // Typed input is filtered through a number listener for the default locale, and the
        // accepted text flows unchanged into temperature.
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        temperatureText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                temperature = temperatureText.getText();
            }
        });
        UIUtils.createInfoLabel(composite,
            AIUIAdvancedMessages.gemini_preference_page_text_temperature_info,
            GridData.FILL_HORIZONTAL, 2);
        logQueryCheck = UIUtils.createCheckbox(composite, AIUIAdvancedMessages.gemini_preference_page_text_debug,
            AIUIAdvancedMessages.gemini_preference_page_text_debug_tip, false, 2);
        logQueryCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                logQuery = logQueryCheck.getSelection();
            }
        });

        // Pushes the current field values into the freshly built widgets on the UI thread; setText
        // fires the modify listeners, which copy the same values back into the fields.
        UIUtils.syncExec(this::applySettings);
    }

    @Override
    public void loadSettings(@NotNull AIEngineSettings aiEngineSettings) {
        this.token = CommonUtils.toString(aiEngineSettings.getProperties().get("gemini.token"), "");
        // Temperature and query logging use gpt.-prefixed keys while the token key is
        // gemini-specific; a missing token falls back to the empty string and a missing
        // temperature to 0.0.
        this.temperature = CommonUtils.toString(aiEngineSettings.getProperties().get("gpt.model.temperature"), "0.0");
        this.logQuery = CommonUtils.toBoolean(aiEngineSettings.getProperties().get("gpt.log.query"));
        applySettings();
    }

    @Override
    public void saveSettings(@NotNull AIEngineSettings aiEngineSettings) {
        aiEngineSettings.getProperties().put("gemini.token", token);
        aiEngineSettings.getProperties().put("gpt.log.query", logQuery);
        aiEngineSettings.getProperties().put("gpt.model.temperature", temperature);
    }

    protected void applySettings() {
        if (token != null) {
            tokenText.setText(token);
        }
        if (temperature != null) {
            temperatureText.setText(temperature);
        }
        logQueryCheck.setSelection(logQuery);
    }

    @Override
    public void resetSettings(@NotNull AIEngineSettings aiEngineSettings) {

    }

    public boolean isComplete() {
        // Reads the widget, not the token field, so it reflects the text as typed; only an empty
        // token counts as incomplete, and whitespace alone passes.
        return !tokenText.getText().isEmpty();
    }

    protected void createURLInfoLink(@NotNull Composite parent) {
        Link link = UIUtils.createLink(parent,
            NLS.bind(AIUIAdvancedMessages.gemini_preference_page_token_info, this.getApiKeyURL()),
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    UIUtils.openWebBrowser(getApiKeyURL());
                }
            });
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spans both grid columns so the link sits on its own row under the token field.
        gd.horizontalSpan = 2;
        link.setLayoutData(gd);
    }

    /**
     * Subclasses can override this to point the link text and the click at another page, since
     * both call it.
     */
    protected String getApiKeyURL() {
        return API_KEY_URL;
    }
}
