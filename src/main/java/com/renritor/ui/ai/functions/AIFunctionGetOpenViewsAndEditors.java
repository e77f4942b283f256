/*
 * Builds a plain-text report of the editors and views open on the active workbench page and
 * returns it as an information result. The active page is fetched on the UI thread with a
 * synchronous call and passed back through a one-element array. Everything after that runs on the
 * calling thread. Editors are listed first, each with its title, id and one detail chosen from its
 * input. Views follow, each with its title, id and secondary id when it has one.
 */
package com.renritor.ui.ai.functions;

import java.util.Map;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.IDatabaseEditorInput;
import org.jkiss.utils.CommonUtils;

public class AIFunctionGetOpenViewsAndEditors implements AIFunction {

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        // One-element array used as a writable slot, because the lambda can only capture
        // effectively-final locals.
        IWorkbenchPage[] pageHolder = new IWorkbenchPage[1];
        UIUtils.syncExec(() -> {
            IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
            // With no active window the slot stays null, and the check after the synchronous call
            // turns that into an exception.
            if (window != null)  {
                pageHolder[0] = window.getActivePage();
            }
        });
        IWorkbenchPage activePage = pageHolder[0];
        if (activePage == null) {
            throw new DBException("No active workbench page found");
        }

        StringBuilder res = new StringBuilder();
        res.append("Open Editors:\n");

        IEditorReference[] editors = activePage.getEditorReferences();
        for (IEditorReference editor : editors) {
            res.append("  - ").append(editor.getTitle());
            res.append(" (").append(editor.getId()).append(")");
            try {
                // Checks run in order: a file input wins and shows its workspace path, a database
                // input is used only when its node path is non-empty, and any other non-null input
                // shows its name. A null input adds nothing after the id.
                if (editor.getEditorInput() instanceof IFileEditorInput fileEditorInput) {
                    res.append(" filePath - ").append(fileEditorInput.getFile().getFullPath());
                } else if (editor.getEditorInput() instanceof IDatabaseEditorInput editorInput && CommonUtils.isNotEmpty(editorInput.getNodePath())) {
                    res.append(" nodePath - ").append(editorInput.getNodePath());
                } else if (editor.getEditorInput() != null) {
                    res.append(" - ").append(editor.getEditorInput().getName());
                }
            } catch (PartInitException e) {
                // A failure to get one editor's input aborts the whole report instead of skipping
                // that editor.
                throw new DBException("Error while get open editors", e);
            }
            res.append("\n");
        }

        res.append("\nOpen Views:\n");
        IViewReference[] views = activePage.getViewReferences();
        for (IViewReference view : views) {
            res.append("  - ").append(view.getTitle());
            res.append(" id (").append(view.getId()).append(")");
            // Appended only when non-empty, so a plain single-instance view shows just its title
            // and id.
            if (CommonUtils.isNotEmpty(view.getSecondaryId())) {
                res.append(" secondary id (").append(view.getSecondaryId()).append(")");
            }
            res.append("\n");
        }
        return new AIFunctionResult(AIFunctionType.INFORMATION, res.toString());
    }
}
