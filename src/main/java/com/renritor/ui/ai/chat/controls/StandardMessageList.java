/*
 * Shows a chat conversation as a vertical list of message rows inside a ScrolledComposite parent.
 * A listener is registered on the chat session in the constructor, and it drives all updates. New
 * messages get a holder composite and may run a lone code block. Removed messages are disposed by
 * matching the holder's data. A conversation change rebuilds every row. A busy change swaps in a
 * spinner-and-label loader row. Each update ends in layoutComposite, which sizes the scroll area
 * to the content and scrolls to the bottom.
 */
package com.renritor.ui.ai.chat.controls;

import com.renritor.model.ai.AIChatConversation;
import com.renritor.model.ai.AIChatListener;
import com.renritor.model.ai.AIChatMessage;
import com.renritor.ui.ai.chat.internal.AIChatMessages;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.AbstractUIJob;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.css.CSSUtils;

final class StandardMessageList extends Composite {

    private static final String CSS_ID = "ai-chat";

    private final AIChatControl chat;

    /**
     * Null while the chat is idle; busyChanged disposes the old loader before it creates a new
     * one, so at most one exists.
     */
    private Loader loader;

    StandardMessageList(
        @NotNull AIChatControl chat,
        @NotNull Composite parent
    ) {
        super(parent, SWT.NONE);
        this.chat = chat;
        // Nothing shown removes this listener; it lives as long as the session keeps it.
        this.chat.getChatSession().addListener(new AIChatListenerImpl());

        setLayout(new GridLayout(1, false));
        // The empty-state hint is painted only while the chat has no messages; the redraw in
        // layoutComposite brings this check up to date.
        addPaintListener(event -> {
            if (!chat.hasMessages()) {
                event.gc.setForeground(UIStyles.getDefaultTextForeground());
                UIUtils.drawMessageOverControl(this, event, AIChatMessages.ai_chat_empty_hint, 0);
            }
        });
        CSSUtils.setCSSClass(this, CSS_ID);
    }

    /**
     * SYSTEM messages get no row. User rows are indented from the left and assistant rows from the
     * right, so the two sides can be told apart.
     */
    private void addMessageControl(@NotNull AIChatMessage message) {
        if (message.message().getRole() == AIMessageType.SYSTEM) {
            return;
        }
        // Counts every child, including a loader row if one is showing, so isTheFirst is true only
        // when the list is fully empty.
        boolean isTheFirst = (getChildren().length == 0);
        GridLayout layout = GridLayoutFactory.fillDefaults().create();
        switch (message.message().getRole()) {
            case USER:
                layout.marginLeft = 20;
                break;
            case ASSISTANT:
                layout.marginRight = 20;
                break;
            default:
                break;
        }
        Composite holder = new Composite(this, SWT.NONE);
        // The message is stored by reference so that removeMessageControl can find this holder by
        // identity.
        holder.setData(message);
        holder.setLayout(layout);
        holder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        List<MessageChunk> chunks;
        AIFunctionResult functionResult = message.message().getFunctionResult();
        // A function result with a callback is shown as a single link carrying the whole display
        // text, instead of being split into text and code chunks.
        if (functionResult != null && functionResult.getCallback() != null) {
            chunks = List.of(new MessageChunk.Link(message.message().getDisplayMessage(), functionResult.getCallback()));
        } else {
            chunks = List.of(AITextUtils.splitIntoChunks(message.message().getDisplayMessage(), true));
        }
        new MessageComposite(chat, holder, message, chunks, isTheFirst);
        layoutComposite();
    }

    private void executeSingleCodeBlock(@NotNull AIChatMessage message) {
        // Run a single code block from the assistant right away when the preference is on
        if (message.message().getRole() != AIMessageType.ASSISTANT || !DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.completion.executeImmediately")) {
            return;
        }
        AIFunctionResult functionResult = message.message().getFunctionResult();
        // Function results with callbacks are skipped, matching the link rendering in
        // addMessageControl.
        if (functionResult != null && functionResult.getCallback() != null) {
            return;
        }
        // Only code chunks count. With two code blocks nothing runs, and with exactly one it is
        // sent to the editor.
        List<MessageChunk.Code> codes = List.of(AITextUtils.splitIntoChunks(message.message().getDisplayMessage(), true)).stream()
            .filter(MessageChunk.Code.class::isInstance).map(MessageChunk.Code.class::cast).toList();
        if (codes.size() == 1) {
            chat.getController().executeInEditor(codes.getFirst().text());
        }
    }

