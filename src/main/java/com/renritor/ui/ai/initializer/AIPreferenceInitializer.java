/*
 * Registers default values for the AI assistant settings in the platform preference store,
 * covering history, suggestions, join rule, constraint and foreign-key use, and SQL formatting.
 * These defaults apply to keys the user has not set.
 */
package com.renritor.ui.ai.initializer;

import com.renritor.model.ai.AICompletionJoinRule;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AIPreferenceInitializer extends AbstractPreferenceInitializer {

    public void initializeDefaultPreferences() {
        DBPPreferenceStore prefStore = DBWorkbench.getPlatform().getPreferenceStore();

        prefStore.setDefault("ai.sendPreviousAnswers", true);
        prefStore.setDefault("ai.enableSuggestion", true);
        // The join rule is stored as the enum constant's name, so readers must turn it back into
        // an AICompletionJoinRule by name.
        prefStore.setDefault("ai.joinRule", AICompletionJoinRule.DEFAULT.name());
        prefStore.setDefault("ai.useConstraints", false);
        prefStore.setDefault("ai.useForeignKeys", false);
        prefStore.setDefault("ai.formatSqlQuery", false);
    }
}
