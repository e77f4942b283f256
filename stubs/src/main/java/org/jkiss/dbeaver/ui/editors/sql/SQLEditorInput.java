/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * A script file opened in the SQL editor with its connection.
 */
public class SQLEditorInput implements IEditorInput {
    private final IFile file;
    private final DBPDataSourceContainer dataSourceContainer;
    private final IResource markerResource;

    public SQLEditorInput(IFile file, DBPDataSourceContainer dataSourceContainer) {
        this.file = file;
        this.dataSourceContainer = dataSourceContainer;
        this.markerResource = SQLEditorUtils.createScriptResource(file);
    }

    /** The resource the editor's problem markers are set on (see SQLEditorUtils.createScriptResource). */
    public IResource getMarkerResource() {
        return markerResource;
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
        return file.getName();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return file.getFullPath().toString();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter == IResource.class || adapter == IFile.class ? adapter.cast(file) : null;
    }
}
