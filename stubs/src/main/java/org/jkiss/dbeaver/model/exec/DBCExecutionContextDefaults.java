/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

/**
 * The catalog and schema an execution context uses for unqualified names.
 */
public interface DBCExecutionContextDefaults<CATALOG extends DBSObject, SCHEMA extends DBSSchema> {

    CATALOG getDefaultCatalog();

    SCHEMA getDefaultSchema();
}
