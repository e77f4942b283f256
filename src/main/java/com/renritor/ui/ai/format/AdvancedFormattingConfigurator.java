/*
 * Extends the default schema-formatting preference panel with completion, schema-detail,
 * sample-data and RAG controls. createControl picks up a workbench preference container stored on
 * the parent, so the function-info link can open the tools page inside an existing dialog. Most
 * values go to the workbench preference store under fixed keys. Only the RAG flag lives in the
 * AISettings object passed to load and save. saveSettings caps the sample row count at the maximum
 * and writes the capped value back into its field.
 */
package com.renritor.ui.ai.format;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.ai.AISchemaGenerator;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.format.DefaultFormattingConfigurator;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class AdvancedFormattingConfigurator extends DefaultFormattingConfigurator {

    private Button sendConstraintsCheck;
    private Button sendForeignKeysCheck;
    private Button enableAISuggestion;
    private Text sampleRowsCountText;
    private Text maxSampleRowsCountText;
    private Button ragEnabledButton;
    /**
     * Set only when the parent composite carries a workbench preference container under that
     * interface's class name; the link handler reads it at click time to choose how to open the
     * tools page.
     */
    private IWorkbenchPreferenceContainer pageContainer;

    @Override
    public void createControl(Composite parent, AISchemaGenerator object, Runnable propertyChangeListener) {
        // Looks up the container that a preference dialog may attach to the parent, keyed by the
        // interface's class name.
        Object preferenceContainer = parent.getData(IWorkbenchPreferenceContainer.class.getName());
        if (preferenceContainer instanceof IWorkbenchPreferenceContainer workbenchPreferenceContainer) {
            pageContainer = workbenchPreferenceContainer;
        }
        super.createControl(parent, object, propertyChangeListener);
        // Copies the layout data the parent set on settingsPanel and widens it to span two columns
        // and two rows; the cast requires that layout data to be GridData.
        GridData gridData = GridDataFactory.createFrom((GridData) settingsPanel.getLayoutData())
            .span(2, 2)
            .create();
        settingsPanel.setLayoutData(gridData);
    }

    @Override
    protected void createRightPanel(Composite rightPanel) {
        super.createRightPanel(rightPanel);
        // The sample-data group is added below the superclass's right-panel content, then the RAG group.
        createSampleDataSettings(rightPanel);
        createRAGSettings(rightPanel);
    }

    @Override
    public void loadSettings(AISettings aiSettings) {
        super.loadSettings(aiSettings);
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        enableAISuggestion.setSelection(store.getBoolean("ai.enableSuggestion"));
        sendForeignKeysCheck.setSelection(store.getBoolean("ai.useForeignKeys"));
        sendConstraintsCheck.setSelection(store.getBoolean("ai.useConstraints"));
        // Both row counts are read as ints from the store, so the fields show whatever defaults
        // the store holds when nothing was saved.
        sampleRowsCountText.setText(String.valueOf(store.getInt("ai.sampleRowsCount")));
        maxSampleRowsCountText.setText(String.valueOf(store.getInt("ai.maxSampleRowsCount")));
        // Guarded in case the RAG checkbox was not created; the property falls back to false when
        // it is absent.
        if (ragEnabledButton != null) {
            ragEnabledButton.setSelection((Boolean) aiSettings.getProperty("ai.rag.enabled", false));
        }
    }

    /**
     * Builds a one-column titled group around a two-column composite whose only control is the
     * suggestion checkbox, checked by default until loadSettings applies the stored value.
     */
    protected void createCompletionGroup(Composite leftPanel, Runnable propertyChangeListener) {
        var completionGroup = UIUtils.createTitledComposite(leftPanel,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_group, 1,
            GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);

        var completionComposite = UIUtils.createComposite(completionGroup, 2);
        completionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        enableAISuggestion = UIUtils.createCheckbox(
            completionComposite,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_enable_ai_suggestion_label,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_enable_ai_suggestion_tip,
            true, 2
        );
    }

    /**
     * Builds a two-column group with the row-count and maximum fields, followed by a full-width
     * row holding an info icon and a link to the tools preference page.
     */
    private void createSampleDataSettings(Composite rightPanel) {
        Composite sampleDataGroup = UIUtils.createTitledComposite(
            rightPanel,
            AIUIAdvancedMessages.gpt_preference_page_advanced_sample_data_group,
            2,
            GridData.FILL_HORIZONTAL,
            SWT.DEFAULT,
            1
        );
        sampleDataGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

        sampleRowsCountText = UIUtils.createLabelText(
            sampleDataGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_sample_data_row_count_label,
            String.valueOf(10),
            SWT.BORDER,
            GridDataFactory.fillDefaults().hint(50, -1).create()
        );
        sampleRowsCountText.setToolTipText(
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_sample_data_row_count_tip);
        // Accepts zero or any positive whole number.
        sampleRowsCountText.addVerifyListener(new IntegerValidator(0, Integer.MAX_VALUE));

        maxSampleRowsCountText = UIUtils.createLabelText(
            sampleDataGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_max_sample_data_row_count_label,
            String.valueOf(200),
            SWT.BORDER,
            GridDataFactory.fillDefaults().hint(50, -1).create()
        );
        maxSampleRowsCountText.setToolTipText(
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_max_sample_data_row_count_tip);
        maxSampleRowsCountText.addVerifyListener(new IntegerValidator(0, Integer.MAX_VALUE));

        // A margin-free nested two-column grid spans both columns of the group, so the icon and
        // the wrapping link share one row.
        Composite functionInfoComposite = new Composite(sampleDataGroup, SWT.WRAP);
        GridLayout functionInfoLayout = new GridLayout(2, false);
        functionInfoLayout.marginWidth = 0;
        functionInfoLayout.marginHeight = 0;
        functionInfoComposite.setLayout(functionInfoLayout);
        functionInfoComposite.setLayoutData(
            GridDataFactory.fillDefaults()
                .span(2, 1)
                .grab(true, false)
                .create()
        );

        Label functionInfoIcon = new Label(functionInfoComposite, SWT.NONE);
        functionInfoIcon.setImage(DBeaverIcons.getImage(DBIcon.SMALL_INFO));
        functionInfoIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        Link functionInfoLink = new Link(functionInfoComposite, SWT.WRAP);
        GridData functionInfoLinkLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The 280-pixel width hint gives the wrapping link a set width to wrap at instead of
        // growing with its text.
        functionInfoLinkLayoutData.widthHint = 280;
        // The link label message is passed to NLS.bind as the first argument of the info message.
        functionInfoLink.setText(
            NLS.bind(
                AIUIAdvancedMessages.gpt_preference_page_advanced_completion_function_info,
                AIUIAdvancedMessages.gpt_preference_page_advanced_completion_function_link
            )
        );
        functionInfoLink.setLayoutData(functionInfoLinkLayoutData);
        functionInfoLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Inside a preference dialog the tools page opens in that same dialog. Otherwise a new
            // dialog is created on this shell, filtered to show only that page, and opened at
            // once.
            if (pageContainer != null) {
                pageContainer.openPage("com.renritor.preferences.ai.tools", null);
            } else {
                PreferencesUtil.createPreferenceDialogOn(
                    sampleDataGroup.getShell(),
                    "com.renritor.preferences.ai.tools",
                    new String[]{"com.renritor.preferences.ai.tools"},
                    null,
                    0
                ).open();
            }
        }));
    }

    @Override
    protected void createSchemaSettings(Composite schemaGroup) {
        // The foreign-key and constraint checkboxes are added after the parent's schema options;
        // each stays unchecked until loadSettings runs.
        super.createSchemaSettings(schemaGroup);
        sendForeignKeysCheck = UIUtils.createCheckbox(
            schemaGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_foreign_label,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_foreign_tip,
            false,
            2
        );

        sendConstraintsCheck = UIUtils.createCheckbox(
            schemaGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_constrains_label,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_constrains_tip,
            false,
            2
        );
    }

    /**
     * Builds a two-column group holding only the RAG checkbox, which stays unchecked until
     * loadSettings reads the property.
     */
    public void createRAGSettings(Composite rightPanel) {
        Composite schemaGroup = UIUtils.createTitledComposite(
            rightPanel,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_scope_group,
            2,
            GridData.FILL_HORIZONTAL
        );
        schemaGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

        ragEnabledButton = UIUtils.createCheckbox(
            schemaGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_scope_rag_enabled,
            AIUIAdvancedMessages.gpt_preference_page_advanced_completion_scope_rag_enabled_tip,
            false,
            2
        );
    }

    @Override
    public void saveSettings(AISettings aiSettings) {
        super.saveSettings(aiSettings);
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setValue("ai.enableSuggestion", enableAISuggestion.getSelection());
        store.setValue("ai.useForeignKeys", sendForeignKeysCheck.getSelection());
        store.setValue("ai.useConstraints", sendConstraintsCheck.getSelection());

        // Empty or non-numeric text falls back to 10 rows, and to 200 for the maximum; these are
        // the same values the fields start with.
        int sampleRowsCount = CommonUtils.toInt(
            sampleRowsCountText.getText(),
            10
        );
        
        int maxSampleRowsCount = CommonUtils.toInt(
            maxSampleRowsCountText.getText(),
            200
        );
        
        // Keeps the row count at or below the maximum: for example, 500 and 200 become 200 and
        // 200. The field is updated so the form shows what was actually stored.
        if (sampleRowsCount > maxSampleRowsCount) {
            sampleRowsCount = maxSampleRowsCount;
            sampleRowsCountText.setText(String.valueOf(sampleRowsCount));
        }

        store.setValue("ai.sampleRowsCount", sampleRowsCount);
        store.setValue(
            "ai.maxSampleRowsCount",
            maxSampleRowsCount
        );

        // Only the RAG flag is written into aiSettings; every value above goes to the preference
        // store.
        if (ragEnabledButton != null) {
            aiSettings.setProperty("ai.rag.enabled", ragEnabledButton.getSelection());
        }
    }

    @Override
    public void resetSettings(AISettings aiSettings) {
        // Restores to their defaults the five store keys this class writes in saveSettings.
        super.resetSettings(aiSettings);
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setToDefault("ai.useConstraints");
        store.setToDefault("ai.useForeignKeys");
        store.setToDefault("ai.sampleRowsCount");
        store.setToDefault("ai.maxSampleRowsCount");
        store.setToDefault("ai.enableSuggestion");
    }

    @Override
    public boolean isComplete() {
        return super.isComplete();
    }
}
