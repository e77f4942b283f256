/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

import java.util.List;

/**
 * A live connection: its schemas and their tables.
 */
public interface DBPDataSource extends DBSObject {

    DBPDataSourceContainer getContainer();

    default DBPDataSourceContainer getDataSourceContainer() {
        return getContainer();
    }

    List<DBSSchema> getSchemas();

    default SQLDialect getSQLDialect() {
        return SQLDialect.BASIC;
    }
}
