/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IStatus;

/**
 * Told the outcome of a background task.
 */
public interface DBRProgressListener {
    void onTaskFinished(IStatus status);
}
