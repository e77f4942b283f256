/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

/**
 * The workspace's AI assistant: what the AI can use (its toolboxes).
 */
public class AIAssistant {

    public AIToolboxManager getToolboxManager() {
        return AIToolboxManager.getInstance();
    }
}
