/*
 * Builds the parts of an AI conversation that describes database objects. The system prompt names
 * the connection's driver and database and each object's full name. A database context limits
 * which metadata goes along, and a user message lists each object's kind, name, columns, types and
 * descriptions. The generator holds only a data source supplier and a copy of the object list, so
 * the connection is checked when the prompt is generated. createDatabaseContext and
 * createDescribeMessage are static and take the object list as an argument rather than from an
 * instance.
 */
package com.renritor.model.ai.prompt;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIPromptGenerator;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSSchema;
import org.jkiss.utils.CommonUtils;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Prompt of a conversation that describes database objects from their metadata.
 */
public class AIPromptObjectDescribe implements AIPromptGenerator {

    /**
     * The supplier is called each time a prompt is generated, not at construction, so a connection
     * closed in between is caught; a null from it means the connection is closed.
     */
    private final Supplier<DBPDataSource> dataSourceSupplier;
    private final List<DBSObject> objects;

    public AIPromptObjectDescribe(@NotNull Supplier<DBPDataSource> dataSourceSupplier, @NotNull List<DBSObject> objects) {
        this.dataSourceSupplier = dataSourceSupplier;
        // The copy keeps later changes to the caller's list out of the prompt; List.copyOf also
        // rejects null elements with a NullPointerException.
        this.objects = List.copyOf(objects);
    }

    @NotNull
    @Override
    public String generatePrompt(@NotNull DBRProgressMonitor monitor) throws DBException {
        DBPDataSource dataSource = dataSourceSupplier.get();
        if (dataSource == null) {
            throw new DBException("The connection of the described objects is closed");
        }
        // Full names are joined with ", " in list order; an empty list leaves nothing between the
        // colon and the period.
        return "You are a database expert. The user asks about objects of the " + dataSource.getContainer().getDriverName()
            + " database '" + dataSource.getName() + "': "
            + objects.stream().map(DBUtils::getObjectFullName).collect(Collectors.joining(", ")) + ".\n"
            + "Explain what the objects hold and how they are likely used, based only on the metadata you are given; "
            + "say so where the metadata leaves a point open.";
    }

    /**
     * The smallest scope covering the objects: a single schema is the current schema, anything else a custom
     * scope of the objects that belong to the first object's connection.
     */
    @NotNull
    public static AIDatabaseContext createDatabaseContext(@NotNull DBRProgressMonitor monitor, @NotNull List<DBSObject> objects) throws DBException {
        // The first object decides the connection; an empty list and a first object without a data
        // source end in the same exception.
        DBPDataSource dataSource = objects.isEmpty() ? null : objects.getFirst().getDataSource();
        if (dataSource == null) {
            throw new DBException("No connected object to describe");
        }
        monitor.beginTask("Collect metadata scope", 1);
        try {
            // Only a list of exactly one schema gets the current-schema scope; a schema listed
            // with any other object falls through to the custom scope.
            if (objects.size() == 1 && objects.getFirst() instanceof DBSSchema schema) {
                return new AIDatabaseContext(dataSource, AIDatabaseScope.CURRENT_SCHEMA, schema, null);
            }
            // Objects of another connection are dropped by reference comparison, so the custom
            // scope never mixes connections; for example, [t1 on A, t2 on B, t3 on A] keeps t1 and
            // t3.
            List<DBSObject> entities = objects.stream().filter(o -> o.getDataSource() == dataSource).toList();
            return new AIDatabaseContext(dataSource, AIDatabaseScope.CUSTOM, null, entities);
        } finally {
            // done() runs on both return paths and also when the context constructor throws.
            monitor.done();
        }
    }

    /**
     * A user message asking to describe the objects, carrying their name, kind, columns and types.
     */
    @NotNull
    public static AIMessage createDescribeMessage(@NotNull List<DBSObject> objects) {
        // The singular wording is used only for exactly one object; an empty list gets the plural
        // header and no entries.
        StringBuilder text = new StringBuilder(objects.size() == 1
            ? "Describe this database object from its metadata" : "Describe these database objects from their metadata")
            .append(" (name, kind, columns and types):\n");
        for (DBSObject object : objects) {
            text.append("\n");
            appendMetadata(text, object, "");
        }
        return AIMessage.userMessage(text.toString());
    }

    /**
     * Writes a "- kind fullname" line, adding the type for a column and " -- description" when
     * present, then nested lines. A table's columns go four spaces deeper, and each table of a
     * schema recurses one level deeper. For example, a schema with one table of one column yields
     * three lines indented by 0, 4 and 8 spaces.
     */
    private static void appendMetadata(StringBuilder text, DBSObject object, String indent) {
        text.append(indent).append("- ").append(DBUtils.getObjectTypeName(object)).append(' ').append(DBUtils.getObjectFullName(object));
        if (object instanceof DBSEntityAttribute column) {
            appendType(text, column.getTypeName());
        }
        appendDescription(text, object.getDescription());
        text.append('\n');
        if (object instanceof DBSEntity table) {
            // Columns are listed by short name only, under the table line that already carries the
            // qualified name.
            for (DBSEntityAttribute column : table.getAttributes()) {
                text.append(indent).append("    ").append(column.getName());
                appendType(text, column.getTypeName());
                appendDescription(text, column.getDescription());
                text.append('\n');
            }
        } else if (object instanceof DBSSchema schema) {
            for (DBSEntity table : schema.getTables()) {
                appendMetadata(text, table, indent + "    ");
            }
        }
    }

    /**
     * A null or empty type adds nothing, so a missing type leaves no stray space.
     */
    private static void appendType(StringBuilder text, @Nullable String typeName) {
        if (CommonUtils.isNotEmpty(typeName)) {
            text.append(' ').append(typeName);
        }
    }

    /**
     * A null or empty description adds nothing, so no dangling " -- " separator appears.
     */
    private static void appendDescription(StringBuilder text, @Nullable String description) {
        if (CommonUtils.isNotEmpty(description)) {
            text.append(" -- ").append(description);
        }
    }
}
