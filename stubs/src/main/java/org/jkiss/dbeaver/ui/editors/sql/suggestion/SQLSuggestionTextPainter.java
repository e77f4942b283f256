/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.suggestion;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.jkiss.dbeaver.ui.editors.sql.ghost.SuggestionTextPainter;

/**
 * The SQL editor's suggestion painter; it also serves the older ghost-text calls.
 */
public class SQLSuggestionTextPainter extends SuggestionTextPainter {

    public SQLSuggestionTextPainter(StyledText widget) {
        super(widget);
    }

    public void setFontColor(Color color) {
        setHintColor(color);
    }

    public void setSuggestionBackgroundColor(Color color) {
        setBackgroundColor(color);
    }

    /** Shows the hint at a widget offset. */
    public void showHint(String hint, int widgetOffset) {
        setHint(hint, widgetOffset);
        widget.redraw();
    }
}
