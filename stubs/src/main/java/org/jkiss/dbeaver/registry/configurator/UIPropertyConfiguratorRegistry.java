// Stand-in for the host application: the settings panels registered per object class in plugin.xml.
package org.jkiss.dbeaver.registry.configurator;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIPropertyConfiguratorRegistry {
    private static UIPropertyConfiguratorRegistry instance;
    private final Map<String, UIPropertyConfiguratorDescriptor> descriptors = new LinkedHashMap<>();

    public static synchronized UIPropertyConfiguratorRegistry getInstance() {
        if (instance == null) {
            instance = new UIPropertyConfiguratorRegistry();
            for (Element e : PluginXml.elements("org.jkiss.dbeaver.ui.propertyConfigurator")) {
                instance.addDescriptor(new UIPropertyConfiguratorDescriptor(e.getAttribute("class"), e.getAttribute("uiClass")));
            }
        }
        return instance;
    }

    /** Registers a panel (what a plug-in's registration does). */
    public void addDescriptor(@NotNull UIPropertyConfiguratorDescriptor descriptor) {
        descriptors.put(descriptor.getObjectClassName(), descriptor);
    }

    @Nullable
    public UIPropertyConfiguratorDescriptor getDescriptor(@NotNull String objectClassName) {
        return descriptors.get(objectClassName);
    }
}
