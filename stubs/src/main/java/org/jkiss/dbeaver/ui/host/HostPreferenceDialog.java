// Stand-in for the host application: the launcher's preference dialog, which, as the workbench's own does,
// lets a page switch the open dialog to another page by id (IWorkbenchPreferenceContainer.openPage).
package org.jkiss.dbeaver.ui.host;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.preferences.IWorkingCopyManager;

public class HostPreferenceDialog extends PreferenceDialog implements IWorkbenchPreferenceContainer {

    public HostPreferenceDialog(Shell parentShell, PreferenceManager manager) {
        super(parentShell, manager);
    }

    @Override
    public boolean openPage(String preferencePageId, Object data) {
        for (IPreferenceNode node : getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
            if (node.getId().equals(preferencePageId)) {
                getTreeViewer().setSelection(new StructuredSelection(node), true);
                return true;
            }
        }
        return false;
    }

    /**
     * As the workbench's dialog does for such pages: another page may be chosen while the shown one is invalid
     * when that page allows leaving it (okToLeave).
     */
    @Override
    protected boolean isCurrentPageValid() {
        return getCurrentPage() == null || getCurrentPage().okToLeave();
    }

    /** OK stays disabled while any opened page is invalid. */
    @Override
    public void updateButtons() {
        getButton(IDialogConstants.OK_ID).setEnabled(getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).stream()
            .allMatch(node -> node.getPage() == null || node.getPage().isValid()));
    }

    @Override
    public IWorkingCopyManager getWorkingCopyManager() {
        return null;
    }

    @Override
    public void registerUpdateJob(Job job) {
    }
}
