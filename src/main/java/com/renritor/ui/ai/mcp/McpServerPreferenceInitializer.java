package com.renritor.ui.ai.mcp;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.ModelPreferences;

public class McpServerPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        var store = ModelPreferences.getPreferences();
        // Server is off by default. Port 8976 matches the spinner default and performDefaults on
        // the preference page.
        store.setDefault("ai.mcp.server.enabled", false);
        store.setDefault("ai.mcp.server.port", 8976);
    }
}
