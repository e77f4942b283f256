/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.utils.RuntimeUtils;

/**
 * Base of handlers working on the active SQL editor and its execution context.
 */
public abstract class AbstractSchemaHandler extends AbstractHandler {

    protected SQLEditor getEditor(ExecutionEvent event) {
        return RuntimeUtils.getObjectAdapter(HandlerUtil.getActiveEditor(event), SQLEditor.class);
    }

    /** The editor's execution context, or null without a live connection. */
    protected DBCExecutionContext getExecutionContext(SQLEditor editor) {
        return editor == null ? null : editor.getExecutionContext();
    }
}
