/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * A context statements run in: a connection and its current (default) schema.
 */
public interface DBCExecutionContext {

    DBPDataSource getDataSource();

    DBCExecutionContextDefaults<?, ?> getContextDefaults();
}
