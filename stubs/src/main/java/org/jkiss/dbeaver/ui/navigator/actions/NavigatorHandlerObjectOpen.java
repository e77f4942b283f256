/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.navigator.actions;

import org.eclipse.ui.IEditorPart;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;

public class NavigatorHandlerObjectOpen {

    /**
     * Opens (or activates) the entity editor of the object.
     */
    public static IEditorPart openEntityEditor(@NotNull DBSObject object) {
        return EntityEditor.openEditor(object);
    }
}
