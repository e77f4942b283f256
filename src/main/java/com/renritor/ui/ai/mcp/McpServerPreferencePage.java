/*
 * Preference page that turns the embedded MCP server on or off and sets its port. The widgets are
 * filled from the global ENABLED and PORT preferences. On OK the controller is reconfigured first,
 * and the preferences are saved only if that succeeds. If it fails, both the preferences and the
 * server are rolled back. The page reports the shared AI settings object as its element and
 * ignores any element set on it.
 */
package com.renritor.ui.ai.mcp;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.io.IOException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;

public class McpServerPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {
    /**
     * The connection settings form uses this id in its link to open this page.
     */
    public static final String PAGE_ID = "com.renritor.preferences.ai.mcp.server";

    private Button enableServerCheck;
    private Spinner portSpinner;

    public McpServerPreferencePage() {
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    public IAdaptable getElement() {
        return AISettingsManager.getInstance().getSettings();
    }

    @Override
    public void setElement(IAdaptable element) {
    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        var composite = UIUtils.createComposite(parent, 1);
        var serverGroup = UIUtils.createTitledComposite(composite, AIUIAdvancedMessages.ai_mcp_server_preferences_group_server, 2, GridData.FILL_HORIZONTAL);
        enableServerCheck = UIUtils.createCheckbox(
            serverGroup,
            AIUIAdvancedMessages.ai_mcp_server_preferences_enable_server,
            AIUIAdvancedMessages.ai_mcp_server_preferences_enable_server_tip,
            false,
            2
        );
        // The port is limited to 1 through 65535, the TCP port range. It shows the default port
        // until loadPreferences sets the stored value.
        portSpinner = UIUtils.createLabelSpinner(
            serverGroup,
            AIUIAdvancedMessages.ai_mcp_server_preferences_port,
            AIUIAdvancedMessages.ai_mcp_server_preferences_port_tip,
            McpServerPreferences.DEFAULT_PORT,
            1,
            65535
        );
        UIUtils.createInfoLabel(serverGroup, AIUIAdvancedMessages.ai_mcp_server_preferences_info, GridData.FILL_HORIZONTAL, 2);

        // The port can be edited only while the server checkbox is selected.
        enableServerCheck.addListener(SWT.Selection, e -> updateEnablement());
        loadPreferences();
        return composite;
    }

    private void loadPreferences() {
        var store = ModelPreferences.getPreferences();
        enableServerCheck.setSelection(store.getBoolean(McpServerPreferences.ENABLED));
        portSpinner.setSelection(store.getInt(McpServerPreferences.PORT));
        updateEnablement();
    }

    private void updateEnablement() {
        portSpinner.setEnabled(enableServerCheck.getSelection());
    }

    @Override
    public boolean performOk() {
        var enabled = enableServerCheck.getSelection();
        var port = portSpinner.getSelection();
        try {
            var controller = McpServerController.getInstance();
            // Holding the controller's monitor keeps other configure, close or shutdown calls from
            // running between the server change and the stored values. The controller's own
            // synchronized methods re-enter the same lock.
            synchronized (controller) {
                var store = ModelPreferences.getPreferences();
                // The old values are read inside the lock, so a rollback restores exactly what was
                // stored before this attempt.
                var previousEnabled = store.getBoolean(McpServerPreferences.ENABLED);
                var previousPort = store.getInt(McpServerPreferences.PORT);
                try {
                    // Configure runs first, so if the server cannot start on the new port, the new
                    // values are never saved.
                    controller.configure(enabled, port);
                    store.setValue(McpServerPreferences.ENABLED, enabled);
                    store.setValue(McpServerPreferences.PORT, port);
                    store.save();
                } catch (IOException | RuntimeException e) {
                    // The rollback restores the old preferences and reconfigures the server to
                    // match them. A failure there is attached as suppressed to the original error,
                    // which is still rethrown.
                    store.setValue(McpServerPreferences.ENABLED, previousEnabled);
                    store.setValue(McpServerPreferences.PORT, previousPort);
                    try {
                        controller.configure(previousEnabled, previousPort);
                        store.save();
                    } catch (IOException | RuntimeException rollbackException) {
                        e.addSuppressed(rollbackException);
                    }
                    throw e;
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // Errors are shown in a dialog, and returning false keeps the page open with the
            // user's entries.
            DBWorkbench.getPlatformUI().showError(
                AIUIAdvancedMessages.ai_mcp_server_preferences_error_title,
                AIUIAdvancedMessages.ai_mcp_server_preferences_error_message,
                e
            );
            return false;
        }
    }

    @Override
    protected void performDefaults() {
        // Only the widgets are reset, to disabled and the default port. Nothing is stored until
        // OK.
        enableServerCheck.setSelection(false);
        portSpinner.setSelection(McpServerPreferences.DEFAULT_PORT);
        updateEnablement();
        super.performDefaults();
    }
}
