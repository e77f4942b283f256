// Stand-in for the host application: its defaults for the sample-data settings of the formatting panel
// (the same values the panel's fields start with).
package org.jkiss.dbeaver.ui.ai.format;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class FormattingPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setDefault("ai.sampleRowsCount", 10);
        store.setDefault("ai.maxSampleRowsCount", 200);
    }
}
