/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

import java.util.List;

/**
 * The node of a schema (holding a "Tables" folder) or of a table (a leaf).
 */
public class DBNDatabaseItem extends DBNDatabaseNode {
    private final DBSObject object;

    public DBNDatabaseItem(@NotNull DBNNode parentNode, @NotNull DBSObject object) {
        super(parentNode);
        this.object = object;
    }

    @NotNull
    @Override
    public DBSObject getObject() {
        return object;
    }

    @NotNull
    @Override
    public String getNodeName() {
        return object.getName();
    }

    @NotNull
    @Override
    public List<? extends DBNNode> getChildren() {
        return object instanceof DBSSchema schema ? List.of(new DBNDatabaseFolder(this, schema)) : List.of();
    }

    @Override
    public boolean hasChildren() {
        return object instanceof DBSSchema;
    }
}
