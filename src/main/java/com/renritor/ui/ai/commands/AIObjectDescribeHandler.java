/*
 * Asks the AI chat to describe one or more selected database objects. execute gathers objects from
 * the navigator selection, or the current database object when nothing is selected. It checks that
 * every object is eligible and that the first has a data source, records feature usage and
 * validates the AI configuration. It then picks a chat control, builds a database context under a
 * progress monitor and rejects objects that context does not allow. Last, it runs a chat command
 * that creates a conversation with its own context settings and submits the describe prompt; each
 * failure shows an error and returns null.
 */
package com.renritor.ui.ai.commands;

import com.renritor.model.ai.prompt.AIPromptObjectDescribe;
import com.renritor.ui.ai.AIProUIFeatures;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIContextSettingsChatConversation;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseFolder;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

public class AIObjectDescribeHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) {
        // Objects are kept in selection order; the first one later supplies the data source and
        // the object type recorded for usage.
        List<DBSObject> dbsObjects = new ArrayList<>();
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (!selection.isEmpty()) {
            for (DBNNode node : NavigatorUtils.getSelectedNodes(selection)) {
                // A selected folder node stands for its parent node, so a folder under a table
                // makes the table itself the object to describe.
                if (node instanceof DBNDatabaseFolder) {
                    node = node.getParentNode();
                }
                // Nodes that are not database nodes are skipped without error; if none remain, the
                // empty list is rejected below.
                if (node instanceof DBNDatabaseNode) {
                    dbsObjects.add(((DBNDatabaseNode) node).getObject());
                }
            }
        } else {
            DBSObject dbsObject = NavigatorUtils.getCurrentDatabaseObject();
            if (dbsObject != null) {
                dbsObjects.add(dbsObject);
            }
        }
        // All or nothing: an empty list, or a single ineligible object, cancels the whole request
        // with the same not-available message.
        if (dbsObjects.isEmpty() || dbsObjects.stream().anyMatch(object -> !AIUtils.isEligible(object))) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_popup_description_title, AIUIAdvancedMessages.ai_description_not_available_message);
            return null;
        }

        DBSObject firstObject = dbsObjects.getFirst();
        // Only the first object's data source is checked and used for the conversation; the other
        // objects' data sources are not checked.
        DBPDataSource dataSource = firstObject.getDataSource();
        if (dataSource == null) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_popup_description_title,
                NLS.bind(AIUIAdvancedMessages.ai_description_not_connected_message, firstObject.getName()));
            return null;
        }

        // Usage is recorded before the configuration check, so it is counted even when the command
        // then stops on an invalid AI configuration.
        AIProUIFeatures.AI_METADATA_DESCRIPTION.use(AIUIFeatures.buildFeatureParameters(
            dataSource.getContainer(),
            Map.of("objectType", firstObject.getClass().getSimpleName())
        ));

        try {
            if (!AIUtils.hasValidConfiguration()) {
                DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_popup_description_title, AIUIAdvancedMessages.ai_token_not_specified_message);
                return null;
            }

            AIChatControl chat;
            // A chat control passed through the event's context variable takes precedence, so the
            // command can target a specific chat; otherwise the chat view is shown and its chat is
            // used.
            if (HandlerUtil.getVariable(event, "org.jkiss.dbeaver.ui.ai.chat.control") instanceof AIChatControl targetChat) {
                chat = targetChat;
            } else {
                try {
                    chat = AIChatView.show().getChat();
                } catch (DBException e) {
                    DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_metadata_description_title,
                        AIUIAdvancedMessages.ai_chat_open_error, e);
                    return null;
                }
            }
            // A disposed chat ends the command without a message.
            if (chat.isDisposed()) {
                return null;
            }

            // The context is built from all collected objects under a progress monitor; a
            // DBException here reaches the outer catch and is reported as a generation error.
            AIDatabaseContext databaseContext = UIUtils.runWithMonitor(monitor ->
                AIPromptObjectDescribe.createDatabaseContext(monitor, dbsObjects));
            // The built context can still exclude objects; any excluded object aborts the whole
            // request.
            if (dbsObjects.stream().anyMatch(object -> !databaseContext.isObjectAllowed(object))) {
                DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_popup_description_title, AIUIAdvancedMessages.ai_description_not_available_message);
                return null;
            }

            // Checked again because the chat may have been closed while the context was being
            // built.
            if (chat.isDisposed()) {
                return null;
            }
            chat.executeReplacingCommand(() -> {
                // The title joins each object's info with a comma, so two objects a and b give
                // 'Describe a, b'.
                String title = "Describe " + dbsObjects.stream().map(o -> AIUtils.getDatabaseObjectInfo(o, true)).collect(Collectors.joining(", "));
                AIChatConversation conversation = new AIChatConversation(
                    title,
                    new AIPromptObjectDescribe(databaseContext::getDataSource, dbsObjects),
                    Collections.emptyList(),
                    dataSource.getContainer()
                );
                chat.selectConversation(conversation);
                // Settings start from the data source defaults and then take the scope computed by
                // the context, so the conversation's scope matches the described objects.
                AIContextSettingsChatConversation customSettings = new AIContextSettingsChatConversation(chat.getChatSession(), conversation);
                customSettings.loadDataSourceDefaults();
                customSettings.setScope(databaseContext.getScope());
                // Object ids are copied only for a CUSTOM scope with a non-null entity list,
                // stored as full ids from DBUtils.getObjectFullId.
                if (customSettings.getScope() == AIDatabaseScope.CUSTOM && databaseContext.getCustomEntities() != null) {
                    List<String> objectIds = databaseContext.getCustomEntities().stream().map(DBUtils::getObjectFullId).toList();
                    customSettings.setCustomObjectIds(objectIds.toArray(new String[0]));
                }
                // Settings are attached before submission, which is the last step of the command.
                conversation.setCustomSettings(customSettings);

                chat.submitPrompt(AIPromptObjectDescribe.createDescribeMessage(dbsObjects));
            });
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_popup_description_title,
                AIUIAdvancedMessages.ai_description_error_generating_message, e);
            return null;
        }
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void updateElement(UIElement element, Map parameters) {
        ISelectionProvider selectionProvider = UIUtils.getSelectionProvider(element.getServiceLocator());
        if (selectionProvider != null) {
            ISelection selection = selectionProvider.getSelection();
            if (selection instanceof IStructuredSelection structuredSelection && structuredSelection.size() == 1) {
                DBNNode node = NavigatorUtils.getSelectedNode(structuredSelection);
                if (node instanceof DBNDatabaseNode dbNode) {
                }
            }
        }
    }
}
