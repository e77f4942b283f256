/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.chat;

import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

public class AIChatUtils {
    private static int toggleUpdates;

    /**
     * Re-evaluates the chat toggle of the main window: shown while AI is enabled.
     */
    public static void updateChatToggleContribution() {
        toggleUpdates++;
        HostWorkbench workbench = HostWorkbench.getInstance();
        if (workbench != null) {
            workbench.setChatToggleVisible(!AISettingsManager.getInstance().getSettings().isAiDisabled());
        }
    }

    /**
     * How many times the toggle was re-evaluated (the host's UI tests read it).
     */
    public static int getToggleUpdateCount() {
        return toggleUpdates;
    }
}
