/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.utils.CommonUtils;

import java.io.IOException;

/**
 * AI context settings of one connection, kept in the connection's preference store.
 */
public class AIContextSettingsDataSource extends AIContextSettings {
    public static final String PROP_META_TRANSFER = "ai.meta.transferConfirmed";
    public static final String PROP_SCOPE = "ai.meta.scope";
    public static final String PROP_CUSTOM_OBJECTS = "ai.meta.customObjects";
    public static final String PROP_MCP_ENABLED = "ai.mcp.enabled";

    private final DBPDataSourceContainer dataSourceContainer;
    private boolean mcpEnabled;

    public AIContextSettingsDataSource(@NotNull DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
        DBPPreferenceStore store = dataSourceContainer.getPreferenceStore();
        metaTransferConfirmed = store.getBoolean(PROP_META_TRANSFER);
        scope = CommonUtils.valueOf(AIDatabaseScope.class, store.getString(PROP_SCOPE), null);
        String ids = store.getString(PROP_CUSTOM_OBJECTS);
        customObjectIds = CommonUtils.isEmpty(ids) ? null : ids.split("\n");
        mcpEnabled = store.getBoolean(PROP_MCP_ENABLED);
    }

    @NotNull
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    public boolean isMcpEnabled() {
        return mcpEnabled;
    }

    public void setMcpEnabled(boolean mcpEnabled) {
        this.mcpEnabled = mcpEnabled;
    }

    @Override
    public void saveSettings() throws DBException {
        DBPPreferenceStore store = dataSourceContainer.getPreferenceStore();
        store.setValue(PROP_META_TRANSFER, metaTransferConfirmed);
        store.setValue(PROP_SCOPE, scope == null ? "" : scope.name());
        store.setValue(PROP_CUSTOM_OBJECTS, customObjectIds == null ? "" : String.join("\n", customObjectIds));
        store.setValue(PROP_MCP_ENABLED, mcpEnabled);
        try {
            store.save();
        } catch (IOException e) {
            throw new DBException("Cannot save AI settings of " + dataSourceContainer.getName(), e);
        }
    }
}
