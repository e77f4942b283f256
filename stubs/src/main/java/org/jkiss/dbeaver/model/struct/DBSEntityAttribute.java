/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

/**
 * A table column.
 */
public class DBSEntityAttribute extends DBSStructObject {
    private final String typeName;

    public DBSEntityAttribute(DBSEntity table, String name, String typeName, String description) {
        super(table, name, description);
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
