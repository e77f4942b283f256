/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import java.util.function.Consumer;

/**
 * Builds a one-column panel of rows.
 */
public class UIPanelBuilder {
    private final Composite panel;

    private UIPanelBuilder(Composite panel) {
        this.panel = panel;
    }

    public static Composite build(Composite parent, Consumer<UIPanelBuilder> content) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));
        content.accept(new UIPanelBuilder(panel));
        return panel;
    }

    public UIPanelBuilder margins(int width, int height) {
        GridLayout layout = (GridLayout) panel.getLayout();
        layout.marginWidth = width;
        layout.marginHeight = height;
        return this;
    }

    public UIPanelBuilder row(Consumer<UIRowBuilder> content) {
        Composite row = new Composite(panel, SWT.NONE);
        GridLayout layout = new GridLayout(0, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        content.accept(new UIRowBuilder(row));
        return this;
    }
}
