/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.preferences;

import java.io.IOException;

public interface DBPPreferenceStore {

    boolean contains(String name);

    boolean isDefault(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    long getLong(String name);

    double getDouble(String name);

    String getDefaultString(String name);

    boolean getDefaultBoolean(String name);

    int getDefaultInt(String name);

    void setDefault(String name, Object value);

    void setValue(String name, Object value);

    void setToDefault(String name);

    void save() throws IOException;

    void addPropertyChangeListener(DBPPreferenceListener listener);

    void removePropertyChangeListener(DBPPreferenceListener listener);
}
