package com.renritor.model.ai.assistant;

import com.renritor.model.ai.prompt.AIPromptSqlCompletion;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSSchema;

/**
 * The plug-in's AI assistant, handed out by the host's assistant registry.
 */
public class AIAssistantPro extends AIAssistant {

    /**
     * The text to insert into the query at the cursor position (an index into the query, clamped to its end).
     */
    @NotNull
    public String sqlSuggest(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String query,
        @NotNull DBPDataSource dataSource,
        @Nullable DBSSchema schema,
        int cursorPosition
    ) throws DBException {
        return AIPromptSqlCompletion.completeQuery(monitor, dataSource, schema, query, cursorPosition);
    }
}
