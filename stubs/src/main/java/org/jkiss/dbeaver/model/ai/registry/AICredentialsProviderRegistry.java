// Stand-in for the host application: the credentials providers of the AI engines, from plugin.xml.
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.jkiss.utils.CommonUtils;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public class AICredentialsProviderRegistry {
    private static AICredentialsProviderRegistry instance;
    private final List<DBACredentialsProviderDescriptor> providers = new ArrayList<>();

    public static synchronized AICredentialsProviderRegistry getInstance() {
        if (instance == null) {
            instance = new AICredentialsProviderRegistry();
            for (Element e : PluginXml.elements("org.jkiss.dbeaver.ai.credentialsProvider")) {
                instance.addProvider(new DBACredentialsProviderDescriptor(e.getAttribute("id"), e.getAttribute("engine"),
                    e.getAttribute("label"), e.getAttribute("class"), CommonUtils.toBoolean(e.getAttribute("default"))));
            }
        }
        return instance;
    }

    /** Registers a provider (what a plug-in's registration does). */
    public void addProvider(@NotNull DBACredentialsProviderDescriptor provider) {
        providers.add(provider);
    }

    @NotNull
    public List<DBACredentialsProviderDescriptor> getEngineCredentialsProviders(@NotNull String engineId) {
        return providers.stream().filter(p -> p.getEngineId().equals(engineId)).toList();
    }

    @Nullable
    public DBACredentialsProviderDescriptor getCredentialsProviderByID(@Nullable String id) {
        return providers.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }
}
