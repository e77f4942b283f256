// Stand-in for the host application: the formatting settings panel of the host's AI configuration page.
// It lays out a left panel (completion group, schema group) and a right panel; subclasses fill them.
// It has no values of its own to load, save or reset.
package org.jkiss.dbeaver.ui.ai.format;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.ai.AISchemaGenerator;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

public class DefaultFormattingConfigurator implements IObjectPropertyConfigurator<AISchemaGenerator, AISettings> {
    protected Composite settingsPanel;

    @Override
    public void createControl(Composite parent, AISchemaGenerator object, Runnable propertyChangeListener) {
        settingsPanel = UIUtils.createComposite(parent, 2);
        settingsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite leftPanel = UIUtils.createComposite(settingsPanel, 1);
        leftPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        createCompletionGroup(leftPanel, propertyChangeListener);
        Composite schemaGroup = UIUtils.createTitledComposite(leftPanel, "Schema", 2, GridData.FILL_HORIZONTAL);
        createSchemaSettings(schemaGroup);
        Composite rightPanel = UIUtils.createComposite(settingsPanel, 1);
        rightPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        createRightPanel(rightPanel);
    }

    protected void createCompletionGroup(Composite leftPanel, Runnable propertyChangeListener) {
    }

    protected void createSchemaSettings(Composite schemaGroup) {
    }

    protected void createRightPanel(Composite rightPanel) {
    }

    @Override
    public void loadSettings(AISettings aiSettings) {
    }

    @Override
    public void saveSettings(AISettings aiSettings) {
    }

    @Override
    public void resetSettings(AISettings aiSettings) {
    }

    @Override
    public boolean isComplete() {
        return true;
    }
}
