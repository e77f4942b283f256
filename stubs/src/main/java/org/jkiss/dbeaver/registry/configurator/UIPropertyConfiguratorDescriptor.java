// Stand-in for the host application: a settings panel class registered for an object class
// (<extension point="org.jkiss.dbeaver.ui.propertyConfigurator"><propertyConfigurator class uiClass/>).
package org.jkiss.dbeaver.registry.configurator;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

public class UIPropertyConfiguratorDescriptor {
    private final String objectClassName;
    private final String configuratorClassName;

    public UIPropertyConfiguratorDescriptor(@NotNull String objectClassName, @NotNull String configuratorClassName) {
        this.objectClassName = objectClassName;
        this.configuratorClassName = configuratorClassName;
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    /** A new panel instance. */
    public Object createConfigurator() throws DBException {
        try {
            return Class.forName(configuratorClassName).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DBException("Cannot create configurator " + configuratorClassName, e);
        }
    }
}
