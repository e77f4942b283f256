/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * AI context settings of one chat conversation; they start from its connection's settings.
 */
public class AIContextSettingsChatConversation extends AIContextSettings {
    private final AIChatSession chatSession;
    private final AIChatConversation conversation;

    public AIContextSettingsChatConversation(@NotNull AIChatSession chatSession, @NotNull AIChatConversation conversation) {
        this.chatSession = chatSession;
        this.conversation = conversation;
    }

    /**
     * Copies the settings of the conversation's connection, if it has one.
     */
    public void loadDataSourceDefaults() {
        DBPDataSourceContainer container = conversation.getDataSource();
        if (container != null) {
            AIContextSettingsDataSource defaults = new AIContextSettingsDataSource(container);
            metaTransferConfirmed = defaults.isMetaTransferConfirmed();
            scope = defaults.getScope();
            customObjectIds = defaults.getCustomObjectIds();
        }
    }

    /**
     * The settings live with the conversation for the rest of the chat session.
     */
    @Override
    public void saveSettings() {
        conversation.setCustomSettings(this);
        if (chatSession.getActiveConversation() == conversation) {
            chatSession.setActiveConversation(conversation);
        }
    }
}
