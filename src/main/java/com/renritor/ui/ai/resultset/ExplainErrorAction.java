/*
 * Turns an SQL error from the editor into an AI chat request. The statement around the offset is
 * parsed out of the editor text, and the chat view is opened. A new conversation using the
 * explain-SQL prompt is then created, bound to the editor and statement, selected, and sent one
 * user message with the query and the error. If no statement is found or the chat cannot open, the
 * user sees an error and no conversation is created.
 */
package com.renritor.ui.ai.resultset;

import com.renritor.model.ai.prompt.AIPromptExplainSqlQuery;
import com.renritor.ui.ai.AIProUIFeatures;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.parser.SQLScriptParser;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.utils.StringUtils;

import java.util.List;

/**
 * Asks the AI to explain an SQL error and fix the statement that caused it.
 */
public class ExplainErrorAction {

    /**
     * Opens the chat on a new conversation about the statement at the offset and its error.
     */
    public static void openAiExplainAndFixChat(@NotNull SQLEditor editor, int offset, @NotNull String errorMessage) {
        DBPDataSource dataSource = editor.getDataSource();
        // With no data source the basic dialect is used, so a statement can still be located in an
        // editor without a connection.
        SQLScriptElement query = SQLScriptParser.parseQuery(dataSource,
            dataSource == null ? SQLDialect.BASIC : dataSource.getSQLDialect(),
            DBWorkbench.getPlatform().getPreferenceStore(), editor.getDocument().get(), offset);
        // No statement at the offset, for example a caret in blank lines between statements,
        // leaves nothing to explain, so the method reports and stops before touching the chat.
        if (query == null) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_explain_and_fix_title, AIUIAdvancedMessages.ai_explain_and_fix_context_error);
            return;
        }
        DBPDataSourceContainer container = editor.getDataSourceContainer();
        AIChatControl chat;
        try {
            chat = AIChatView.show().getChat();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_explain_and_fix_title, AIUIAdvancedMessages.ai_chat_open_error, e);
            return;
        }
        // Feature usage is recorded only after the chat has opened successfully, with parameters
        // taken from the editor's connection.
        AIProUIFeatures.AI_ERROR_FIX.use(AIUIFeatures.buildFeatureParameters(container));
        // Creation, binding, selection and submission run as one command in this order, so the
        // prompt goes to the conversation that was just bound and selected.
        chat.executeReplacingCommand(() -> {
            // The title quotes the statement shortened by truncateToSpace to about 40 characters,
            // for example "Explain and fix 'SELECT * FROM payments'"; the conversation starts with
            // no messages.
            AIChatConversation conversation = new AIChatConversation(
                "Explain and fix '" + StringUtils.truncateToSpace(query.getText(), 40) + "'",
                new AIPromptExplainSqlQuery(),
                List.of(),
                container
            );
            chat.associateConversation(editor, query, conversation);
            chat.selectConversation(conversation);
            // The full statement goes inside an sql code fence, followed by the error text exactly
            // as given.
            chat.submitPrompt(AIMessage.userMessage("This SQL query:\n```sql\n" + query.getText() + "\n```\nfails with the error:\n"
                + errorMessage + "\nExplain the error and give the fixed query."));
        });
    }
}
