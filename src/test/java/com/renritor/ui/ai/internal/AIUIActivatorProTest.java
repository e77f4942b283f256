/*
 * Starts the plugin in a fresh temporary workspace and checks that it installs the AI activator
 * and registers the AI preference defaults without overwriting a value saved beforehand. It then
 * shows that a workbench's chat toggle follows the AI-disabled setting while the plugin runs, and
 * stops following it once the plugin is stopped.
 */
package com.renritor.ui.ai.internal;

import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.host.HostLauncher;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class AIUIActivatorProTest {

    @Test
    void startRegistersDefaultsAndFollowsSettingsUntilStopped() throws Exception {
        System.setProperty("host.workspace", Files.createTempDirectory("ws").toString());
        HostPlatform.reset();
        AISettingsManager.getInstance().reload();
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        // Saved before the plugin starts, so the port check after the start proves that
        // registering defaults leaves a value the user saved in place.
        store.setValue("ai.mcp.server.port", 9100);

        HostLauncher.startPlugin();
        assertInstanceOf(AIUIActivatorPro.class, HostLauncher.getActivator());
        assertTrue(store.getBoolean("ai.sendPreviousAnswers"));
        assertTrue(store.getBoolean("ai.enableSuggestion"));
        assertEquals("DEFAULT", store.getString("ai.joinRule"));
        assertFalse(store.getBoolean("ai.mcp.server.enabled"));
        assertEquals(9100, store.getInt("ai.mcp.server.port"), "a value the user saved wins over the default");
        // Dropping the saved value exposes the default that the plugin registered.
        store.setToDefault("ai.mcp.server.port");
        assertEquals(8976, store.getInt("ai.mcp.server.port"));

        Display display = Display.getDefault();
        HostWorkbench workbench = new HostWorkbench(display);
        try {
            AISettings settings = AISettingsManager.getInstance().getSettings();
            settings.setAiDisabled(true);
            AISettingsManager.getInstance().saveSettings(settings);
            assertFalse(workbench.isChatToggleVisible(), "the settings change refreshed the chat toggle");

            // Stopped before AI is turned back on; if the plugin still listened, the toggle would
            // become visible again and the last assertion would fail.
            HostLauncher.stopPlugin();
            settings.setAiDisabled(false);
            AISettingsManager.getInstance().saveSettings(settings);
            assertFalse(workbench.isChatToggleVisible(), "a stopped bundle no longer follows the settings");
        } finally {
            // Disposed in finally so a failed assertion does not leave the workbench shell open
            // for later tests.
            workbench.getShell().dispose();
        }
    }
}
