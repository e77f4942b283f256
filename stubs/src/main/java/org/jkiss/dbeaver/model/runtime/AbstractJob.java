/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A background job (Eclipse jobs API) that hands its body a host progress monitor.
 */
public abstract class AbstractJob extends Job {

    protected AbstractJob(String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        return run(new DefaultProgressMonitor(monitor));
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);
}
