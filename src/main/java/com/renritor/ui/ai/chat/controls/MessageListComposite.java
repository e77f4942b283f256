/*
 * Shows the messages of an AI chat as a vertical stack of child composites inside a scrolled
 * parent, kept in step with the chat through a listener registered in the constructor. Each
 * non-system message gets its own holder composite tagged with the message, which is how removal
 * finds it again. A conversation switch disposes every child and rebuilds the list with redraw
 * turned off. While the chat is busy, a spinner row is appended and animated by a
 * self-rescheduling UI job until busy ends. After each change, the scrolled parent's minimum size
 * is recomputed and the view is scrolled to the end; the parent must be a ScrolledComposite, since
 * the layout step casts it.
 */
package com.renritor.ui.ai.chat.controls;

import com.renritor.model.ai.AIChatConversation;
import com.renritor.ui.ai.chat.AIChatListener;
import com.renritor.ui.ai.chat.internal.AIChatMessages;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.AIEngineRegistry;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.MessageChunk;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAIChatRole;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.AbstractUIJob;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.css.CSSUtils;
import org.jkiss.dbeaver.utils.NLS;

/**
 * Messages in AI chat
 */
public class MessageListComposite extends Composite {

    /**
     * CSS class applied to this composite in the constructor, so stylesheets can target the
     * message list.
     */
    public static final String CSS_ID = "ai-chat";

    private final AIChatControl chat;

    /**
     * Row holding the wait spinner and text; it is set when busy starts and nulled when busy ends,
     * and the animation job stops once it is null.
     */
    private Composite loadingHolder;

    public MessageListComposite(@NotNull AIChatControl chat, @NotNull Composite parent) {
        super(parent, SWT.NONE);
        this.chat = chat;
        this.chat.addListener(new AIChatListener() {
            @Override
            public void messageAdded(@NotNull DAIChatMessage message) {
                // Live arrivals pass true, which is the only case where addMessageControl
                // considers auto-executing code from the reply.
                addMessageControl(message, true);
            }

            @Override
            public void messageRemoved(@NotNull DAIChatMessage message) {
                removeMessageControl(message);
            }

            @Override
            public void conversationChanged(@NotNull AIChatConversation conversation) {
                // Redraw is off while many controls are disposed and recreated; rebuilt messages
                // pass false, so code in old replies is not executed again.
                try (var ignored = UIUtils.disableRedraw(MessageListComposite.this)) {
                    for (Control child : getChildren()) {
                        child.dispose();
                    }
                    for (DAIChatMessage message : conversation.getMessages()) {
                        addMessageControl(message, false);
                    }
                }
            }

            @Override
            public void busyChanged(boolean busy) {
                if (busy) {
                    String activeEngine = AISettingsRegistry.getInstance().getSettings().activeEngine();
                    AIEngineDescriptor engineDescriptor = AIEngineRegistry.getInstance().getEngineDescriptor(activeEngine);
                    // Falls back to a generic label when the active engine id has no registered
                    // descriptor.
                    String waitMessage = NLS.bind("Waiting for {0}", engineDescriptor == null ? "AI agent" : engineDescriptor.getLabel());
                    loadingHolder = UIUtils.createComposite(MessageListComposite.this, 2);
                    Label image = new Label(loadingHolder, SWT.NONE);
                    image.setImage(DBeaverIcons.getImage(UIIcon.LOADING.get(0)));
                    Label text = new Label(loadingHolder, SWT.NONE);
                    text.setText(waitMessage);
                    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    WidgetElement.setCSSClass(image, "progress_spinner");
                    WidgetElement.setCSSClass(text, "progress_spinner");

                    layoutComposite();

                    AbstractUIJob job = new AbstractUIJob("Paint progress") {
                        private int index = 0;

                        @Override
                        protected IStatus runInUIThread(DBRProgressMonitor monitor) {
                            // The job reschedules itself only while the spinner is still wanted,
                            // so clearing loadingHolder or disposing the label ends the animation.
                            if (loadingHolder == null || image.isDisposed()) {
                                // Disposed
                                return Status.OK_STATUS;
                            }
                            // Cycles through the loading frames; with n frames the index runs 1,
                            // 2, ... n-1, then wraps to 0, one step every 100 ms.
                            index = (index + 1) % UIIcon.LOADING.size();
                            image.setImage(DBeaverIcons.getImage(UIIcon.LOADING.get(index)));
                            schedule(100);
                            return Status.OK_STATUS;
                        }
                    };
                    // Marked as a system job so it is not listed as a user-visible operation.
                    job.setSystem(true);
                    job.schedule(); // Start immediately
                } else if (loadingHolder != null) {
                    loadingHolder.dispose();
                    loadingHolder = null;
                }
            }
        });
        setLayout(new GridLayout(1, false));

        // The empty-chat hint is painted over the control only while the chat has no messages; the
        // redraw in layoutComposite makes it appear or vanish.
        addPaintListener(e -> {
            if (!chat.hasMessages()) {
                e.gc.setForeground(UIStyles.getDefaultTextForeground());
                UIUtils.drawMessageOverControl(MessageListComposite.this, e, AIChatMessages.ai_chat_empty_hint, 0);
            }
        });
        
        CSSUtils.setCSSClass(this, CSS_ID);
    }

