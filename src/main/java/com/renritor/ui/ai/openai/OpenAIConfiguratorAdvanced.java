/*
 * Adds OpenAI-specific options to the default AI configurator: two checkboxes that control whether
 * foreign-key and unique-key/index metadata is sent, a checkbox for formatting generated SQL, and
 * a read-only combo that picks a table join rule. The values are not stored in the AISettings
 * argument but in the platform-wide preference store. loadSettings copies stored values into the
 * widgets, and saveSettings writes them back. Both use the widget fields directly, so
 * createCompletionSettings and createFormattingSettings must run before either one.
 */
package com.renritor.ui.ai.openai;

import com.renritor.model.ai.AICompletionJoinRule;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.gpt3.GPTCompletionEngine;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.sql.ai.preferences.AIConfiguratorDefault;
import org.jkiss.utils.CommonUtils;

public class OpenAIConfiguratorAdvanced extends AIConfiguratorDefault {
    private Button sendForeignKeysCheck;
    private Button sendConstraintsCheck;
    private Button formatQueryCheck;

    private Combo joinTypeCombo;

    public OpenAIConfiguratorAdvanced() {
    }

    @Override
    public void createControl(@NotNull Composite placeholder, GPTCompletionEngine object, @NotNull Runnable propertyChangeListener) {
        // Only delegates, so no widgets are built here.
        super.createControl(placeholder, object, propertyChangeListener);
    }
    protected void createCompletionSettings(Group group, Runnable propertyChangeListener) {
        sendForeignKeysCheck = UIUtils.createCheckbox(
                group, "Send foreign keys information",
                "Send foreign keys information to OpenAI. It makes better completion but consumes more tokens.",
                false, 2);

        sendConstraintsCheck = UIUtils.createCheckbox(
                group, "Send unique keys and indexes information",
                "Send unique Keys and indexes information to OpenAI. It makes better completion but consumes more tokens.",
                false, 2);
    }

    protected void createFormattingSettings(Composite settingsPanel, Runnable propertyChangeListener) {
        Group formattingGroup = UIUtils.createControlGroup(settingsPanel, "Formatting", 2, 0, 5);
        formattingGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        formatQueryCheck = UIUtils.createCheckbox(formattingGroup, "Format SQL query", "Format generated SQL query. Uses database-default case.", false, 2);
        joinTypeCombo = UIUtils.createLabelCombo(formattingGroup, "Table join rule", "join tables according to rule", SWT.DROP_DOWN | SWT.READ_ONLY);
        // Items are added in enum declaration order, so each combo index equals the ordinal of its
        // constant. For example, the third constant has ordinal 2 and sits at index 2.
        // loadSettings and saveSettings both depend on this mapping.
        for (AICompletionJoinRule jr : AICompletionJoinRule.values()) {
            joinTypeCombo.add(jr.getTitle());
        }
        // Preselecting the first item means getSelectionIndex is not -1 if settings are saved
        // before any are loaded.
        joinTypeCombo.select(0);
    }

    @Override
    public void loadSettings(@NotNull AISettings aiSettings) {
        super.loadSettings(aiSettings);
        // These keys live in the global preference store, so the values are shared by every place
        // that reads them, whatever aiSettings holds.
        final DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        sendForeignKeysCheck.setSelection(store.getBoolean("ai.useForeignKeys"));
        sendConstraintsCheck.setSelection(store.getBoolean("ai.useConstraints"));
        formatQueryCheck.setSelection(store.getBoolean("ai.formatSqlQuery"));
        // A missing or unrecognized stored name resolves to the DEFAULT constant given as the
        // fallback, and its ordinal then selects the matching combo item.
        final AICompletionJoinRule jr = CommonUtils.valueOf(AICompletionJoinRule.class, store.getString("ai.joinRule"), AICompletionJoinRule.DEFAULT);
        joinTypeCombo.select(jr.ordinal());
    }


    @Override
    public void saveSettings(@NotNull AISettings settings) {
        super.saveSettings(settings);
        final DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setValue("ai.useForeignKeys", sendForeignKeysCheck.getSelection());
        store.setValue("ai.useConstraints", sendConstraintsCheck.getSelection());
        store.setValue("ai.formatSqlQuery", formatQueryCheck.getSelection());
        // The selected index is turned back into its constant by ordinal, and that constant is
        // stored by name rather than by index.
        store.setValue("ai.joinRule", CommonUtils.fromOrdinal(AICompletionJoinRule.class, joinTypeCombo.getSelectionIndex()).name());
    }
}
