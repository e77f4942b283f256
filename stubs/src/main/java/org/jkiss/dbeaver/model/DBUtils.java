/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSimpleExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers over the database object model.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * Names of the object and its parents below the data source, outermost first.
     */
    @NotNull
    public static List<String> getObjectPath(@NotNull DBSObject object) {
        List<String> path = new ArrayList<>();
        for (DBSObject o = object; o != null && !(o instanceof DBPDataSource); o = o.getParentObject()) {
            path.add(o.getName());
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Dot-separated name within its connection, e.g. {@code public.orders}.
     */
    @NotNull
    public static String getObjectFullName(@NotNull DBSObject object) {
        return object instanceof DBPDataSource ? object.getName() : String.join(".", getObjectPath(object));
    }

    /**
     * Id unique in the workspace: the connection id followed by the object path, e.g. {@code sales-db/public/orders}.
     */
    @NotNull
    public static String getObjectFullId(@NotNull DBSObject object) {
        DBPDataSource dataSource = object.getDataSource();
        String prefix = dataSource == null ? "" : dataSource.getContainer().getId();
        List<String> path = getObjectPath(object);
        return path.isEmpty() ? prefix : prefix + "/" + String.join("/", path);
    }

    /**
     * The default execution context of the object's connection; null while it is not connected.
     */
    @Nullable
    public static DBCExecutionContext getDefaultContext(@NotNull DBPObject object, boolean meta) {
        DBPDataSource dataSource = object instanceof DBPDataSourceContainer container ? container.getDataSource()
            : object instanceof DBSObject dbsObject ? dbsObject.getDataSource() : null;
        return dataSource == null ? null : new DBCSimpleExecutionContext(dataSource);
    }

    @NotNull
    public static String getObjectTypeName(@NotNull DBPObject object) {
        if (object instanceof DBSEntityAttribute) return "column";
        if (object instanceof DBSEntity) return "table";
        if (object instanceof DBSSchema) return "schema";
        if (object instanceof DBPDataSource || object instanceof DBPDataSourceContainer) return "connection";
        return "object";
    }
}
