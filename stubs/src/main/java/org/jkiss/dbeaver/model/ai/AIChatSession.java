// Stand-in for the host application: the conversations of one chat and the one shown.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AIChatSession {
    private final List<AIChatConversation> conversations = new ArrayList<>();
    private final List<AIChatListener> listeners = new CopyOnWriteArrayList<>();
    private AIChatConversation activeConversation;
    private boolean busy;

    public void addListener(@NotNull AIChatListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull AIChatListener listener) {
        listeners.remove(listener);
    }

    @NotNull
    public List<AIChatConversation> getConversations() {
        return conversations;
    }

    @Nullable
    public AIChatConversation getActiveConversation() {
        return activeConversation;
    }

    /** Shows the conversation, adding it to the session first if it is new. */
    public void setActiveConversation(@NotNull AIChatConversation conversation) {
        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        }
        activeConversation = conversation;
        listeners.forEach(l -> l.conversationChanged(conversation));
    }

    public void addMessage(@NotNull AIChatConversation conversation, @NotNull AIMessage message) {
        conversation.getMessages().add(message);
        listeners.forEach(l -> l.messageAdded(conversation, message));
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        listeners.forEach(l -> l.busyChanged(busy));
    }
}
