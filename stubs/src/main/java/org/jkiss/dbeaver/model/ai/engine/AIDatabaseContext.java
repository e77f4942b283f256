/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.struct.DBSObject;

import java.util.List;

/**
 * The part of a connection's metadata an AI request may see: a scope over one data source, rooted at a scope
 * object (the schema for CURRENT_SCHEMA) or, for CUSTOM, at a list of objects.
 */
public class AIDatabaseContext {
    private final DBPDataSource dataSource;
    private final AIDatabaseScope scope;
    private final DBSObject scopeObject;
    private final List<DBSObject> customEntities;

    public AIDatabaseContext(@NotNull DBPDataSource dataSource, @NotNull AIDatabaseScope scope,
                             @Nullable DBSObject scopeObject, @Nullable List<DBSObject> customEntities) {
        this.dataSource = dataSource;
        this.scope = scope;
        this.scopeObject = scopeObject;
        this.customEntities = customEntities;
    }

    @NotNull
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @NotNull
    public AIDatabaseScope getScope() {
        return scope;
    }

    @Nullable
    public List<DBSObject> getCustomEntities() {
        return customEntities;
    }

    /**
     * True for objects of this context's data source that lie within its scope.
     */
    public boolean isObjectAllowed(@NotNull DBSObject object) {
        if (object.getDataSource() != dataSource) {
            return false;
        }
        return switch (scope) {
            case CURRENT_DATASOURCE, CURRENT_DATABASE -> true;
            case CURRENT_SCHEMA -> scopeObject == null || isWithin(object, List.of(scopeObject));
            case CUSTOM -> customEntities != null && isWithin(object, customEntities);
        };
    }

    private static boolean isWithin(DBSObject object, List<DBSObject> roots) {
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            if (roots.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
