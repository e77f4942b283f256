/*
 * Answers expression property tests for AI actions and returns false for every property while AI
 * is disabled in the settings. Each known property maps to one check: whether the first selected
 * element is an eligible database object, whether the AI suggestion preference is on, or whether
 * the active editor is an entity editor on an eligible object; an unknown property name also
 * yields false.
 */
package com.renritor.ui.ai.commands;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;

public class AIPropertyTester extends PropertyTester {

    /**
     * Property names matched in test; a name used by a calling expression must equal one of these
     * exactly, or the test yields false.
     */
    public static final String CAN_DESCRIBE_OBJECT = "canDescribeObject";
    public static final String ENABLE_AI_SUGGESTION = "enableAiSuggestion";
    public static final String IS_ENTITY_EDITOR = "isEntityEditor";

    public AIPropertyTester() {
    }

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        if (AISettingsManager.getInstance().getSettings().isAiDisabled()) {
            return false;
        }
        return switch (property) {
            case CAN_DESCRIBE_OBJECT -> isObjectEligible(receiver);
            case ENABLE_AI_SUGGESTION -> DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.enableSuggestion");
            case IS_ENTITY_EDITOR -> isEntityEditor();
            default -> false;
        };
    }

    /**
     * Only the first element of a non-empty structured selection is checked; navigator nodes are
     * unwrapped to their object, and any other type leaves the object null, which is passed to
     * AIUtils.isEligible as is.
     */
    private static boolean isObjectEligible(Object receiver) {
        if (receiver instanceof IStructuredSelection selection && !selection.isEmpty()) {
            DBPObject dbObject = null;
            Object firstElement = selection.getFirstElement();
            if (firstElement instanceof DBNDatabaseNode element) {
                dbObject = element.getObject();
            } else if (firstElement instanceof DBSObject element) {
                dbObject = element;
            }
            return AIUtils.isEligible(dbObject);
        }
        return false;
    }

    private static boolean isEntityEditor() {
        // Reads the active editor of the active window's page; the receiver and arguments of the
        // test are not used.
        if (UIUtils.getActiveWorkbenchWindow().getActivePage().getActiveEditor() instanceof EntityEditor entityEditor) {
            return AIUtils.isEligible(entityEditor.getDatabaseObject());
        }
        return false;        
    }


}
