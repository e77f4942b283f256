// Stand-in for the host application: an AI engine registered in plugin.xml
// (<extension point="org.jkiss.dbeaver.ai.engine"><engine id label engineClass propertiesClass configurator default/>).
package org.jkiss.dbeaver.model.ai.registry;

import com.google.gson.Gson;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;
import org.w3c.dom.Element;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class AIEngineDescriptor {
    private static final Gson GSON = new Gson();
    private final Element config;

    AIEngineDescriptor(@NotNull Element config) {
        this.config = config;
    }

    public String getId() {
        return config.getAttribute("id");
    }

    public String getLabel() {
        return config.getAttribute("label");
    }

    public boolean isDefault() {
        return CommonUtils.toBoolean(config.getAttribute("default"));
    }

    public String getConfiguratorClass() {
        return config.getAttribute("configurator");
    }

    public Object createConfigurator() throws DBException {
        return newInstance(getConfiguratorClass());
    }

    @NotNull
    public AIEngineProperties createPropertiesInstance() throws DBException {
        return (AIEngineProperties) newInstance(config.getAttribute("propertiesClass"));
    }

    /** The engine's saved properties (preference "ai.engine.ID.properties", JSON), or fresh ones. */
    @NotNull
    public AIEngineProperties loadProperties() throws DBException {
        String json = DBWorkbench.getPlatform().getPreferenceStore().getString(prefKey());
        if (CommonUtils.isEmpty(json)) {
            return createPropertiesInstance();
        }
        try {
            return GSON.fromJson(json, createPropertiesInstance().getClass());
        } catch (RuntimeException e) {
            throw new DBException("Bad saved properties of engine " + getId(), e);
        }
    }

    public void saveProperties(@NotNull AIEngineProperties properties) throws DBException {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setValue(prefKey(), GSON.toJson(properties));
        try {
            store.save();
        } catch (IOException e) {
            throw new DBException("Cannot save properties of engine " + getId(), e);
        }
    }

    /** Creates the engine class with its one-argument constructor taking the properties. */
    @NotNull
    public DAICompletionEngine createEngine(@NotNull AIEngineProperties properties) throws DBException {
        try {
            Class<?> engineClass = Class.forName(config.getAttribute("engineClass"));
            for (Constructor<?> c : engineClass.getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(properties)) {
                    return (DAICompletionEngine) c.newInstance(properties);
                }
            }
            throw new DBException("No constructor taking " + properties.getClass().getName() + " in " + engineClass.getName());
        } catch (ReflectiveOperationException e) {
            throw new DBException("Cannot create engine " + getId(), e);
        }
    }

    private String prefKey() {
        return "ai.engine." + getId() + ".properties";
    }

    private static Object newInstance(String className) throws DBException {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DBException("Cannot create " + className, e);
        }
    }
}
