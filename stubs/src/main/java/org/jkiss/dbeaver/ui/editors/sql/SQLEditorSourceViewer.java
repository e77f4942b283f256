/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The SQL editor's text viewer.
 */
public class SQLEditorSourceViewer extends SourceViewer {
    private final SQLEditor editor;

    public SQLEditorSourceViewer(SQLEditor editor, Composite parent, int styles) {
        super(parent, null, styles);
        this.editor = editor;
    }

    public SQLEditor getSqlEditor() {
        return editor;
    }
}
