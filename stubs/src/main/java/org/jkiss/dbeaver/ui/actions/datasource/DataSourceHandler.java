/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.actions.datasource;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressListener;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Connects a data source in a background job and reports the outcome to a listener.
 */
public class DataSourceHandler {

    public static void connectToDataSource(@Nullable DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, @Nullable DBRProgressListener onFinish) {
        new AbstractJob("Connect to '" + dataSource.getName() + "'") {
            @Override
            protected IStatus run(DBRProgressMonitor jobMonitor) {
                IStatus status;
                try {
                    dataSource.connect(monitor != null ? monitor : jobMonitor, true, true);
                    status = Status.OK_STATUS;
                } catch (Exception e) {
                    status = Status.error("Error connecting to '" + dataSource.getName() + "': " + e.getMessage(), e);
                }
                if (onFinish != null) {
                    onFinish.onTaskFinished(status);
                }
                return Status.OK_STATUS;
            }
        }.schedule();
    }
}
