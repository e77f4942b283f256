package com.renritor.model.ai.prompt;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIPromptGenerator;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Prompt of a conversation about an SQL query: explaining it, or explaining and fixing its error.
 */
public class AIPromptExplainSqlQuery implements AIPromptGenerator {

    @NotNull
    @Override
    public String generatePrompt(@NotNull DBRProgressMonitor monitor) {
        return "You are a database expert. The user shows you SQL queries from an SQL editor. "
            + "Explain in plain language what a query does, step by step, and what it returns. "
            + "When the user reports an error, explain its cause and give the corrected query in an ```sql block.";
    }

    /**
     * A user message asking to explain the query.
     */
    @NotNull
    public static AIMessage createExplainQueryMessage(@NotNull String query) {
        return AIMessage.userMessage("Explain this SQL query:\n```sql\n" + query + "\n```");
    }
}
