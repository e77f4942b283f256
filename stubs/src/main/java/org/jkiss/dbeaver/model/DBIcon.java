/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

public record DBIcon(String getLocation) implements DBPImage {
    public static final DBIcon SMALL_INFO = new DBIcon("icons/small_info.png");
    public static final DBIcon SMALL_WARNING = new DBIcon("icons/small_warning.png");
    public static final DBIcon TREE_FOLDER = new DBIcon("icons/tree/folder.png");
    public static final DBIcon TREE_INFO = new DBIcon("icons/tree/info.png");
    public static final DBIcon TREE_TABLE = new DBIcon("icons/tree/table.png");
}
