/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

/**
 * The execution context of a stand-in connection: its first schema is the default one.
 */
public class DBCSimpleExecutionContext implements DBCExecutionContext, DBCExecutionContextDefaults<DBSObject, DBSSchema> {
    private final DBPDataSource dataSource;

    public DBCSimpleExecutionContext(DBPDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBCExecutionContextDefaults<?, ?> getContextDefaults() {
        return this;
    }

    @Override
    public DBSObject getDefaultCatalog() {
        return null;
    }

    @Override
    public DBSSchema getDefaultSchema() {
        return dataSource.getSchemas().isEmpty() ? null : dataSource.getSchemas().getFirst();
    }
}
