/*
 * Explains the SQL statement under the cursor of the active SQL editor in the AI chat view. The
 * handler takes the active query and the editor's data source container, opens the chat view and
 * records feature usage. It then hands the chat a command that builds a new conversation, ties it
 * to the editor and query, selects it and submits the explain prompt. Every path returns null,
 * including when there is no SQL editor, no active query, or the chat view cannot be shown.
 */
package com.renritor.ui.ai.commands;

import com.renritor.model.ai.prompt.AIPromptExplainSqlQuery;
import com.renritor.ui.ai.AIProUIFeatures;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.StringUtils;

public class AIExplainQueryHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        // The active editor is adapted rather than cast, so a part that only wraps an SQL editor
        // still qualifies; any other part ends the command with no message.
        SQLEditor editor = RuntimeUtils.getObjectAdapter(HandlerUtil.getActiveEditor(event), SQLEditor.class);
        if (editor == null) {
            return null;
        }
        SQLScriptElement query = editor.extractActiveQuery();
        if (query == null) {
            return null;
        }
        DBPDataSourceContainer ds = editor.getDataSourceContainer();
        AIChatControl chat;
        try {
            // Showing the chat view can throw DBException; the error is shown to the user and no
            // usage is recorded, because the feature call comes after this step.
            chat = AIChatView.show().getChat();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_explain_query_title, AIUIAdvancedMessages.ai_chat_open_error, e);
            return null;
        }

        AIProUIFeatures.AI_EXPLAIN_SQL.use(AIUIFeatures.buildFeatureParameters(ds));

        // The conversation is built only inside the command given to the chat, so creation,
        // association, selection and prompt submission run together in that order.
        chat.executeReplacingCommand(() -> {
            // The title uses the query text shortened with StringUtils.truncateToSpace at a limit
            // of 40.
            AIChatConversation conversation = new AIChatConversation(
                "Explain query '" + StringUtils.truncateToSpace(query.getText(), 40) + "'",
                new AIPromptExplainSqlQuery(),
                List.of(),
                ds
            );
            chat.associateConversation(editor, query, conversation);
            chat.selectConversation(conversation);

            // The prompt is submitted last, after the conversation has been associated with this
            // editor and statement and selected.
            chat.submitPrompt(AIPromptExplainSqlQuery.createExplainQueryMessage(query.getText()));
        });
        return null;
    }
}
