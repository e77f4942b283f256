// Stand-in for the host application: what the chat's views hear from a chat session.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;

public interface AIChatListener {
    default void messageAdded(@NotNull AIChatConversation conversation, @NotNull AIMessage message) {
    }

    default void conversationChanged(@NotNull AIChatConversation conversation) {
    }

    default void busyChanged(boolean busy) {
    }
}
