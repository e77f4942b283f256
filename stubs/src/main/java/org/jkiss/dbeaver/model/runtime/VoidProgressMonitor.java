/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.NullProgressMonitor;

public class VoidProgressMonitor extends DefaultProgressMonitor {
    public static final VoidProgressMonitor INSTANCE = new VoidProgressMonitor();

    public VoidProgressMonitor() {
        super(new NullProgressMonitor());
    }
}
