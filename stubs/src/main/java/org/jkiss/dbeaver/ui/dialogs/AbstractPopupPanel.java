/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import java.util.Arrays;

/**
 * A small titled popup dialog; a modeless one does not block the caller of open().
 */
public abstract class AbstractPopupPanel extends Dialog {
    private final String title;

    protected AbstractPopupPanel(Shell parentShell, String title) {
        super(parentShell);
        this.title = title;
        setShellStyle(SWT.RESIZE | SWT.ON_TOP | SWT.TITLE | SWT.CLOSE | (isModeless() ? SWT.MODELESS : SWT.APPLICATION_MODAL));
        setBlockOnOpen(!isModeless());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        return (Composite) super.createDialogArea(parent);
    }

    /**
     * Closes the popup once focus leaves the given controls for a control outside of them.
     */
    protected void closeOnFocusLost(Control[] controls) {
        FocusAdapter listener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                e.display.asyncExec(() -> {
                    Shell shell = getShell();
                    if (shell == null || shell.isDisposed()) {
                        return;
                    }
                    Control focus = e.display.getFocusControl();
                    if (focus == null || !Arrays.asList(controls).contains(focus)) {
                        close();
                    }
                });
            }
        };
        for (Control control : controls) {
            control.addFocusListener(listener);
        }
    }

    protected boolean isModeless() {
        return false;
    }
}
