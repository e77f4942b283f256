/*
 * Shows a block of text in a modeless popup with no buttons that closes when the read-only,
 * wrapping text loses focus. The width is fixed at eighty font heights, and the height is whatever
 * the wrapped text needs at that width.
 */
package com.renritor.ui.ai.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.AbstractPopupPanel;

public class AIObjectDescribePopup extends AbstractPopupPanel {

    private final String textContent;

    public AIObjectDescribePopup(@NotNull Shell parentShell, @NotNull String title, @NotNull String textContent) {
        super(parentShell, title);
        this.textContent = textContent;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        Text textControl = new Text(composite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
        textControl.setText(textContent);
        // For a font height of 15 pixels this gives a width of 1200; the height hint is the
        // wrapped text's height at that width, so the whole text fits.
        int width = UIUtils.getFontHeight(composite.getFont()) * 80;
        Point textSize = textControl.computeSize(width, SWT.DEFAULT);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = width;
        gd.heightHint = textSize.y;
        textControl.setLayoutData(gd);

        closeOnFocusLost(new Control[]{textControl});

        return composite;
    }

    /**
     * Left empty so the popup shows no buttons.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

    }

    @Override
    protected boolean isModeless() {
        return true;
    }
}
