/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

public interface UIIcon {
    DBIcon ADD = new DBIcon("icons/add.png");
    DBIcon CLEAN = new DBIcon("icons/clean.png");
    DBIcon CONFIGURATION = new DBIcon("icons/configuration.png");
    DBIcon DELETE = new DBIcon("icons/delete.png");
    DBIcon EDIT = new DBIcon("icons/edit.png");
    DBIcon FILTER_CLIPBOARD = new DBIcon("icons/filter_clipboard.png");
    DBIcon LINK_TO_EDITOR = new DBIcon("icons/link_to_editor.png");
    DBIcon LOADING = new DBIcon("icons/loading.png");
    DBIcon REFRESH = new DBIcon("icons/refresh.png");
    DBIcon ROW_ADD = new DBIcon("icons/row_add.png");
    DBIcon ROW_DELETE = new DBIcon("icons/row_delete.png");
    DBIcon SQL_EXECUTE = new DBIcon("icons/sql_execute.png");
}
