// Stand-in for the host application: one message of a chat conversation.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;

public class AIMessage {
    private final AIMessageType role;
    private final String content;

    public AIMessage(@NotNull AIMessageType role, @NotNull String content) {
        this.role = role;
        this.content = content;
    }

    @NotNull
    public static AIMessage userMessage(@NotNull String content) {
        return new AIMessage(AIMessageType.USER, content);
    }

    @NotNull
    public static AIMessage assistantMessage(@NotNull String content) {
        return new AIMessage(AIMessageType.ASSISTANT, content);
    }

    @NotNull
    public AIMessageType getRole() {
        return role;
    }

    @NotNull
    public String getContent() {
        return content;
    }
}
