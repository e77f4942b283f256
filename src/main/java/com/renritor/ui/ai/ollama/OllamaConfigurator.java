/*
 * Builds the settings panel for an Ollama completion engine and moves its values between the
 * widgets and an AIEngineSettings property map. Each widget listener copies its text into a
 * matching string or boolean field, and saveSettings writes those fields, not the widgets, into
 * the map. The Load models button asks the server named by the host field for its models on a
 * background job and fills the model combo on the UI thread. createControl must run before
 * loadSettings or applySettings, since both write to the widgets it creates.
 */
package com.renritor.ui.ai.ollama;

import com.renritor.model.ai.ollama.OllamaAiCompletionEngine;
import com.renritor.ui.ai.openai.AIUIAdvancedMessages;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

public class OllamaConfigurator implements IObjectPropertyConfigurator<DAICompletionEngine<?>, AIEngineSettings> {

    /**
     * These fields mirror the widget contents; the listeners set up in createControl keep them
     * current, and applySettings pushes them back into the widgets.
     */
    private String hostname = "";
    private boolean logQuery = false;
    private Button logQueryCheck;
    private String temperature = "";
    private String model = "";
    private String contextSize = "";
    private Text hostnameText;
    private Text temperatureText;
    private Text contextSizeText;
    private Combo modelCombo;
    private Button listModelsButton;

