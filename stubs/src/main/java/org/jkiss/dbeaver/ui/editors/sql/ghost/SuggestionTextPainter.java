/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.ghost;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

/**
 * Paints a hint (text not in the document) in the editor's widget at an offset, until it is removed,
 * the text changes or the caret moves.
 */
public class SuggestionTextPainter {
    protected final StyledText widget;
    private Color hintColor;
    private Color backgroundColor;
    private String hint;
    private int hintOffset;

    public SuggestionTextPainter(StyledText widget) {
        this.widget = widget;
        widget.addPaintListener(this::paint);
        widget.addCaretListener(e -> {
            if (hint != null && e.caretOffset != hintOffset) removeHint();
        });
        widget.addModifyListener(e -> removeHint());
    }

    public void setHintColor(Color color) {
        this.hintColor = color;
    }

    protected void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    /** Shows the hint at the caret; with redraw the widget repaints at once. */
    public void showHint(String hint, boolean redraw) {
        setHint(hint, widget.getCaretOffset());
        if (redraw) widget.redraw();
    }

    protected void setHint(String hint, int widgetOffset) {
        this.hint = hint;
        this.hintOffset = widgetOffset;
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
        e.gc.setForeground(hintColor != null ? hintColor : widget.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GRAY));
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
