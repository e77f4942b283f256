/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.preferences;

public interface DBPPreferenceListener {

    void preferenceChange(PreferenceChangeEvent event);

    record PreferenceChangeEvent(Object source, String property) {
        public String getProperty() {
            return property;
        }
    }
}
