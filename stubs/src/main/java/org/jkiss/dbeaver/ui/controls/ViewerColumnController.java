/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Manages the optional columns of a tree viewer: {@link #createColumns()} (re)creates those whose
 * visibility condition holds, after the viewer's own columns.
 */
public class ViewerColumnController<COLUMN, ELEMENT> {
    private final TreeViewer viewer;
    private final List<ColumnInfo<COLUMN>> columns = new ArrayList<>();
    private final List<TreeColumn> createdColumns = new ArrayList<>();

    /**
     * The id is ignored in this stub, so no column layout is remembered between openings;
     * DBeaver's own controller stores each viewer's column settings under this id.
     */
    public ViewerColumnController(String id, TreeViewer viewer) {
        this.viewer = viewer;
    }

    public void addColumn(COLUMN column, String name, String description, BooleanSupplier visible,
                          CellLabelProvider labelProvider, EditingSupport editingSupport) {
        columns.add(new ColumnInfo<>(column, name, description, visible, labelProvider, editingSupport));
    }

    public void createColumns() {
        createdColumns.forEach(TreeColumn::dispose);
        createdColumns.clear();
        for (ColumnInfo<COLUMN> info : columns) {
            if (info.visible().getAsBoolean()) {
                TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.CENTER);
                column.getColumn().setText(info.name());
                column.getColumn().setToolTipText(info.description());
                column.getColumn().setWidth(120);
                column.setLabelProvider(info.labelProvider());
                column.setEditingSupport(info.editingSupport());
                createdColumns.add(column.getColumn());
            }
        }
        viewer.refresh();
    }

    private record ColumnInfo<C>(C column, String name, String description, BooleanSupplier visible,
                                 CellLabelProvider labelProvider, EditingSupport editingSupport) {
    }
}
