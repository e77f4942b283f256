/*
 * Shows a chat as a vertical stack of one message control per Message, kept in step with the
 * presentation through its listener. Each added message appends a MessageComposite, and each
 * removed one disposes the matching child; both then relayout and scroll the enclosing scroller to
 * the bottom.
 */
package com.renritor.ui.ai.chat.controls;

import com.renritor.ui.ai.chat.AIChatEditorPresentation;
import com.renritor.ui.ai.chat.AIChatListener;
import com.renritor.ui.ai.chat.model.Message;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.css.CSSUtils;

public class ChatComposite extends Composite {

    private final AIChatEditorPresentation presentation;

    public ChatComposite(@NotNull AIChatEditorPresentation presentation, @NotNull Composite parent) {
        super(parent, SWT.NONE);

        this.presentation = presentation;

        this.presentation.addListener(new AIChatListener() {
            @Override
            public void messageAdded(@NotNull Message message) {
                addMessage(message);
            }

            @Override
            public void messageRemoved(@NotNull Message message) {
                removeMessage(message);
            }
        });

        setLayout(new GridLayout(1, false));

        CSSUtils.setCSSClass(this, "ai-chat");
    }

    private void addMessage(@NotNull Message message) {
        // The new control adds itself to this composite's children when constructed, so it lands
        // below earlier messages.
        new MessageComposite(presentation, this, message);
        layoutComposite();
    }

    private void removeMessage(@NotNull Message message) {
        for (Control child : getChildren()) {
            // This is an identity match, so only the child whose data is this exact Message
            // instance is disposed, and the loop stops at the first one.
            if (child.getData() == message) {
                child.dispose();
                layoutComposite();
                break;
            }
        }
    }

    private void layoutComposite() {
        Composite parent = getParent();
        parent.layout(true, true);
        // Assumes the grandparent is a ScrolledComposite; any other nesting throws
        // ClassCastException here.
        ScrolledComposite container = (ScrolledComposite) parent.getParent();
        container.setMinSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Scroll to the newest message
        UIUtils.asyncExec(() -> container.setOrigin(0, Integer.MAX_VALUE));
    }
}
