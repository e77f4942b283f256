/*
 * Adds a conversation lifetime field to the chat preference form, plus two completion options:
 * whether to format generated queries and which SQL join rule to use. These values go directly to
 * the workbench preference store under fixed keys, not into AISettings, and each load, save and
 * reset first delegates to the parent. The join combo maps to AISqlJoinRule by position. Its items
 * are added in values() order, so a combo index equals the enum ordinal in both directions.
 */
package com.renritor.ui.ai.format;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.AISqlJoinRule;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.format.AIChatConfigurator;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class AIChatConfiguratorPro extends AIChatConfigurator {
    private Text aiConversationTtlText;
    private Button formatQueryCheck;
    private Combo joinTypeCombo;

    /**
     * Builds the storage group without calling the parent: a two-column titled group that holds
     * only the TTL field.
     */
    @Override
    protected void createStorageGroup(Composite composite) {
        Composite group = UIUtils.createTitledComposite(
            composite,
            AIUIAdvancedMessages.gpt_preference_page_advanced_storage_group,
            2,
            GridData.HORIZONTAL_ALIGN_BEGINNING
        );

        // Shows 7 until loadSettings replaces it; the validator then allows only whole numbers
        // from 1 upward.
        aiConversationTtlText = UIUtils.createLabelText(
            group,
            AIUIAdvancedMessages.gpt_preference_page_advanced_storage_conversation_ttl_label,
            String.valueOf(7),
            SWT.BORDER,
            GridDataFactory.fillDefaults().hint(50, -1).create()
        );
        aiConversationTtlText.setToolTipText(AIUIAdvancedMessages.gpt_preference_page_advanced_storage_conversation_ttl_tip);
        aiConversationTtlText.addVerifyListener(new IntegerValidator(1, Integer.MAX_VALUE));
    }

    @Override
    protected void createCompletionGroupSettings(Composite completionGroup) {
        super.createCompletionGroupSettings(completionGroup);
        // Unchecked until loadSettings applies the stored flag, and spans both columns of the
        // completion group.
        formatQueryCheck = UIUtils.createCheckbox(
            completionGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_query_label,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_query_tip,
            false,
            2
        );

        joinTypeCombo = UIUtils.createLabelCombo(
            completionGroup,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_join_label,
            AIUIAdvancedMessages.gpt_preference_page_advanced_format_join_tip, SWT.DROP_DOWN | SWT.READ_ONLY
        );
        joinTypeCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        // Adding titles in enum order is what lets select(ordinal) and getSelectionIndex map
        // straight to AISqlJoinRule.
        for (AISqlJoinRule jr : AISqlJoinRule.values()) {
            joinTypeCombo.add(jr.getTitle());
        }
        // Selects the first rule until loadSettings picks the stored one.
        joinTypeCombo.select(0);
    }

    @Override
    public void loadSettings(AISettings aiSettings) {
        super.loadSettings(aiSettings);
        var store = DBWorkbench.getPlatform().getPreferenceStore();
        // A missing or non-numeric stored TTL is shown as 7.
        aiConversationTtlText.setText(String.valueOf(CommonUtils.toInt(store.getString("qmdb.ai.conversation.ttl"), 7)));
        formatQueryCheck.setSelection(store.getBoolean("ai.formatSqlQuery"));
        // An unrecognised stored name falls back to AISqlJoinRule.DEFAULT; its ordinal is the
        // matching combo index because items were added in enum order.
        AISqlJoinRule jr = CommonUtils.valueOf(AISqlJoinRule.class, store.getString("ai.joinRule"), AISqlJoinRule.DEFAULT);
        joinTypeCombo.select(jr.ordinal());
    }

    @Override
    public void saveSettings(AISettings aiSettings) {
        super.saveSettings(aiSettings);
        var store = DBWorkbench.getPlatform().getPreferenceStore();
        // Stored as the raw field text; loadSettings parses it back, using 7 if it cannot.
        store.setValue("qmdb.ai.conversation.ttl", aiConversationTtlText.getText());
        store.setValue("ai.formatSqlQuery", formatQueryCheck.getSelection());
        // The selected index is turned back into the enum constant and stored by its name, the
        // same form loadSettings reads with valueOf.
        store.setValue("ai.joinRule", CommonUtils.fromOrdinal(AISqlJoinRule.class, joinTypeCombo.getSelectionIndex()).name());
    }

    @Override
    public void resetSettings(AISettings aiSettings) {
        super.resetSettings(aiSettings);
        var store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setToDefault("ai.formatSqlQuery");
        store.setToDefault("ai.joinRule");
    }
}
