/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.chat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class AIChatUtils {
    /**
     * Re-evaluates the chat toggle of the main window: shown while AI is enabled.
     */
    public static void updateChatToggleContribution() {
        HostWorkbench workbench = HostWorkbench.getInstance();
        if (workbench != null) {
            workbench.setChatToggleVisible(!AISettingsManager.getInstance().getSettings().isAiDisabled());
        }
    }

    /**
     * Lets the user check the schemas and tables of the connection's custom scope; on OK stores their ids
     * in the settings with the custom scope and runs {@code onChange}. Needs the connection's context
     * (the connection must be connected).
     */
    public static boolean chooseCustomScope(
        @NotNull Shell shell,
        @NotNull AIContextSettings settings,
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @NotNull Function<DBPDataSourceContainer, DBCExecutionContext> contextProvider,
        @Nullable Runnable onChange
    ) {
        DBCExecutionContext context = contextProvider.apply(dataSourceContainer);
        if (context == null) {
            DBWorkbench.getPlatformUI().showError("Custom scope", "Connect to '" + dataSourceContainer.getName() + "' to choose its objects");
            return false;
        }
        List<String> checkedIds = settings.getCustomObjectIds() == null ? List.of() : Arrays.asList(settings.getCustomObjectIds());
        List<String> result = new ArrayList<>();
        Dialog dialog = new Dialog(shell) {
            private Tree tree;

            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Custom scope of " + dataSourceContainer.getName());
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                tree = new Tree(area, SWT.CHECK | SWT.BORDER);
                GridData gd = new GridData(GridData.FILL_BOTH);
                gd.widthHint = 350;
                gd.heightHint = 300;
                tree.setLayoutData(gd);
                for (DBSSchema schema : context.getDataSource().getSchemas()) {
                    TreeItem schemaItem = addItem(new TreeItem(tree, SWT.NONE), schema);
                    for (DBSEntity table : schema.getTables()) {
                        addItem(new TreeItem(schemaItem, SWT.NONE), table);
                    }
                    schemaItem.setExpanded(true);
                }
                return area;
            }

            private TreeItem addItem(TreeItem item, DBSObject object) {
                String id = DBUtils.getObjectFullId(object);
                item.setText(object.getName());
                item.setData(id);
                item.setChecked(checkedIds.contains(id));
                return item;
            }

            @Override
            protected void okPressed() {
                for (TreeItem schemaItem : tree.getItems()) {
                    if (schemaItem.getChecked()) {
                        result.add((String) schemaItem.getData());
                    }
                    for (TreeItem tableItem : schemaItem.getItems()) {
                        if (tableItem.getChecked()) {
                            result.add((String) tableItem.getData());
                        }
                    }
                }
                super.okPressed();
            }
        };
        if (dialog.open() != Dialog.OK) {
            return false;
        }
        settings.setCustomObjectIds(result.toArray(new String[0]));
        settings.setScope(AIDatabaseScope.CUSTOM);
        if (onChange != null) {
            onChange.run();
        }
        return true;
    }
}
