/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSimpleExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * What an AI function is called with: the execution context of the current connection (null without one) and a monitor.
 */
public class AIFunctionContext {
    private final DBCExecutionContext context;
    private final DBRProgressMonitor monitor;

    /**
     * The context of that connection; none when it is null or not connected.
     */
    public AIFunctionContext(@Nullable DBPDataSourceContainer dataSourceContainer) {
        this(dataSourceContainer == null || dataSourceContainer.getDataSource() == null
            ? null : new DBCSimpleExecutionContext(dataSourceContainer.getDataSource()), new VoidProgressMonitor());
    }

    public AIFunctionContext(@Nullable DBCExecutionContext context, @NotNull DBRProgressMonitor monitor) {
        this.context = context;
        this.monitor = monitor;
    }

    @Nullable
    public DBCExecutionContext getContext() {
        return context;
    }

    @NotNull
    public DBRProgressMonitor getMonitor() {
        return monitor;
    }
}
