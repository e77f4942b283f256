// Stand-in for the host application: the AI engines registered in plugin.xml and the active one.
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public class AIEngineRegistry {
    public static final String EXTENSION_ID = "org.jkiss.dbeaver.ai.engine";
    private static AIEngineRegistry instance;
    private final List<AIEngineDescriptor> engines = new ArrayList<>();

    public static synchronized AIEngineRegistry getInstance() {
        if (instance == null) {
            instance = new AIEngineRegistry();
            // This stub reads the engines once, on the first call, from plugin.xml elements
            // through PluginXml. The host reads its extension point from the Eclipse extension
            // registry instead.
            for (Element e : PluginXml.elements(EXTENSION_ID)) {
                instance.engines.add(new AIEngineDescriptor(e));
            }
        }
        return instance;
    }

    @NotNull
    public List<AIEngineDescriptor> getEngineDescriptors() {
        return engines;
    }

    @Nullable
    public AIEngineDescriptor getEngineDescriptor(@Nullable String id) {
        return engines.stream().filter(e -> e.getId().equals(id)).findFirst().orElse(null);
    }

    /** The engine chosen in the AI settings, or the default engine when none is chosen. */
    @Nullable
    public AIEngineDescriptor getActiveEngineDescriptor() {
        AIEngineDescriptor d = getEngineDescriptor(AISettingsManager.getInstance().getSettings().activeEngine());
        return d != null ? d : engines.stream().filter(AIEngineDescriptor::isDefault).findFirst().orElse(null);
    }

    /**
     * The active engine with its saved properties. Problems (no engine, bad settings) are reported
     * by the returned engine's calls as DBException.
     */
    @NotNull
    public DAICompletionEngine getActiveCompletionEngine() {
        AIEngineDescriptor descriptor = getActiveEngineDescriptor();
        try {
            if (descriptor == null) {
                throw new DBException("No AI engine is registered");
            }
            return descriptor.createEngine(descriptor.loadProperties());
        } catch (DBException e) {
            return new DAICompletionEngine() {
                @NotNull
                @Override
                public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException {
                    throw e;
                }

                @NotNull
                @Override
                public String chat(@NotNull DBRProgressMonitor monitor, @NotNull List<DAIChatMessage> messages) throws DBException {
                    throw e;
                }
            };
        }
    }
}
