/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;

/**
 * A text field with a button that picks a file (or, with setOpenFolder, a folder) into it.
 */
public class TextWithOpenFile extends Composite {
    private final Text text;
    private boolean openFolder;

    public TextWithOpenFile(Composite parent, String title, String[] filterExt) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        text = new Text(this, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button button = new Button(this, SWT.PUSH);
        button.setText("...");
        button.addListener(SWT.Selection, e -> {
            String path;
            if (openFolder) {
                DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setText(title);
                dialog.setFilterPath(text.getText());
                path = dialog.open();
            } else {
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                dialog.setText(title);
                dialog.setFilterExtensions(filterExt);
                path = dialog.open();
            }
            if (path != null) {
                text.setText(path);
            }
        });
    }

    public void setOpenFolder(boolean openFolder) {
        this.openFolder = openFolder;
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        text.setText(value);
    }
}
