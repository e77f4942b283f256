// Stand-in for the host application: its AI configuration preference page - AI on/off, the engine combo
// (engines registered at "org.jkiss.dbeaver.ai.engine") with the chosen engine's settings panel, and the
// chat and formatting panels: those registered (org.jkiss.dbeaver.ui.propertyConfigurator) for the host's base
// panels AIChatConfigurator and DefaultFormattingConfigurator, else the base panels.
package org.jkiss.dbeaver.ui.ai.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.ui.ai.format.AIChatConfigurator;
import org.jkiss.dbeaver.ui.ai.format.DefaultFormattingConfigurator;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrefPageAIConfiguration extends AbstractPrefPage implements IWorkbenchPreferencePage {
    public static final String PAGE_ID = "org.jkiss.dbeaver.preferences.ai.config";
    private static final Log log = Log.getLog(PrefPageAIConfiguration.class);

    /** An engine's panel, created on first choice, with the properties it loaded. */
    private record EnginePanel(Composite composite, IObjectPropertyConfigurator<AIEngineDescriptor, AIEngineProperties> configurator,
                               AIEngineProperties properties) {
    }

    private final List<AIEngineDescriptor> engines = AIEngineRegistry.getInstance().getEngineDescriptors();
    private final Map<String, EnginePanel> enginePanels = new LinkedHashMap<>();
    private final List<IObjectPropertyConfigurator<Object, AISettings>> settingsConfigurators = new ArrayList<>();
    private Button aiDisabledCheck;
    private Combo engineCombo;
    private Composite engineArea;
    @Nullable
    private EnginePanel activePanel;

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        AISettings settings = AISettingsManager.getInstance().getSettings();
        Composite composite = UIUtils.createComposite(parent, 1);
        aiDisabledCheck = UIUtils.createCheckbox(composite, "Disable AI features", settings.isAiDisabled());
        TabFolder tabs = new TabFolder(composite, SWT.TOP);
        tabs.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite engineTab = createTab(tabs, "Engine");
        engineCombo = UIUtils.createLabelCombo(UIUtils.createComposite(engineTab, 2), "Engine", SWT.DROP_DOWN | SWT.READ_ONLY);
        engines.forEach(e -> engineCombo.add(e.getLabel()));
        engineArea = UIUtils.createComposite(engineTab, 1);
        engineArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        engineCombo.addListener(SWT.Selection, e -> showEngine(engines.get(engineCombo.getSelectionIndex())));

        for (Class<?> base : List.of(AIChatConfigurator.class, DefaultFormattingConfigurator.class)) {
            IObjectPropertyConfigurator<Object, AISettings> configurator = createSettingsConfigurator(base);
            Composite tab = createTab(tabs, base == AIChatConfigurator.class ? "Chat" : "Formatting");
            if (getContainer() instanceof IWorkbenchPreferenceContainer container) {
                tab.setData(IWorkbenchPreferenceContainer.class.getName(), container);
            }
            configurator.createControl(tab, null, this::updateValid);
            configurator.loadSettings(settings);
            settingsConfigurators.add(configurator);
        }

        AIEngineDescriptor active = AIEngineRegistry.getInstance().getActiveEngineDescriptor();
        if (active == null && !engines.isEmpty()) {
            active = engines.getFirst();
        }
        if (active != null) {
            engineCombo.select(engines.indexOf(active));
            showEngine(active);
        }
        return composite;
    }

    @SuppressWarnings("unchecked")
    private static IObjectPropertyConfigurator<Object, AISettings> createSettingsConfigurator(Class<?> base) {
        UIPropertyConfiguratorDescriptor descriptor = UIPropertyConfiguratorRegistry.getInstance().getDescriptor(base.getName());
        try {
            return (IObjectPropertyConfigurator<Object, AISettings>) (descriptor != null
                ? descriptor.createConfigurator() : base.getConstructor().newInstance());
        } catch (DBException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the settings panel for " + base.getName(), e);
        }
    }

    private static Composite createTab(TabFolder tabs, String label) {
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(label);
        Composite tab = UIUtils.createComposite(tabs, 1);
        item.setControl(tab);
        return tab;
    }

    /** Shows the engine's panel, creating it and loading the engine's saved properties the first time. */
    @SuppressWarnings("unchecked")
    private void showEngine(AIEngineDescriptor engine) {
        if (activePanel != null) {
            UIUtils.setControlVisible(activePanel.composite(), false);
        }
        EnginePanel panel = enginePanels.get(engine.getId());
        if (panel == null) {
            try {
                Composite composite = UIUtils.createComposite(engineArea, 1);
                composite.setLayoutData(new GridData(GridData.FILL_BOTH));
                var configurator = (IObjectPropertyConfigurator<AIEngineDescriptor, AIEngineProperties>) engine.createConfigurator();
                AIEngineProperties properties = engine.loadProperties();
                configurator.createControl(composite, engine, this::updateValid);
                configurator.loadSettings(properties);
                watchChanges(composite);
                panel = new EnginePanel(composite, configurator, properties);
                enginePanels.put(engine.getId(), panel);
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError("AI engine", "Cannot open the settings of " + engine.getLabel(), e);
                activePanel = null;
                updateValid();
                return;
            }
        }
        UIUtils.setControlVisible(panel.composite(), true);
        activePanel = panel;
        engineArea.layout(true, true);
        updateValid();
    }

    /** Re-checks completeness whenever a field of the panel changes (not every panel reports its changes). */
    private void watchChanges(Control control) {
        if (control instanceof Text || control instanceof Combo) {
            control.addListener(SWT.Modify, e -> updateValid());
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                watchChanges(child);
            }
        }
    }

    private void updateValid() {
        setValid((activePanel == null || activePanel.configurator().isComplete())
            && settingsConfigurators.stream().allMatch(IObjectPropertyConfigurator::isComplete));
    }

    /** Other preference pages stay reachable while no engine is configured yet. */
    @Override
    public boolean okToLeave() {
        return true;
    }

    @Override
    protected void performDefaults() {
        if (activePanel != null) {
            activePanel.configurator().resetSettings(activePanel.properties());
        }
        AISettings settings = AISettingsManager.getInstance().getSettings();
        for (IObjectPropertyConfigurator<Object, AISettings> configurator : settingsConfigurators) {
            configurator.resetSettings(settings);
            configurator.loadSettings(settings);
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        try {
            for (AIEngineDescriptor engine : engines) {
                EnginePanel panel = enginePanels.get(engine.getId());
                if (panel != null) {
                    panel.configurator().saveSettings(panel.properties());
                    engine.saveProperties(panel.properties());
                }
            }
            AISettings settings = AISettingsManager.getInstance().getSettings();
            settings.setAiDisabled(aiDisabledCheck.getSelection());
            if (engineCombo.getSelectionIndex() >= 0) {
                settings.setActiveEngine(engines.get(engineCombo.getSelectionIndex()).getId());
            }
            settingsConfigurators.forEach(c -> c.saveSettings(settings));
            AISettingsManager.getInstance().saveSettings(settings);
            // The chat and formatting panels keep their values in the preference store.
            DBWorkbench.getPlatform().getPreferenceStore().save();
            return true;
        } catch (DBException | java.io.IOException e) {
            log.error(e);
            DBWorkbench.getPlatformUI().showError("AI configuration", "Cannot save the AI settings", e);
            return false;
        }
    }
}
