/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

@FunctionalInterface
public interface DBRRunnableWithReturn<T> {

    T runTask(DBRProgressMonitor monitor) throws DBException;
}
