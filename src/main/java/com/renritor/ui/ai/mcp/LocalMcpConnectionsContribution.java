/*
 * Contributes a per-connection MCP enable column to the MCP connections preference page and tells
 * the page when that column should be shown. The column is visible when MCP is available and the
 * global ENABLED server preference is on. Page listeners are wrapped in preference listeners that
 * react only to that key. The identity map links each Runnable to its wrapper so that the wrapper
 * can be unregistered later.
 */
package com.renritor.ui.ai.mcp;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jface.viewers.TreeViewer;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.ui.ai.preferences.McpBooleanColumn;
import org.jkiss.dbeaver.ui.ai.preferences.McpConnectionsPreferencePage;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;

public class LocalMcpConnectionsContribution
    implements McpConnectionsPreferencePage.McpConnectionsPageRegistry.McpConnectionsPageContribution {

    /**
     * Keyed by object identity rather than equals, so two distinct Runnables that are equal still
     * get separate adapters. Access is guarded by this object's monitor through the synchronized
     * add and remove methods.
     */
    private final Map<Runnable, DBPPreferenceListener> visibilityListeners = new IdentityHashMap<>();

    @Override
    public boolean isVisible() {
        return McpUIUtils.isAvailable() && ModelPreferences.getPreferences().getBoolean(McpServerPreferences.ENABLED);
    }

    @Override
    public synchronized void addVisibilityListener(Runnable listener) {
        // Adding the same Runnable again is ignored, so it never gets a second adapter and never
        // runs twice for one change.
        if (visibilityListeners.containsKey(listener)) {
            return;
        }

        var adapter = (DBPPreferenceListener) event -> {
            if (McpServerPreferences.ENABLED.equals(event.getProperty())) {
                listener.run();
            }
        };
        visibilityListeners.put(listener, adapter);
        ModelPreferences.getPreferences().addPropertyChangeListener(adapter);
    }

    @Override
    public synchronized void removeVisibilityListener(Runnable listener) {
        // Removing an unknown Runnable finds no adapter and does nothing.
        var adapter = visibilityListeners.remove(listener);
        if (adapter != null) {
            ModelPreferences.getPreferences().removePropertyChangeListener(adapter);
        }
    }

    @Override
    public McpBooleanColumn createColumns(
        TreeViewer viewer,
        ViewerColumnController<McpBooleanColumn, Object> columnController,
        Function<DBPDataSourceContainer, AIContextSettingsDataSource> settings
    ) {
        // The column reads and writes each connection's MCP flag through the supplied settings
        // function, and it is given this::isVisible as its visibility check.
        return McpBooleanColumn.create(
            viewer,
            columnController,
            AIUIAdvancedMessages.ai_mcp_server_connection_group_server,
            AIUIAdvancedMessages.ai_mcp_server_enable_connection_tip,
            it -> settings.apply(it).isMcpEnabled(),
            (it, value) -> settings.apply(it).setMcpEnabled(value),
            this::isVisible
        );
    }
}
