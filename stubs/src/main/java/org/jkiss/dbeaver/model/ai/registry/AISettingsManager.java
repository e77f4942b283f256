/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.registry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the AI settings in ai-settings.json in the workspace and tells listeners when they are saved.
 */
public class AISettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static AISettingsManager instance;

    private final List<AISettingsEventListener> listeners = new CopyOnWriteArrayList<>();
    private AISettings settings;

    public static synchronized AISettingsManager getInstance() {
        if (instance == null) {
            instance = new AISettingsManager();
        }
        return instance;
    }

    private static Path getSettingsFile() {
        return DBWorkbench.getPlatform().getWorkspace().getAbsolutePath().resolve("ai-settings.json");
    }

    public synchronized AISettings getSettings() {
        if (settings == null) {
            Path file = getSettingsFile();
            try {
                settings = Files.exists(file) ? GSON.fromJson(Files.readString(file), AISettings.class) : new AISettings();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return settings;
    }

    public void saveSettings() {
        saveSettings(getSettings());
    }

    public void saveSettings(AISettings newSettings) {
        synchronized (this) {
            settings = newSettings;
            try {
                Files.createDirectories(getSettingsFile().getParent());
                Files.writeString(getSettingsFile(), GSON.toJson(newSettings));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        listeners.forEach(listener -> listener.onSettingsUpdate(this));
    }

    /**
     * Forgets the loaded settings, so that they are read again from the current workspace.
     */
    public synchronized void reload() {
        settings = null;
    }

    public void addChangedListener(AISettingsEventListener listener) {
        listeners.add(listener);
    }

    public void removeChangedListener(AISettingsEventListener listener) {
        listeners.remove(listener);
    }
}
