/* Stand-in for the host application: the launcher's "New SQL editor" menu entry. */
package org.jkiss.dbeaver.ui.editors.sql.handlers;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

/**
 * Opens a new SQL script bound to the connection selected in the navigator.
 */
public class SQLEditorHandlerNewScript implements Runnable {

    @Override
    public void run() {
        for (IViewPart view : HostWorkbench.getInstance().getViews()) {
            ISelectionProvider provider = view.getSite().getSelectionProvider();
            ISelection selection = provider == null ? null : provider.getSelection();
            if (selection instanceof IStructuredSelection ss && !ss.isEmpty()) {
                Object element = ss.getFirstElement();
                while (element instanceof DBNNode node && !(node instanceof DBNDataSource)) {
                    element = node.getParentNode();
                }
                DBPDataSourceContainer container = element instanceof DBNDataSource ds ? ds.getDataSourceContainer()
                    : element instanceof DBPDataSourceContainer c ? c : null;
                if (container != null) {
                    try {
                        SQLEditorHandlerOpenEditor.openNewEditor(new SQLNavigatorContext(container, null), selection);
                    } catch (Exception e) {
                        DBWorkbench.getPlatformUI().showError("New SQL editor", "Cannot open a new SQL editor", e);
                    }
                    return;
                }
            }
        }
        DBWorkbench.getPlatformUI().showError("New SQL editor", "Select a connection in the navigator first");
    }
}
