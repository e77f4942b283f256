/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The older entry to the assistant registry: the assistant of the current workspace.
 */
public class AIAssistantRegistry {
    private static final AIAssistantRegistry INSTANCE = new AIAssistantRegistry();

    public static AIAssistantRegistry getInstance() {
        return INSTANCE;
    }

    public AIAssistant getAssistant() throws DBException {
        if (DBWorkbench.getPlatform().getWorkspace() == null) {
            throw new DBException("No workspace");
        }
        return org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry.getInstance().getAssistant(DBWorkbench.getPlatform().getWorkspace());
    }
}