    private void removeMessageControl(@NotNull AIChatMessage message) {
        for (Control child : getChildren()) {
            // Matches by reference, not equals, and stops after disposing the first match.
            if (child.getData() == message) {
                child.dispose();
                layoutComposite();
                break;
            }
        }
    }

    private void layoutComposite() {
        // The cast requires the parent to be a ScrolledComposite; any other parent throws
        // ClassCastException.
        ScrolledComposite parent = (ScrolledComposite) getParent();
        Point size = parent.getSize();
        // Width is fixed to the viewport and height is left free (SWT.DEFAULT), so content wraps to the
        // visible width and the scroll area is tall enough for all of it.
        parent.setMinSize(computeSize(size.x, SWT.DEFAULT));
        parent.layout(true, true);
        // Scroll to the bottom once the layout has been applied
        UIUtils.asyncExec(() -> {
            // The runnable runs later, after the layout has been applied, and the list may have
            // been disposed by then. Setting the origin past the end lands on the bottom row.
            if (!parent.isDisposed()) {
                parent.setOrigin(0, Integer.MAX_VALUE);
            }
        });
        redraw();
    }

    static class Spinner extends Composite {
        private static final int REVOLUTIONS_PER_SECOND = 1;
        /**
         * Milliseconds per frame; with 8 frames this is 1000 / 8 / 1 = 125 ms, one full cycle per
         * second, using integer division.
         */
        final static int FRAME_TIME = 1000 / UIIcon.LOADING.size() / REVOLUTIONS_PER_SECOND;

        public Spinner(@NotNull Composite parent) {
            super(parent, SWT.NONE);
            setLayout(new FillLayout());

            Label label = new Label(this, SWT.NONE);
            label.setImage(DBeaverIcons.getImage(UIIcon.LOADING.getFirst()));

            // The job reschedules itself after each frame and stops once the label is disposed, so
            // disposing the spinner ends the animation.
            AbstractUIJob job = new AbstractUIJob("Paint progress") {
                private int index = 0;

                @Override
                protected IStatus runInUIThread(DBRProgressMonitor monitor) {
                    if (!label.isDisposed()) {
                        // Advances and wraps; with 8 frames, index 7 becomes 8 % 8 = 0.
                        index = ++index % UIIcon.LOADING.size();
                        label.setImage(DBeaverIcons.getImage(UIIcon.LOADING.get(index)));
                        schedule(Spinner.FRAME_TIME);
                    }
                    return Status.OK_STATUS;
                }
            };
            // A system job is kept out of the workbench progress views.
            job.setSystem(true);
            job.schedule();
        }
    }

    /**
     * A two-column row: the animated spinner, then a label that takes the rest of the width.
     */
    private static class Loader extends Composite {

        private final Label label;

        public Loader(@NotNull Composite parent) {
            super(parent, SWT.NONE);
            setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());

            Spinner spinner = new Spinner(this);
            label = new Label(this, SWT.NONE);
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            WidgetElement.setCSSClass(spinner, "progress_spinner");
            WidgetElement.setCSSClass(label, "progress_spinner");
        }

        void setText(@NotNull String message) {
            label.setText(message);
        }
    }

    private class AIChatListenerImpl implements AIChatListener {
        @Override
        public void messageAdded(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {
            addMessageControl(message);
            executeSingleCodeBlock(message);
        }

        @Override
        public void messageRemoved(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {
            removeMessageControl(message);
        }

        @Override
        public void conversationChanged(@NotNull AIChatConversation conversation) {
            // Redraw stays off while all rows are rebuilt. Rebuilt messages do not go through
            // executeSingleCodeBlock, so loading a conversation runs no code.
            try (var ignored = UIUtils.disableRedraw(StandardMessageList.this)) {
                for (Control child : getChildren()) {
                    child.dispose();
                }
                for (AIChatMessage message : conversation.getMessages()) {
                    addMessageControl(message);
                }
            }
        }

        @Override
        public void busyChanged(boolean busy) {
            // Disposing first keeps a single loader. The new one is created as the last child, so
            // it shows below all messages.
            if (loader != null) {
                loader.dispose();
                loader = null;
            }
            if (busy) {
                AIEngineDescriptor descriptor = AIUtils.getActiveEngineDescriptor();
                loader = new Loader(StandardMessageList.this);
                // Falls back to a generic name when no active engine descriptor is found.
                loader.setText(NLS.bind("Waiting for {0}", descriptor == null ? "AI agent" : descriptor.getLabel()));
            }
            layoutComposite();
        }
    }
}
