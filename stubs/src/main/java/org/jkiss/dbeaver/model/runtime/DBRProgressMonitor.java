/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

public interface DBRProgressMonitor {

    IProgressMonitor getNestedMonitor();

    default void beginTask(String name, int totalWork) {
        getNestedMonitor().beginTask(name, totalWork);
    }

    default void subTask(String name) {
        getNestedMonitor().subTask(name);
    }

    default void worked(int work) {
        getNestedMonitor().worked(work);
    }

    default void done() {
        getNestedMonitor().done();
    }

    default boolean isCanceled() {
        return getNestedMonitor().isCanceled();
    }
}
