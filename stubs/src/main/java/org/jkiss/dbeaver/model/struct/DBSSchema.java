/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import java.util.ArrayList;
import java.util.List;

public class DBSSchema extends DBSStructObject {
    private final List<DBSEntity> tables = new ArrayList<>();

    public DBSSchema(DBSObject parent, String name, String description) {
        super(parent, name, description);
    }

    public List<DBSEntity> getTables() {
        return tables;
    }

    public DBSEntity getTable(String name) {
        return tables.stream().filter(t -> t.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