    private void addMessageControl(@NotNull DAIChatMessage message, boolean newMessage) {
        // System messages are never shown.
        if (message.role() == DAIChatRole.SYSTEM) {
            return;
        }

        // User messages are indented from the left and assistant replies from the right; other
        // roles get no extra margin because the switch has no default.
        GridLayout layout = GridLayoutFactory.fillDefaults().create();
        switch (message.role()) {
            case USER -> layout.marginLeft = 20;
            case ASSISTANT -> layout.marginRight = 20;
        }

        Composite holder = new Composite(this, SWT.NONE);
        // The message is stored as data so removeMessageControl can find this holder by identity.
        holder.setData(message);
        holder.setLayout(layout);
        holder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Chunks are split once and shared by the auto-execution check and the message control.
        MessageChunk[] chunks = AITextUtils.splitIntoChunks(message.getDisplayMessage());
        if (newMessage && message.role() == DAIChatRole.ASSISTANT &&
            DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.completion.executeImmediately")
        ) {
            List<MessageChunk.Code> codes = Arrays.stream(chunks)
                .filter(MessageChunk.Code.class::isInstance)
                .map(MessageChunk.Code.class::cast)
                .toList();
            // Auto-execution happens only for a newly arrived reply (not when a conversation is
            // rebuilt) that holds exactly one code chunk, and before its control is built; with
            // none or several, nothing runs.
            if (codes.size() == 1) {
                chat.getController().executeInEditor(codes.get(0).text());
            }
        }
        new MessageComposite(chat, holder, message, chunks);
        layoutComposite();
    }

    private void removeMessageControl(@NotNull DAIChatMessage message) {
        for (Control child : getChildren()) {
            // Matching is by reference, and only the first matching holder is disposed.
            if (child.getData() == message) {
                child.dispose();
                layoutComposite();
                break;
            }
        }
    }

    private void layoutComposite() {
        ScrolledComposite parent = (ScrolledComposite) getParent();
        // Height is computed for the current viewport width, so wrapped text gets the height it
        // needs at that width.
        parent.setMinSize(computeSize(parent.getSize().x, SWT.DEFAULT));
        parent.layout(true, true);
        // Deferred so it runs after the new minimum size and layout take effect; the huge y value
        // scrolls as far down as the content allows, showing the newest message.
        UIUtils.asyncExec(() -> parent.setOrigin(0, Integer.MAX_VALUE));

        // Repaints so the empty-chat hint is drawn or cleared after the change.
        redraw();
    }

}
