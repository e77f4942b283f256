/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.utils;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;

/**
 * AI helpers of the host.
 */
public final class AIUtils {

    private AIUtils() {
    }

    /**
     * Whether AI may work on the object: schemas, tables and columns carry the metadata AI describes.
     */
    public static boolean isEligible(@Nullable DBPObject object) {
        return object instanceof DBSSchema || object instanceof DBSEntity || object instanceof DBSEntityAttribute;
    }

    /**
     * Whether the active engine's saved settings are enough to call its provider.
     */
    public static boolean hasValidConfiguration() throws DBException {
        AIEngineDescriptor descriptor = AIEngineRegistry.getInstance().getActiveEngineDescriptor();
        return descriptor != null && descriptor.loadProperties().isValidConfiguration();
    }

    /**
     * Gives settings without a scope the default one: the current schema when the context has a default schema,
     * the whole connection otherwise.
     */
    public static void updateScopeSettingsIfNeeded(@NotNull AIContextSettings settings, @NotNull DBPDataSourceContainer container,
                                                   @Nullable DBCExecutionContext executionContext) {
        if (settings.getScope() == null) {
            boolean hasSchema = executionContext != null && executionContext.getContextDefaults().getDefaultSchema() != null;
            settings.setScope(hasSchema ? AIDatabaseScope.CURRENT_SCHEMA : AIDatabaseScope.CURRENT_DATASOURCE);
        }
    }

    /**
     * The object's kind and name, e.g. {@code table public.orders}; the name is qualified when {@code fullName}.
     */
    @NotNull
    public static String getDatabaseObjectInfo(@NotNull DBSObject object, boolean fullName) {
        return DBUtils.getObjectTypeName(object) + " " + (fullName ? DBUtils.getObjectFullName(object) : object.getName());
    }

    /**
     * The table of the function context's connection with that name ({@code table} or {@code schema.table}, any case);
     * an unqualified name is looked up in the default schema first.
     */
    @NotNull
    public static DBSObject findTableInContext(@NotNull org.jkiss.dbeaver.model.ai.AIFunctionContext context, @NotNull String name) throws DBException {
        org.jkiss.dbeaver.model.exec.DBCExecutionContext executionContext = context.getContext();
        if (executionContext == null || executionContext.getDataSource() == null) {
            throw new DBException("No active connection to look up '" + name + "' in");
        }
        int dot = name.lastIndexOf('.');
        String schemaName = dot < 0 ? null : name.substring(0, dot);
        String tableName = name.substring(dot + 1);
        java.util.List<DBSSchema> schemas = new java.util.ArrayList<>(executionContext.getDataSource().getSchemas());
        DBSSchema defaultSchema = executionContext.getContextDefaults().getDefaultSchema();
        if (defaultSchema != null && schemas.remove(defaultSchema)) {
            schemas.addFirst(defaultSchema);
        }
        for (DBSSchema schema : schemas) {
            if (schemaName == null || schema.getName().equalsIgnoreCase(schemaName)) {
                DBSEntity table = schema.getTable(tableName);
                if (table != null) {
                    return table;
                }
            }
        }
        throw new DBException("Table '" + name + "' not found in " + executionContext.getDataSource().getName());
    }
}
