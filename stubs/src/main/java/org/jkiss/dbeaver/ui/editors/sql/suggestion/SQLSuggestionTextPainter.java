/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.suggestion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

/**
 * The SQL editor's suggestion painter: paints a hint (text not in the document) in the editor's widget at an
 * offset, until it is removed, the text changes or the caret moves.
 */
public class SQLSuggestionTextPainter {
    private final StyledText widget;
    private Color fontColor;
    private Color backgroundColor;
    private String hint;
    private int hintOffset;

    public SQLSuggestionTextPainter(StyledText widget) {
        this.widget = widget;
        widget.addPaintListener(this::paint);
        widget.addCaretListener(e -> {
            if (hint != null && e.caretOffset != hintOffset) removeHint();
        });
        widget.addModifyListener(e -> removeHint());
    }

    public void setFontColor(Color color) {
        this.fontColor = color;
    }

    public void setSuggestionBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    /** Shows the hint at a widget offset. */
    public void showHint(String hint, int widgetOffset) {
        this.hint = hint;
        this.hintOffset = widgetOffset;
        widget.redraw();
    }

    public void removeHint() {
        if (hint != null) {
            hint = null;
            if (!widget.isDisposed()) widget.redraw();
        }
    }

    public String getHint() {
        return hint;
    }

    public int getHintOffset() {
        return hintOffset;
    }

    private void paint(PaintEvent e) {
        if (hint == null || hintOffset > widget.getCharCount()) return;
        Point at = widget.getLocationAtOffset(hintOffset);
        e.gc.setForeground(fontColor != null ? fontColor : widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        int lineHeight = widget.getLineHeight();
        int x = at.x;
        for (String line : hint.split("\\R", -1)) {
            if (backgroundColor != null) {
                e.gc.setBackground(backgroundColor);
                e.gc.drawText(line, x, at.y, false);
            } else {
                e.gc.drawText(line, x, at.y, true);
            }
            at.y += lineHeight;
            x = widget.getLeftMargin() - widget.getHorizontalPixel();
        }
    }
}
