// Stand-in for the host application: the chat settings panel of the host's AI configuration page.
// It lays out a storage group and a completion group; subclasses fill them. It has no values of its own
// to load, save or reset.
package org.jkiss.dbeaver.ui.ai.format;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

public class AIChatConfigurator implements IObjectPropertyConfigurator<Object, AISettings> {
    protected Composite settingsPanel;

    @Override
    public void createControl(Composite parent, Object object, Runnable propertyChangeListener) {
        settingsPanel = UIUtils.createComposite(parent, 1);
        settingsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        createStorageGroup(settingsPanel);
        Composite completionGroup = UIUtils.createTitledComposite(settingsPanel, "Completion", 2, GridData.HORIZONTAL_ALIGN_BEGINNING);
        createCompletionGroupSettings(completionGroup);
    }

    protected void createStorageGroup(Composite composite) {
    }

    protected void createCompletionGroupSettings(Composite completionGroup) {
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