    public OllamaConfigurator(){

    }
    @Override
    public void createControl(@NotNull Composite parent, DAICompletionEngine<?> object, @NotNull Runnable propertyChangeListener) {
        Composite upperComposite = UIUtils.createComposite(parent, 2);
        upperComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        hostnameText = UIUtils.createLabelText(upperComposite, AIUIAdvancedMessages.ollama_preference_page_hostname, "", SWT.BORDER);
        hostnameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // A host change empties and disables the model combo, because the listed models came from
        // the old server, then re-checks whether listing is possible. The button is created after
        // this listener, so modify events before that skip the reset.
        hostnameText.addModifyListener(e -> {
            hostname = hostnameText.getText();
            if (listModelsButton != null && !listModelsButton.isDisposed()) {
                modelCombo.setItems(new String[0]);
                modelCombo.setEnabled(false);
                updateModel();
            }
        });
        hostnameText.setMessage(AIUIAdvancedMessages.ollama_preference_page_hostname);

        Composite comboComposite = UIUtils.createComposite(parent, 3);
        comboComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        modelCombo = UIUtils.createLabelCombo(comboComposite, AIUIAdvancedMessages.ollama_preference_page_model, "", SWT.BORDER | SWT.READ_ONLY);
        modelCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Stays disabled until a model list is loaded, so the user picks only from names the
        // server reported.
        modelCombo.setEnabled(false);
        modelCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                model = modelCombo.getText();
            }
        });

        listModelsButton = UIUtils.createDialogButton(comboComposite, "Load models", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new AbstractJob("Listing models") {
                    @Override
                    protected IStatus run(DBRProgressMonitor monitor) {
                        try {

                            // Runs off the UI thread; results go through syncExec because SWT
                            // widgets may only be touched on the display thread.
                            List<String> models = OllamaAiCompletionEngine.loadModels(hostname, monitor);
                            UIUtils.syncExec(() -> {
                                modelCombo.setItems(models.toArray(new String[0]));
                                modelCombo.setEnabled(true);
                                // Reselects the saved model if the server still offers it;
                                // otherwise nothing is selected and the model field keeps its old
                                // value until the user picks one.
                                for (int i = 0; i < models.size(); i++) {
                                    if (models.get(i).equals(model)) {
                                        modelCombo.select(i);
                                    }
                                }
                            });


                            return Status.OK_STATUS;
                        } catch (Exception ex) {
                            // The failure is shown in a dialog on the UI thread, and the job
                            // itself still ends with an OK status.
                            UIUtils.syncExec(() -> {
                                DBWorkbench.getPlatformUI().showError("Error reading model list", "Failed to read the model list", ex);
                            });
                        }
                        return Status.OK_STATUS;
                    }
                }.schedule();
            }
        });

        Composite bottomComposite = UIUtils.createComposite(parent, 2);
        bottomComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        contextSizeText = UIUtils.createLabelText(bottomComposite, AIUIAdvancedMessages.ollama_preference_page_context_size, "", SWT.BORDER);
        contextSizeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        contextSizeText.addModifyListener(e -> {
            this.contextSize = contextSizeText.getText();
        });
        contextSizeText.setMessage(AIUIAdvancedMessages.ollama_preference_page_context_size);
        // Limits input to integers, which saveSettings relies on when it parses this text.
        contextSizeText.addVerifyListener(UIUtils.getIntegerVerifyListener(Locale.getDefault()));

        // Temperature is kept and saved as raw text, for example "0.7", not as a number.
        temperatureText = UIUtils.createLabelText(bottomComposite, AIUIAdvancedMessages.ollama_preference_page_temperature, "0.0");
        temperatureText.addVerifyListener(UIUtils.getNumberVerifyListener(Locale.getDefault()));
        temperatureText.addModifyListener(e -> {
            temperature = temperatureText.getText();
        });
        UIUtils.createInfoLabel(bottomComposite, AIUIAdvancedMessages.ollama_preference_page_temperature_info, GridData.FILL_HORIZONTAL, 2);

        logQueryCheck = UIUtils.createCheckbox(bottomComposite, AIUIAdvancedMessages.ollama_preference_page_text_debug, AIUIAdvancedMessages.ollama_preference_page_text_debug_tip, false, 2);
        logQueryCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                logQuery = logQueryCheck.getSelection();
            }
        });

        UIUtils.syncExec(this::applySettings);
    }

    // Model listing is only possible when the host name is a valid URL
    private void updateModel() {
        try {
            new URL(hostname);
            listModelsButton.setEnabled(true);
        } catch (Exception e) {
            listModelsButton.setEnabled(false);
        }
    }

    @Override
    public void loadSettings(@NotNull AIEngineSettings gptSettings) {
        // Touches the widgets, so createControl must have run first.
        hostname = CommonUtils.toString(gptSettings.getProperties().get("ollama.hostname"), "");
        Object size = gptSettings.getProperties().get("ollama.context.size");
        if (size == null) {
            contextSizeText.setText("");
        }
        if (size == null){
            contextSizeText.setText("3000");
            contextSize = "3000";
        }
        // The size may arrive as a Double or an Integer; a Double such as 4096.0 becomes "4096".
        // setText fires the modify listener, which copies the text into contextSize, so
        // applySettings writes the same value back.
        if (size instanceof Double value) {
            contextSizeText.setText(CommonUtils.toString(value.intValue()));
        } else if (size instanceof Integer integer) {
            contextSizeText.setText(integer.toString());
        }
        model = CommonUtils.toString(gptSettings.getProperties().get("ollama.model"), "");
        temperature = CommonUtils.toString(gptSettings.getProperties().get("gpt.model.temperature"), "0.0");
        logQuery = CommonUtils.toBoolean(gptSettings.getProperties().get("gpt.log.query"));
        applySettings();
    }

    @Override
    public void saveSettings(@NotNull AIEngineSettings gptSettings) {
        gptSettings.getProperties().put("ollama.hostname", hostname);
        gptSettings.getProperties().put("ollama.model", model);
        // Stored as an Integer parsed from the text, so contextSize must hold an integer string
        // here; isComplete reports the page incomplete while the field is empty.
        gptSettings.getProperties().put("ollama.context.size", Integer.parseInt(contextSize));
        gptSettings.getProperties().put("gpt.log.query", logQuery);
        gptSettings.getProperties().put("gpt.model.temperature", temperature);
    }

    @Override
    public void resetSettings(@NotNull AIEngineSettings aiEngineSettings) {

    }

    protected void applySettings() {
        // Setting the host text fires its listener, which clears the model combo, so the saved
        // model is added only after this line.
        hostnameText.setText(hostname);
        temperatureText.setText(temperature);
        updateModel();
        // With a valid host URL, the saved model is shown as the combo's only item without
        // contacting the server; the combo stays disabled until models are loaded.
        if (listModelsButton.isEnabled()) {
            modelCombo.setItems(new String[]{model});
            modelCombo.select(0);
        }
        contextSizeText.setText(contextSize);
        logQueryCheck.setSelection(logQuery);
        updateModel();
    }
    @Override
    public boolean isComplete() {
        // Temperature is not checked, and the model is judged by the combo text, which stays empty
        // until a model is shown or selected.
        if (!hostnameText.getText().isEmpty() && !modelCombo.getText().isEmpty() && !contextSizeText.getText().isEmpty()){
            return true;
        }
        return false;
    }
}
