/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSSchema;

import java.util.List;

/**
 * The "Tables" folder of a schema; its object is the schema that owns it.
 */
public class DBNDatabaseFolder extends DBNDatabaseNode {
    private final DBSSchema schema;

    public DBNDatabaseFolder(@NotNull DBNNode parentNode, @NotNull DBSSchema schema) {
        super(parentNode);
        this.schema = schema;
    }

    @NotNull
    @Override
    public DBSSchema getObject() {
        return schema;
    }

    @NotNull
    @Override
    public String getNodeName() {
        return "Tables";
    }

    @NotNull
    @Override
    public List<DBNDatabaseItem> getChildren() {
        return schema.getTables().stream().map(t -> new DBNDatabaseItem(this, t)).toList();
    }
}
