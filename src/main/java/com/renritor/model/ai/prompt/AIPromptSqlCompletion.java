package com.renritor.model.ai.prompt;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSSchema;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Completion of the SQL statement at the cursor by the active AI engine.
 */
public class AIPromptSqlCompletion {
    private static final String CURSOR = "<CURSOR>";
    private static final Pattern CODE_BLOCK = Pattern.compile("(?s)```[a-zA-Z]*\\n?(.*?)```");

    /**
     * Asks the active engine for the text to insert at the cursor.
     *
     * @param position 1-based position in the query of the character the cursor stands before
     * @return the text to insert, empty when the engine has nothing to add
     */
    @NotNull
    public static String readCompletionSuggestion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPWorkspace workspace,
        @NotNull DBCExecutionContext context,
        @NotNull String query,
        int position
    ) throws DBException {
        DBSSchema schema = context.getContextDefaults() == null ? null : context.getContextDefaults().getDefaultSchema();
        return completeQuery(monitor, context.getDataSource(), schema, query, position - 1);
    }

    /**
     * Sends the statement with a cursor mark at the index and the connection's tables and columns,
     * and returns only the text to insert there.
     */
    @NotNull
    public static String completeQuery(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        @Nullable DBSSchema defaultSchema,
        @NotNull String query,
        int index
    ) throws DBException {
        int cursor = Math.max(0, Math.min(index, query.length()));
        String before = query.substring(0, cursor);
        String system = "You complete SQL statements for a " + dataSource.getContainer().getDriverName() + " database. "
            + "The user's statement has the mark " + CURSOR + " where the cursor is. Reply with only the text to insert "
            + "at the cursor: no explanation, no markdown, no repeat of the text already there.\n"
            + (defaultSchema == null ? "" : "Current schema: " + defaultSchema.getName() + "\n")
            + "Tables:\n" + describeTables(dataSource);
        List<DAIChatMessage> messages = List.of(
            DAIChatMessage.systemMessage(system),
            DAIChatMessage.userMessage(before + CURSOR + query.substring(cursor)));
        monitor.subTask("Ask the AI engine");
        String reply = AIEngineRegistry.getInstance().getActiveCompletionEngine().chat(monitor, messages);
        return cleanReply(reply, before);
    }

    private static String describeTables(DBPDataSource dataSource) {
        StringBuilder text = new StringBuilder();
        for (DBSSchema schema : dataSource.getSchemas()) {
            for (DBSEntity table : schema.getTables()) {
                text.append(schema.getName()).append('.').append(table.getName()).append('(')
                    .append(table.getAttributes().stream().map(a -> a.getName() + " " + a.getTypeName()).collect(Collectors.joining(", ")))
                    .append(")\n");
            }
        }
        return text.toString();
    }

    /**
     * The reply without a code fence, the cursor mark and a repeat of the text before the cursor.
     */
    static String cleanReply(@Nullable String reply, @NotNull String before) {
        if (reply == null) {
            return "";
        }
        Matcher block = CODE_BLOCK.matcher(reply);
        String text = (block.find() ? block.group(1) : reply).replace(CURSOR, "").stripTrailing();
        String typed = before.stripTrailing();
        if (!typed.isEmpty() && text.stripLeading().regionMatches(true, 0, typed, 0, typed.length())) {
            text = text.stripLeading().substring(typed.length());
        }
        // A reply that starts a new word after typed text keeps its space only when the cursor has none.
        return before.isEmpty() || Character.isWhitespace(before.charAt(before.length() - 1)) ? text.stripLeading() : text;
    }
}
