/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.preferences;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A column of the MCP connections page showing and toggling a yes/no setting of each connection.
 */
public class McpBooleanColumn {
    private final TreeViewer viewer;
    private final Predicate<DBPDataSourceContainer> getter;
    private final BiConsumer<DBPDataSourceContainer, Boolean> setter;

    private McpBooleanColumn(TreeViewer viewer, Predicate<DBPDataSourceContainer> getter, BiConsumer<DBPDataSourceContainer, Boolean> setter) {
        this.viewer = viewer;
        this.getter = getter;
        this.setter = setter;
    }

    public static McpBooleanColumn create(
        TreeViewer viewer,
        ViewerColumnController<McpBooleanColumn, Object> columnController,
        String name,
        String description,
        Predicate<DBPDataSourceContainer> getter,
        BiConsumer<DBPDataSourceContainer, Boolean> setter,
        BooleanSupplier visible
    ) {
        McpBooleanColumn column = new McpBooleanColumn(viewer, getter, setter);
        columnController.addColumn(column, name, description, visible, column.new LabelProvider(), column.new Editing());
        return column;
    }

    public boolean getValue(DBPDataSourceContainer dataSource) {
        return getter.test(dataSource);
    }

    public void setValue(DBPDataSourceContainer dataSource, boolean value) {
        setter.accept(dataSource, value);
        viewer.update(dataSource, null);
    }

    private class LabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            return element instanceof DBPDataSourceContainer dataSource ? (getValue(dataSource) ? "[x]" : "[ ]") : "";
        }
    }

    private class Editing extends EditingSupport {
        Editing() {
            super(viewer);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new CheckboxCellEditor(viewer.getTree());
        }

        @Override
        protected boolean canEdit(Object element) {
            return element instanceof DBPDataSourceContainer;
        }

        @Override
        protected Object getValue(Object element) {
            return McpBooleanColumn.this.getValue((DBPDataSourceContainer) element);
        }

        @Override
        protected void setValue(Object element, Object value) {
            McpBooleanColumn.this.setValue((DBPDataSourceContainer) element, Boolean.TRUE.equals(value));
        }
    }
}
