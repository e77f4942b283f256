/*
 * Opens the object editor for a table named by the caller. The table is looked up in the AI
 * context through AIUtils. Opening is wrapped in a callback that schedules it asynchronously on
 * the UI thread. The callback is run once immediately and is also returned inside the ACTION
 * result.
 */
package com.renritor.ui.ai.functions;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.actions.NavigatorHandlerObjectOpen;
import org.jkiss.utils.CommonUtils;

public class AIFunctionOpenEntityEditor implements AIFunction {

    private static final String PARAM_OBJECT_NAME = "objectName";

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        String objectName = JSONUtils.getString(parameters, PARAM_OBJECT_NAME);
        if (CommonUtils.isEmpty(objectName)) {
            throw new DBException("Entity ID parameter is required");
        }
        // The lookup happens on the calling thread, before anything is queued for the UI.
        final DBSObject obj = AIUtils.findTableInContext(context, objectName);
        DBRRunnableWithReturn<?> callback = monitor -> {
            // asyncExec lets the callback return at once. The editor opens later on the UI thread,
            // so no error from opening reaches this method.
            UIUtils.asyncExec(() -> NavigatorHandlerObjectOpen.openEntityEditor(obj));
            return null;
        };
        callback.runTask(context.getMonitor());
        return new AIFunctionResult(AIFunctionType.ACTION, "Open editor for " + objectName, callback);
    }

}
