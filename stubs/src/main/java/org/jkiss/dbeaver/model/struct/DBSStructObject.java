/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * Base of the stand-in model's schemas, tables and columns.
 */
public abstract class DBSStructObject implements DBSObject {
    private final DBSObject parent;
    private final String name;
    private final String description;

    protected DBSStructObject(DBSObject parent, String name, String description) {
        this.parent = parent;
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DBSObject getParentObject() {
        return parent;
    }

    @Override
    public DBPDataSource getDataSource() {
        return parent == null ? null : parent.getDataSource();
    }

    @Override
    public String toString() {
        return name;
    }
}
