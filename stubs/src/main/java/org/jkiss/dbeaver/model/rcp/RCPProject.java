/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.rcp;

import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.registry.DataSourceRegistry;

import java.nio.file.Path;

/**
 * A project: a folder of the workspace with its connections (read from the project's data-sources.json).
 */
public class RCPProject implements DBPProject {
    private final DBPWorkspace workspace;
    private final String name;
    private final Path folder;
    private DataSourceRegistry dataSourceRegistry;

    public RCPProject(DBPWorkspace workspace, String name, Path folder) {
        this.workspace = workspace;
        this.name = name;
        this.folder = folder;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Path getAbsolutePath() {
        return folder;
    }

    @Override
    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public synchronized DBPDataSourceRegistry getDataSourceRegistry() {
        if (dataSourceRegistry == null) {
            dataSourceRegistry = new DataSourceRegistry(this);
        }
        return dataSourceRegistry;
    }

    /**
     * The project's folder as a workspace resource (see RCPResources).
     */
    public org.eclipse.core.resources.IProject getRootResource() {
        return RCPResources.getProject(name, folder);
    }

    @Override
    public String toString() {
        return name;
    }
}
