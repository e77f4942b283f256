/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with its columns.
 */
public class DBSEntity extends DBSStructObject {
    private final List<DBSEntityAttribute> attributes = new ArrayList<>();

    public DBSEntity(DBSSchema schema, String name, String description) {
        super(schema, name, description);
    }

    public List<DBSEntityAttribute> getAttributes() {
        return attributes;
    }
}
