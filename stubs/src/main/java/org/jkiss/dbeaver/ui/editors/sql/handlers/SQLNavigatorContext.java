/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.handlers;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Where a new SQL editor belongs: its connection (none for an unbound script) and that connection's project.
 */
public class SQLNavigatorContext {
    private final DBPDataSourceContainer dataSourceContainer;
    private final DBCExecutionContext executionContext;

    public SQLNavigatorContext() {
        this(null, null);
    }

    public SQLNavigatorContext(@Nullable DBPDataSourceContainer dataSourceContainer, @Nullable DBCExecutionContext executionContext) {
        this.dataSourceContainer = dataSourceContainer;
        this.executionContext = executionContext;
    }

    @Nullable
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    @Nullable
    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    public DBPProject getProject() {
        return dataSourceContainer != null ? dataSourceContainer.getProject() : DBWorkbench.getPlatform().getWorkspace().getActiveProject();
    }
}
