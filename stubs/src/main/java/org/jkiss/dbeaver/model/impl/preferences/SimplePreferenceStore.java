/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl.preferences;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.utils.CommonUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Preference store with defaults in memory and user values kept in a properties file.
 */
public class SimplePreferenceStore implements DBPPreferenceStore {
    private final Path file;
    private final Properties defaults = new Properties();
    private final Properties values = new Properties();
    private final List<DBPPreferenceListener> listeners = new CopyOnWriteArrayList<>();

    public SimplePreferenceStore(Path file) {
        this.file = file;
        if (file != null && Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read preferences " + file, e);
            }
        }
    }

    @Override
    public boolean contains(String name) {
        return values.containsKey(name) || defaults.containsKey(name);
    }

    @Override
    public boolean isDefault(String name) {
        return !values.containsKey(name);
    }

    @Override
    public String getString(String name) {
        String value = values.getProperty(name);
        return value != null ? value : getDefaultString(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return CommonUtils.toBoolean(getString(name));
    }

    @Override
    public int getInt(String name) {
        return CommonUtils.toInt(getString(name));
    }

    @Override
    public long getLong(String name) {
        try {
            return Long.parseLong(CommonUtils.toString(getString(name), "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public double getDouble(String name) {
        return CommonUtils.toDouble(getString(name), 0.0);
    }

    @Override
    public String getDefaultString(String name) {
        return defaults.getProperty(name, "");
    }

    @Override
    public boolean getDefaultBoolean(String name) {
        return CommonUtils.toBoolean(getDefaultString(name));
    }

    @Override
    public int getDefaultInt(String name) {
        return CommonUtils.toInt(getDefaultString(name));
    }

    @Override
    public void setDefault(String name, Object value) {
        defaults.setProperty(name, String.valueOf(value));
    }

    @Override
    public void setValue(String name, Object value) {
        String oldValue = getString(name);
        String newValue = value == null ? null : String.valueOf(value);
        if (newValue == null || newValue.equals(getDefaultString(name))) {
            values.remove(name);
        } else {
            values.setProperty(name, newValue);
        }
        fireChange(name, oldValue, getString(name));
    }

    @Override
    public void setToDefault(String name) {
        String oldValue = getString(name);
        values.remove(name);
        fireChange(name, oldValue, getString(name));
    }

    private void fireChange(String name, String oldValue, String newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            var event = new DBPPreferenceListener.PreferenceChangeEvent(this, name);
            listeners.forEach(listener -> listener.preferenceChange(event));
        }
    }

    @Override
    public void save() throws IOException {
        if (file != null) {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                values.store(writer, null);
            }
        }
    }

    @Override
    public void addPropertyChangeListener(DBPPreferenceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePropertyChangeListener(DBPPreferenceListener listener) {
        listeners.remove(listener);
    }
}
