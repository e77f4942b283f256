/*
 * Opens a SQL editor: either a new one filled with the supplied text, or the most recent script.
 * Either way it is bound to the current connection when an execution context exists. The navigator
 * context is built on the calling thread. The editor work is queued asynchronously on the UI
 * thread inside a callback, which runs immediately and is also returned in an ACTION result.
 * Errors raised on the UI thread are only logged, so the caller always gets a result.
 */
package com.renritor.ui.ai.functions;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.sql.handlers.SQLEditorHandlerOpenEditor;
import org.jkiss.dbeaver.ui.editors.sql.handlers.SQLNavigatorContext;

public class AIFunctionOpenSQLEditor implements AIFunction {

    private static final Log log = Log.getLog(AIFunctionOpenSQLEditor.class);
    private static final String PARAM_SQL_TEXT = "sqlText";
    private static final String PARAM_NEW_EDITOR = "newEditor";

    public AIFunctionOpenSQLEditor() {
    }

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        // Defaults: empty text and a new editor, so a call with no parameters opens an empty new
        // editor.
        String sqlText = JSONUtils.getString(parameters, PARAM_SQL_TEXT, "");
        boolean newEditor = JSONUtils.getBoolean(parameters, PARAM_NEW_EDITOR, true);

        final SQLNavigatorContext sqlContext;
        if (context.getContext() != null) {
            // With an execution context, the editor is tied to that context's data source
            // container. Otherwise a default navigator context is used.
            sqlContext = new SQLNavigatorContext(context.getContext().getDataSource().getDataSourceContainer(), null);
        } else {
            sqlContext = new SQLNavigatorContext();
        }

        DBRRunnableWithReturn<?> callback = monitor -> {
            UIUtils.asyncExec(() -> {
                try {
                    if (newEditor) {
                        IFile file = SQLEditorHandlerOpenEditor.openNewEditor(sqlContext, null);
                        // The new script file's contents are replaced with the text encoded as
                        // UTF-8. The flags request force and keep-history.
                        file.setContents(sqlText.getBytes(StandardCharsets.UTF_8), true, true, new NullProgressMonitor());
                    } else {
                        // This branch ignores sqlText entirely.
                        SQLEditorHandlerOpenEditor.openRecentScript(UIUtils.getActiveWorkbenchWindow(), sqlContext, null);
                    }
                } catch (CoreException e) {
                    // Only CoreException is caught here, and it is logged on the UI thread after
                    // the function has already returned.
                    log.error(e);
                }
            });
            return null;
        };
        callback.runTask(context.getMonitor());
        // The result text reflects which mode was requested, not whether the queued work
        // succeeded.
        return new AIFunctionResult(AIFunctionType.ACTION, newEditor ? "Open new SQL Editor" : "Open recent SQL Editor", callback);
    }

}
