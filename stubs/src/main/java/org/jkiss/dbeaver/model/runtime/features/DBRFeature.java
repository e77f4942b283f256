/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime.features;

import org.jkiss.dbeaver.Log;

import java.util.*;

/**
 * A product feature whose uses are logged (the host would send them to its usage statistics).
 */
public class DBRFeature {
    private static final Log log = Log.getLog(DBRFeature.class);
    private static final List<String> USE_LOG = Collections.synchronizedList(new ArrayList<>());

    private final String id;
    private final String label;

    public DBRFeature(String id) {
        this(id, id);
    }

    private DBRFeature(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public static DBRFeature createCategory(String label, String description) {
        return new DBRFeature(label, label);
    }

    public static DBRFeature createFeature(DBRFeature category, String label) {
        return new DBRFeature(label, label);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void use() {
        use(Map.of());
    }

    public void use(Map<String, Object> parameters) {
        String entry = id + " " + parameters;
        USE_LOG.add(entry);
        log.debug("Feature used: " + entry);
    }

    /**
     * Uses recorded so far, each as "id {parameters}".
     */
    public static List<String> getUseLog() {
        return USE_LOG;
    }
}
