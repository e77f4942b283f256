// Stand-in for the host application: a chat conversation (title, system prompt, messages, connection).
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

import java.util.ArrayList;
import java.util.List;

public class AIChatConversation {
    private final String title;
    private final AIPromptGenerator prompt;
    private final List<AIMessage> messages;
    private final DBPDataSourceContainer dataSource;
    private AIContextSettings customSettings;

    public AIChatConversation(
        @NotNull String title,
        @Nullable AIPromptGenerator prompt,
        @NotNull List<AIMessage> messages,
        @Nullable DBPDataSourceContainer dataSource
    ) {
        this.title = title;
        this.prompt = prompt;
        this.messages = new ArrayList<>(messages);
        this.dataSource = dataSource;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public AIPromptGenerator getPrompt() {
        return prompt;
    }

    /** The messages so far (a live list; add through the chat session so listeners hear of it). */
    @NotNull
    public List<AIMessage> getMessages() {
        return messages;
    }

    @Nullable
    public DBPDataSourceContainer getDataSource() {
        return dataSource;
    }

    /** Context settings (scope, custom objects) of this conversation, set by whoever starts it. */
    @Nullable
    public AIContextSettings getCustomSettings() {
        return customSettings;
    }

    public void setCustomSettings(@Nullable AIContextSettings customSettings) {
        this.customSettings = customSettings;
    }
}
