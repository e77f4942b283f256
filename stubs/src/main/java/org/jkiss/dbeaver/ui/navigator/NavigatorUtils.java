/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.navigator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection helpers of the navigator.
 */
public final class NavigatorUtils {

    private NavigatorUtils() {
    }

    @NotNull
    public static List<DBNNode> getSelectedNodes(@Nullable ISelection selection) {
        List<DBNNode> nodes = new ArrayList<>();
        if (selection instanceof IStructuredSelection structuredSelection) {
            for (Object element : structuredSelection.toList()) {
                if (element instanceof DBNNode node) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    @Nullable
    public static DBNNode getSelectedNode(@Nullable ISelection selection) {
        List<DBNNode> nodes = getSelectedNodes(selection);
        return nodes.isEmpty() ? null : nodes.getFirst();
    }

    /**
     * The object of the active entity editor, if one is active.
     */
    @Nullable
    public static DBSObject getCurrentDatabaseObject() {
        HostWorkbench workbench = HostWorkbench.getInstance();
        if (workbench != null && workbench.getActiveEditor() instanceof EntityEditor editor) {
            return editor.getDatabaseObject();
        }
        return null;
    }
}
