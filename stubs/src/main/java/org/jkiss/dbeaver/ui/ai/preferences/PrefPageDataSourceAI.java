/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.preferences;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's connection page for MCP: an MCP group filled by the configurators registered for
 * AIContextSettingsDataSource (plugin.xml point {@value #CONFIGURATOR_POINT},
 * {@code <propertyConfigurator class="org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource" uiClass="..."/>}).
 */
public class PrefPageDataSourceAI extends AbstractPrefPage implements IWorkbenchPropertyPage {
    public static final String CONFIGURATOR_POINT = "org.jkiss.dbeaver.ui.propertyConfigurator";

    private final List<IObjectPropertyConfigurator<AIContextSettingsDataSource, PrefPageDataSourceAI>> configurators = new ArrayList<>();
    private IAdaptable element;
    private DBPDataSourceContainer dataSource;
    private AIContextSettingsDataSource settings;
    private Composite mcpSettingsGroup;

    @Override
    @SuppressWarnings("unchecked")
    protected Control createPreferenceContent(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        dataSource = element == null ? null : element.getAdapter(DBPDataSourceContainer.class);
        if (dataSource == null) {
            UIUtils.createLabel(composite, "No connection selected");
            return composite;
        }
        settings = new AIContextSettingsDataSource(dataSource);
        mcpSettingsGroup = UIUtils.createTitledComposite(composite, "MCP", 1, GridData.FILL_HORIZONTAL);
        UIUtils.setControlVisible(mcpSettingsGroup, false);
        for (Element config : PluginXml.elements(CONFIGURATOR_POINT)) {
            if (AIContextSettingsDataSource.class.getName().equals(config.getAttribute("class"))) {
                var configurator = (IObjectPropertyConfigurator<AIContextSettingsDataSource, PrefPageDataSourceAI>) PluginXml.create(config, "uiClass");
                configurator.createControl(UIUtils.createComposite(composite, 1), settings, () -> {});
                configurator.loadSettings(this);
                configurators.add(configurator);
            }
        }
        return composite;
    }

    public Composite getMcpSettingsGroup() {
        return mcpSettingsGroup;
    }

    public void updateMcpSettingsLayout() {
        UIUtils.setControlVisible(mcpSettingsGroup, true);
        mcpSettingsGroup.getShell().layout(true, true);
    }

    @Override
    public boolean performOk() {
        if (settings == null) {
            return true;
        }
        configurators.forEach(c -> c.saveSettings(this));
        // Other pages of the connection save the other AI settings: only the MCP switch is taken from here
        AIContextSettingsDataSource current = new AIContextSettingsDataSource(dataSource);
        current.setMcpEnabled(settings.isMcpEnabled());
        try {
            current.saveSettings();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError("MCP settings", "Cannot save MCP settings", e);
            return false;
        }
        return true;
    }

    @Override
    protected void performDefaults() {
        configurators.forEach(c -> c.resetSettings(this));
        super.performDefaults();
    }

    @Override
    public IAdaptable getElement() {
        return element;
    }

    @Override
    public void setElement(IAdaptable element) {
        this.element = element;
    }
}
