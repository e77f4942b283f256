/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.ui.DBeaverIcons;

/**
 * An icon followed by a wrapping text, laid out in a grid cell.
 */
public class CInfoLabel extends Composite {
    private final Label imageLabel;
    private final Label textLabel;

    public CInfoLabel(Composite parent, String text, DBPImage image, int widthHint) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        imageLabel = new Label(this, SWT.NONE);
        imageLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        textLabel = new Label(this, SWT.WRAP);
        GridData textData = new GridData(GridData.FILL_HORIZONTAL);
        textData.widthHint = widthHint;
        textLabel.setLayoutData(textData);
        setText(text);
        setImage(image);
        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    public void setText(String text) {
        textLabel.setText(text);
        layout(true);
    }

    public String getText() {
        return textLabel.getText();
    }

    public void setImage(DBPImage image) {
        imageLabel.setImage(image == null ? null : DBeaverIcons.getImage(image));
        layout(true);
    }
}
