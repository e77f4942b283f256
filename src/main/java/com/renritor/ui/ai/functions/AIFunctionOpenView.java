/*
 * Shows a workbench view by id. The view is first opened synchronously on the UI thread, to
 * confirm the id resolves and to get the view's title. Any failure there is logged, and the empty
 * slot then becomes a DBException. A callback that shows the same view again asynchronously is
 * then run immediately and returned in an ACTION result labelled with the view's title.
 */
package com.renritor.ui.ai.functions;

import java.util.Map;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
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
import org.jkiss.utils.CommonUtils;

public class AIFunctionOpenView implements AIFunction {

    private static final Log log = Log.getLog(AIFunctionOpenView.class);
    private static final String PARAM_VIEW_ID = "viewId";

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        String viewId = JSONUtils.getString(parameters, PARAM_VIEW_ID);
        if (CommonUtils.isEmpty(viewId)) {
            throw new DBException("View ID parameter is missing");
        }

        // One-element slot filled from inside the synchronous UI lambda.
        IViewPart[] view = new IViewPart[1];

        UIUtils.syncExec(() -> {
            try {
                IWorkbenchWindow workbenchWindow = UIUtils.getActiveWorkbenchWindow();
                IWorkbenchPage activePage = workbenchWindow.getActivePage();
                if (activePage != null) {
                    // showView creates the view if needed and brings it to the front.
                    view[0] = activePage.showView(viewId);
                } else {
                    log.error("No active workbench page found");
                }
            } catch (PartInitException e) {
                log.error("Failed to open view: " + viewId, e);
            }
        });

        // The slot is null both when there is no active page and when showView threw, since both
        // cases were only logged.
        if (view[0] == null) {
            throw new DBException("Can't found any view for ID '" + viewId + "'");
        }

        DBRRunnableWithReturn<?> callback = monitor -> {
            UIUtils.asyncExec(() -> {
                try {
                    IWorkbenchWindow workbenchWindow = UIUtils.getActiveWorkbenchWindow();
                    IWorkbenchPage activePage = workbenchWindow.getActivePage();
                    if (activePage != null) {
                        // This repeats the showView from the synchronous step, running later on
                        // the UI thread.
                        activePage.showView(viewId);
                    } else {
                        log.error("No active workbench page found");
                    }
                } catch (PartInitException e) {
                    log.error("Failed to open view: " + viewId, e);
                }
            });
            return null;
        };
        callback.runTask(context.getMonitor());
        // The title comes from the view opened in the synchronous step.
        return new AIFunctionResult(AIFunctionType.ACTION, "Open view " + view[0].getTitle(), callback);
    }

}
