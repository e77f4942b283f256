/*
 * Adds MCP settings controls to a data source's AI preference page and ties them to the page's
 * load and save steps. createControl builds the controls only when McpUIUtils reports MCP support;
 * without them, loading and saving do nothing. createControl must run before loadSettings and
 * saveSettings, which use the settings object and composite it stores.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.ui.ai.mcp.McpDataSourceSettings;
import com.renritor.ui.ai.mcp.McpUIUtils;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.ai.preferences.PrefPageDataSourceAI;

public class ProAIConnectionConfigurator implements IObjectPropertyConfigurator<AIContextSettingsDataSource, PrefPageDataSourceAI> {
    private AIContextSettingsDataSource settings;
    private McpDataSourceSettings mcpSettings;
    private Composite settingsContent;

    @Override
    public void createControl(Composite parent, AIContextSettingsDataSource settings, Runnable propertyChangeListener) {
        this.settings = settings;
        this.settingsContent = parent;

        if (McpUIUtils.isAvailable()) {
            mcpSettings = new McpDataSourceSettings(settings.getDataSourceContainer());
            mcpSettings.createControls(parent);
        }
    }

    @Override
    public void loadSettings(PrefPageDataSourceAI page) {
        if (mcpSettings != null) {
            // Moves the composite given to createControl into the page's MCP group, gives it a
            // horizontal-fill layout and places it last among its siblings. The values are then
            // loaded and the page is laid out again.
            settingsContent.setParent(page.getMcpSettingsGroup());
            settingsContent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
            settingsContent.moveBelow(null);

            mcpSettings.load(settings);
            page.updateMcpSettingsLayout();
        }
    }

    @Override
    public void saveSettings(PrefPageDataSourceAI page) {
        if (mcpSettings != null) {
            mcpSettings.save(settings);
        }
    }

    @Override
    public void resetSettings(PrefPageDataSourceAI page) {
    }

    @Override
    public boolean isComplete() {
        // Always reports complete, so these settings never block the page.
        return true;
    }
}
