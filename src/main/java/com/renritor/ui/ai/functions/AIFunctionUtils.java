/*
 * Shared helpers for the AI function classes that resolve the current connection and the project
 * to work in.
 */
package com.renritor.ui.ai.functions;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

final class AIFunctionUtils {

    private AIFunctionUtils() {
    }

    @Nullable
    static DBPDataSourceContainer getCurrentDataSourceContainer(@NotNull AIFunctionContext context) {
        // Returns null when no execution context is set. Otherwise returns the container of the
        // context's data source.
        return context.getContext() == null ? null : context.getContext().getDataSource().getDataSourceContainer();
    }

    @NotNull
    static RCPProject getProject(@NotNull AIFunctionContext context) throws DBException {
        // Declared as Object so that both candidate sources pass through one instanceof check
        // below.
        Object project = null;
        final DBPDataSourceContainer dataSourceContainer = getCurrentDataSourceContainer(context);
        if (dataSourceContainer != null) {
            project = dataSourceContainer.getProject();
        }
        if (project == null) {
            // Fallback when there is no current connection or its container returns no project.
            project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        }
        // Throws when neither source yields an RCPProject.
        if (project instanceof RCPProject rcpProject) {
            return rcpProject;
        }
        throw new DBException("Cannot determine active project for script operations");
    }

}
