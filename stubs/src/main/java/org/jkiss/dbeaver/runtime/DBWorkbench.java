/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;
import org.jkiss.dbeaver.ui.host.HostPlatform;

public class DBWorkbench {

    public static DBPPlatform getPlatform() {
        return HostPlatform.getInstance();
    }

    public static DBPPlatformUI getPlatformUI() {
        return HostPlatform.getInstance().getPlatformUI();
    }

    /**
     * Whether the host runs as a distributed (server-backed) application; this desktop stand-in does not.
     */
    public static boolean isDistributed() {
        return false;
    }
}
