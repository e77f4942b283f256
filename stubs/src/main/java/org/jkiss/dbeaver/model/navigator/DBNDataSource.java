/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import java.util.List;

/**
 * The node of a connection; listing its children connects it.
 */
public class DBNDataSource extends DBNDatabaseNode {
    private static final Log log = Log.getLog(DBNDataSource.class);

    private final DBPDataSourceContainer dataSourceContainer;

    public DBNDataSource(@NotNull DBPDataSourceContainer dataSourceContainer) {
        super(null);
        this.dataSourceContainer = dataSourceContainer;
    }

    @NotNull
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    @Override
    public DBPDataSource getObject() {
        return dataSourceContainer.getDataSource();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(dataSourceContainer) ? adapter.cast(dataSourceContainer) : super.getAdapter(adapter);
    }

    @NotNull
    @Override
    public String getNodeName() {
        return dataSourceContainer.getName();
    }

    @NotNull
    @Override
    public List<DBNDatabaseItem> getChildren() {
        if (!dataSourceContainer.isConnected()) {
            try {
                dataSourceContainer.connect(new VoidProgressMonitor(), true, true);
            } catch (DBException e) {
                log.error("Cannot connect to " + dataSourceContainer.getName(), e);
            }
        }
        DBPDataSource dataSource = dataSourceContainer.getDataSource();
        return dataSource == null ? List.of() : dataSource.getSchemas().stream().map(s -> new DBNDatabaseItem(this, s)).toList();
    }
}
