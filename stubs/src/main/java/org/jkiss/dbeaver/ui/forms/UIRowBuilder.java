/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.forms;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Adds controls side by side to one row of a panel.
 */
public class UIRowBuilder {
    private final Composite row;

    UIRowBuilder(Composite row) {
        this.row = row;
    }

    public UIRowBuilder control(Function<Composite, ? extends Control> factory) {
        ((GridLayout) row.getLayout()).numColumns++;
        factory.apply(row);
        return this;
    }

    /**
     * The controls the content adds get the hint as their tooltip.
     */
    public UIRowBuilder withHint(String hint, Consumer<UIRowBuilder> content) {
        int first = row.getChildren().length;
        content.accept(this);
        Control[] children = row.getChildren();
        for (int i = first; i < children.length; i++) {
            children[i].setToolTipText(hint);
        }
        return this;
    }
}
