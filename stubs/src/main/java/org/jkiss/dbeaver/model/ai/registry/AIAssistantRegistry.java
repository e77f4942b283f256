/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.ui.host.PluginXml;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives the AI assistant of a workspace (one per workspace).
 */
public class AIAssistantRegistry {
    private static final AIAssistantRegistry INSTANCE = new AIAssistantRegistry();
    private final Map<DBPWorkspace, AIAssistant> assistants = new WeakHashMap<>();

    public static AIAssistantRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized AIAssistant getAssistant(DBPWorkspace workspace) {
        return assistants.computeIfAbsent(workspace, w -> createAssistant());
    }

    /** The assistant a plug-in registers (extension point org.jkiss.dbeaver.ai.assistant), else the plain one. */
    private static AIAssistant createAssistant() {
        return PluginXml.elements("org.jkiss.dbeaver.ai.assistant").stream().findFirst()
            .map(e -> (AIAssistant) PluginXml.create(e, "class")).orElseGet(AIAssistant::new);
    }
}
