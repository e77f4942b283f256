/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.entity;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.navigator.PluginMenuContributions;
import org.jkiss.utils.CommonUtils;

/**
 * Editor of a database object: its name and description and a list of its columns (or, for a schema, its
 * tables). Its context menu holds the commands contributed to {@code popup:} + {@link #ID}.
 */
public class EntityEditor extends EditorPart {
    public static final String ID = "org.jkiss.dbeaver.ui.editors.entity.EntityEditor";

    private DBSObject databaseObject;
    private Table table;

    /**
     * Activates the editor of the object, opening one if there is none.
     */
    public static EntityEditor openEditor(@NotNull DBSObject object) {
        HostWorkbench workbench = HostWorkbench.getInstance();
        for (IEditorPart editor : workbench.getEditors()) {
            if (editor instanceof EntityEditor entityEditor && entityEditor.databaseObject == object) {
                workbench.activate(editor);
                return entityEditor;
            }
        }
        EntityEditor editor = new EntityEditor();
        workbench.openEditor(editor, new EntityEditorInput(object));
        return editor;
    }

    public DBSObject getDatabaseObject() {
        return databaseObject;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        databaseObject = input.getAdapter(DBSObject.class);
        if (databaseObject == null) {
            throw new PartInitException("Not a database object: " + input.getName());
        }
        setSite(site);
        setInput(input);
        setPartName(databaseObject.getName());
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        String title = DBUtils.getObjectTypeName(databaseObject) + " " + DBUtils.getObjectFullName(databaseObject);
        UIUtils.createLabel(composite, CommonUtils.isEmpty(databaseObject.getDescription()) ? title : title + " - " + databaseObject.getDescription());

        table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        for (String name : new String[]{"Name", "Type", "Description"}) {
            new TableColumn(table, SWT.LEFT).setText(name);
        }
        if (databaseObject instanceof DBSEntity entity) {
            for (DBSEntityAttribute column : entity.getAttributes()) {
                new TableItem(table, SWT.NONE).setText(new String[]{
                    column.getName(), CommonUtils.notEmpty(column.getTypeName()), CommonUtils.notEmpty(column.getDescription())});
            }
        } else if (databaseObject instanceof DBSSchema schema) {
            for (DBSEntity entity : schema.getTables()) {
                new TableItem(table, SWT.NONE).setText(new String[]{entity.getName(), "table", CommonUtils.notEmpty(entity.getDescription())});
            }
        }
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(manager -> PluginMenuContributions.fill(manager, "popup:" + ID));
        table.setMenu(menuManager.createContextMenu(table));
        Listener activate = e -> {
            if (HostWorkbench.getInstance().getActivePart() != this) {
                HostWorkbench.getInstance().activate(this);
            }
        };
        table.addListener(SWT.FocusIn, activate);
        table.addListener(SWT.MenuDetect, activate);
    }

    @Override
    public void setFocus() {
        table.setFocus();
    }

    /**
     * Saving does nothing in this stub and isDirty always gives false, unlike DBeaver's entity
     * editor, which reports pending edits of the object as dirty and saves them to the database.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
