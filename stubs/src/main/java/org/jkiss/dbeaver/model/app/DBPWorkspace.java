/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.rcp.RCPProject;

import java.nio.file.Path;
import java.util.List;

public interface DBPWorkspace {

    Path getAbsolutePath();

    List<RCPProject> getProjects();

    RCPProject getActiveProject();

    /**
     * Whether the current user holds the named permission. A desktop workspace has a single user, who holds them all.
     */
    boolean hasRealmPermission(String permission);
}
