/*
 * Sets the MCP server preference defaults to disabled on DEFAULT_PORT, in the global model store
 * that the MCP classes read.
 */
package com.renritor.ui.ai.mcp;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.ModelPreferences;

public class McpServerPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        var store = ModelPreferences.getPreferences();
        store.setDefault(McpServerPreferences.ENABLED, false);
        store.setDefault(McpServerPreferences.PORT, McpServerPreferences.DEFAULT_PORT);
    }
}
