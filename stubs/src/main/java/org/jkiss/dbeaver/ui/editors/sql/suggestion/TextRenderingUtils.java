/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.suggestion;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;

public class TextRenderingUtils {

    public static int widgetOffset2ModelOffset(ITextViewer viewer, int widgetOffset) {
        return viewer instanceof ITextViewerExtension5 ext5 ? ext5.widgetOffset2ModelOffset(widgetOffset) : widgetOffset;
    }
}
