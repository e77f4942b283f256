/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.eclipse.core.runtime.IAdaptable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AI settings of the workspace: the on/off switch, the active engine and free-form properties.
 */
public class AISettings implements IAdaptable {
    private boolean aiDisabled;
    private String activeEngine;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public boolean isAiDisabled() {
        return aiDisabled;
    }

    public void setAiDisabled(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }

    public String activeEngine() {
        return activeEngine;
    }

    public void setActiveEngine(String activeEngine) {
        this.activeEngine = activeEngine;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Object getProperty(String name, Object defaultValue) {
        return properties.getOrDefault(name, defaultValue);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
