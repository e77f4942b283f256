/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * A script opened in the SQL editor: its name, its connection and the resource its problem markers are set on.
 */
public class SQLEditorInput implements IEditorInput {
    private final String name;
    private final DBPDataSourceContainer dataSourceContainer;
    private final IResource resource;

    public SQLEditorInput(String name, DBPDataSourceContainer dataSourceContainer) {
        this.name = name;
        this.dataSourceContainer = dataSourceContainer;
        this.resource = SQLEditorUtils.createScriptResource(name);
    }

    /**
     * A script file of a project; its problem markers are set on the file.
     */
    public SQLEditorInput(org.eclipse.core.resources.IFile file, DBPDataSourceContainer dataSourceContainer) {
        this.name = file.getName();
        this.dataSourceContainer = dataSourceContainer;
        this.resource = file;
    }

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter == IResource.class ? adapter.cast(resource) : null;
    }
}
