/*
 * Shows the per-connection AI settings page: an enable checkbox, a metadata-scope combo, a
 * custom-scope button and a link to the general AI configuration. The connection comes from the
 * connection wizard's original data source when the page sits in that wizard, and otherwise from
 * the adaptable element. loadPreferences creates the AIContextSettings object that both the
 * custom-scope dialog and savePreferences work on. savePreferences runs on both OK and Apply. When
 * no connection resolves, only the link is built and the setting controls stay null.
 */
package com.renritor.ui.ai.preferences;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.chat.AIChatUtils;
import org.jkiss.dbeaver.ui.dialogs.connection.ConnectionWizard;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.jkiss.utils.CommonUtils;

public class PrefPageDataSourceAI extends AbstractPrefPage implements IWorkbenchPropertyPage {
    public static final String PAGE_ID = "com.renritor.preferences.datasource.ai"; //$NON-NLS-1$

    /**
     * Set by the workbench through setElement; outside the connection wizard this is where the
     * connection is taken from, so it must be set before the page is built.
     */
    private IAdaptable element;

    private Button enableAiCheck;
    private Combo metadataScopeCombo;
    /**
     * Created only in loadPreferences and only when a connection exists; later edits and the final
     * save all go through this one instance.
     */
    private AIContextSettings settings;

    @Override
    protected Control createPreferenceContent(Composite parent) {
        // The page's content is this new single-column composite, which is also the returned
        // control.
        parent = UIUtils.createComposite(parent, 1);

        DBPDataSourceContainer dataSourceContainer = getOriginalDataSourceContainer();
        if (dataSourceContainer != null) {
            Composite settingsGroup = UIUtils.createTitledComposite(parent, "AI settings for the connection", 2, GridData.HORIZONTAL_ALIGN_BEGINNING);
            enableAiCheck = UIUtils.createCheckbox(settingsGroup, "Enable AI for this connection", "Enable sending of database metadata to AI engine(s) for this connection", false, 2);
            metadataScopeCombo = UIUtils.createLabelCombo(settingsGroup, "Metadata scope", "Set of metadata to send to AI by default", SWT.DROP_DOWN | SWT.READ_ONLY);

            // Titles are added in enum declaration order, so a combo index equals the scope's
            // ordinal; loading selects by ordinal and saving maps the index back with fromOrdinal.
            for (AIDatabaseScope scope : AIDatabaseScope.values()) {
                metadataScopeCombo.add(scope.getTitle());
            }

            var scopeButton = UIUtils.createDialogButton(
                settingsGroup,
                "Configure custom scope",
                "Configure custom scope (schemas, tables) available for AI metadata requests",
                UIIcon.CONFIGURATION,
                SelectionListener.widgetSelectedAdapter(selectionEvent -> this.configureCustomScope())
            );
            var gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
            // The button spans both grid columns so it sits on its own row under the combo.
            gd.horizontalSpan = 2;
            scopeButton.setLayoutData(gd);

            loadPreferences(dataSourceContainer.getPreferenceStore());
        }

        UIUtils.createPreferenceLink(parent, "<a>General AI configuration</a>", "org.jkiss.dbeaver.preferences.ai.config", null,
            AISettingsManager.getInstance().getSettings()
        ).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        return parent;
    }

    private void configureCustomScope() {
        var originalDataSourceContainer = getOriginalDataSourceContainer();
        if (originalDataSourceContainer != null) {
            // Passes the page's shared settings object, the same one savePreferences later writes.
            AIChatUtils.chooseCustomScope(
                    getShell(),
                    settings,
                    originalDataSourceContainer,
                    ds -> DBUtils.getDefaultContext(ds, false),
                    null
            );
        }
    }

    private void loadPreferences(DBPPreferenceStore store) {
        DBPDataSourceContainer originalDataSourceContainer = getOriginalDataSourceContainer();
        if (originalDataSourceContainer == null) return;
        settings = new AIContextSettingsDataSource(originalDataSourceContainer);

        enableAiCheck.setSelection(settings.isMetaTransferConfirmed());

        // With no stored scope, AIUtils may fill one in using the connection's default execution
        // context.
        if (settings.getScope() == null) {
            AIUtils.updateScopeSettingsIfNeeded(
                    settings,
                    originalDataSourceContainer,
                    DBUtils.getDefaultContext(originalDataSourceContainer, true)
            );
        }

        // The scope can still be null here; the combo is then left without a selection.
        if (settings.getScope() != null) {
            metadataScopeCombo.select(settings.getScope().ordinal());
        }

        enableAiCheck.setSelection(settings.isMetaTransferConfirmed());
    }

    protected void savePreferences() {
        DBPDataSourceContainer originalDataSourceContainer = getOriginalDataSourceContainer();
        if (originalDataSourceContainer == null) return;

        settings.setMetaTransferConfirmed(enableAiCheck.getSelection());
        int selectionIndex = metadataScopeCombo.getSelectionIndex();
        // A selection index of -1 means nothing is chosen, and the stored scope is then left as it
        // was.
        if (selectionIndex >= 0) {
            settings.setScope(CommonUtils.fromOrdinal(AIDatabaseScope.class, selectionIndex));
        }

        try {
            settings.saveSettings();
        } catch (DBException e) {
            // A save failure is shown in an error dialog and not rethrown, so performOk still
            // returns the superclass result.
            DBWorkbench.getPlatformUI().showError("AI settings save", "Error saving AI settings", e);
        }
    }

    @Override
    public boolean performOk() {
        savePreferences();
        return super.performOk();
    }

    @Override
    protected void performApply() {
        savePreferences();
        super.performApply();
    }

    private DBPDataSourceContainer getOriginalDataSourceContainer() {
        // Inside the connection wizard, the wizard's original data source is used, so the page
        // edits the connection being configured rather than adapting the element.
        if (getContainer() instanceof IWizardContainer wc &&
            wc.getCurrentPage().getWizard() instanceof ConnectionWizard cw) {
            return cw.getOriginalDataSource();
        }
        return element.getAdapter(DBPDataSourceContainer.class);
    }

    @Override
    public IAdaptable getElement() {
        return element;
    }

    @Override
    public void setElement(IAdaptable element) {
        this.element = element;
    }
}
