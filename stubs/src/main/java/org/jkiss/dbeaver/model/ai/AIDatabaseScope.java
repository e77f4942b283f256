/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

/**
 * Which metadata may be sent to the AI engine.
 */
public enum AIDatabaseScope {
    CURRENT_SCHEMA("Current schema"),
    CURRENT_DATABASE("Current database"),
    CURRENT_DATASOURCE("Whole connection"),
    CUSTOM("Custom");

    private final String title;

    AIDatabaseScope(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
