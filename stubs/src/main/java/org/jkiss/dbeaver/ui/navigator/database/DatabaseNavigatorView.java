/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.navigator.database;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.navigator.PluginMenuContributions;

/**
 * The database navigator: connections of the active project, their schemas, "Tables" folders and tables.
 * Expanding a connection connects it; double-clicking a table opens it in an entity editor. The context menu
 * offers connect/disconnect and the commands contributed to {@code popup:} + {@link #VIEW_ID}.
 */
public class DatabaseNavigatorView extends ViewPart {
    public static final String VIEW_ID = "org.jkiss.dbeaver.core.databaseNavigator";

    private TreeViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setUseHashlookup(true);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // Roots are only the connections of the active project, without the connection
                // folders that DBeaver's navigator groups them into.
                return ((DBPProject) input).getDataSourceRegistry().getDataSources().stream().map(DBNDataSource::new).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((DBNNode) element).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((DBNNode) element).getParentNode();
            }

            @Override
            public boolean hasChildren(Object element) {
                return ((DBNNode) element).hasChildren();
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof DBNDataSource node) {
                    DBPDataSourceContainer container = node.getDataSourceContainer();
                    // The connection state is written into the label here, where DBeaver shows it
                    // with the node icon instead.
                    return node.getNodeName() + " (" + container.getDriverName() + (container.isConnected() ? ")" : ", not connected)");
                }
                return ((DBNNode) element).getNodeName();
            }
        });
        viewer.setInput(DBWorkbench.getPlatform().getWorkspace().getActiveProject());
        // Expanding a connection may connect it: show its new state.
        viewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                viewer.getControl().getDisplay().asyncExec(() -> {
                    if (!viewer.getControl().isDisposed()) {
                        viewer.update(event.getElement(), null);
                    }
                });
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
        getSite().setSelectionProvider(viewer);

        viewer.addDoubleClickListener(event -> {
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (element instanceof DBNDatabaseNode node && node.getObject() instanceof DBSEntity table) {
                EntityEditor.openEditor(table);
            } else if (element != null) {
                viewer.setExpandedState(element, !viewer.getExpandedState(element));
            }
        });

        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(manager -> {
            if (viewer.getStructuredSelection().getFirstElement() instanceof DBNDataSource node) {
                DBPDataSourceContainer container = node.getDataSourceContainer();
                // The menu holds only this connect or disconnect action plus the plug-in's
                // contributions, far fewer entries than DBeaver's navigator menu.
                manager.add(new Action(container.isConnected() ? "Disconnect" : "Connect") {
                    @Override
                    public void run() {
                        toggleConnection(node);
                    }
                });
            }
            PluginMenuContributions.fill(manager, "popup:" + VIEW_ID);
        });
        viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
        Listener activate = e -> {
            if (HostWorkbench.getInstance().getActivePart() != this) {
                HostWorkbench.getInstance().activate(this);
            }
        };
        viewer.getControl().addListener(SWT.FocusIn, activate);
        viewer.getControl().addListener(SWT.MenuDetect, activate);
    }

    /**
     * Connecting and disconnecting run synchronously on the UI thread with a VoidProgressMonitor,
     * whereas DBeaver runs them as background jobs with visible progress.
     */
    private void toggleConnection(DBNDataSource node) {
        DBPDataSourceContainer container = node.getDataSourceContainer();
        try {
            if (container.isConnected()) {
                viewer.collapseToLevel(node, TreeViewer.ALL_LEVELS);
                container.disconnect(new VoidProgressMonitor());
            } else {
                container.connect(new VoidProgressMonitor(), true, true);
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError("Connection", "Cannot change the connection state of " + container.getName(), e);
        }
        viewer.refresh(node);
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
