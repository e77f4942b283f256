/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A connection configuration of a project.
 */
public interface DBPDataSourceContainer extends DBPNamedObject {

    String getId();

    String getDescription();

    String getDriverName();

    DBPProject getProject();

    boolean isConnected();

    boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) throws DBException;

    boolean disconnect(DBRProgressMonitor monitor) throws DBException;

    /**
     * The live connection, or null while not connected.
     */
    DBPDataSource getDataSource();

    /**
     * Connection-specific preferences, falling back to the global store.
     */
    DBPPreferenceStore getPreferenceStore();
}
