/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public interface DBPProject {

    String getId();

    String getName();

    Path getAbsolutePath();

    DBPWorkspace getWorkspace();

    DBPDataSourceRegistry getDataSourceRegistry();
}
