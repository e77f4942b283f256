/*
 * Adds blocking user-choice prompts to the chat web view. requestUserChoice creates a random
 * prompt id and schedules the page script to render a choice card on the UI thread. It then blocks
 * on UserChoiceGate until the page calls the bridge function with that id and a value, so it must
 * run off the UI thread. Cancelling the chat or disposing the control releases every waiter with
 * null, and cancelling also removes each pending card from the page.
 */
package com.renritor.ui.ai.chat;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.chat.controls.WebCSSInitializer;
import org.jkiss.dbeaver.ui.ai.chat.controls.WebViewMessageList;
import org.jkiss.utils.CommonUtils;

public class WebViewMessageListPro extends WebViewMessageList {

    private static final String BRIDGE_FUNCTION = "proSubmitUserChoice";
    private static final String RENDER_FUNCTION = "dbeaverAddUserChoice";
    private static final String REMOVE_FUNCTION = "dbeaverRemoveUserChoice";

    private final UserChoiceGate choiceGate = new UserChoiceGate();

    public WebViewMessageListPro(
        @NotNull AIChatControl chatControl,
        @NotNull Composite parent
    ) throws IOException {
        super(chatControl, parent);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        for (String promptId : choiceGate.cancelAll()) {
            removeChoiceCard(promptId);
        }
    }

    @Override
    protected WebCSSInitializer createCssInitializer() throws IOException {
        return new WebCSSInitializerPro();
    }

    @Override
    protected void createCustomFunctions(@NotNull AIChatControl chatControl) {
        //Bridge callback for the user's selection.
        createFunction(BRIDGE_FUNCTION, arguments -> {
            // Calls without a prompt id are ignored; a missing or null second argument counts as a
            // cancelled choice, and an id with no waiter is dropped by the gate.
            if (arguments.length >= 1 && arguments[0] != null) {
                String promptId = String.valueOf(arguments[0]);
                String value = arguments.length > 1 && arguments[1] != null ? String.valueOf(arguments[1]) : null;
                choiceGate.answer(promptId, value);
            }
            return null;
        });

        // Release all waiting threads when the control is disposed.
        addDisposeListener(e -> choiceGate.cancelAll());
    }

    @Nullable
    public String requestUserChoice(
        @NotNull String question,
        @NotNull List<String> choices,
        boolean allowCustom,
        @Nullable String customHint,
        boolean multiSelect
    ) {
        // A random id keys both the waiter and the rendered card, so several prompts open at once
        // do not collide.
        String promptId = UUID.randomUUID().toString();

        UIUtils.asyncExec(() -> {
            // A disposed browser cannot render the card, so the prompt is answered as cancelled
            // instead.
            if (browser.isDisposed()) {
                choiceGate.answer(promptId, null);
                return;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("promptId", promptId);
            args.put("question", question);
            args.put("choices", choices);
            args.put("allowCustom", allowCustom);
            args.put("customHint", CommonUtils.notEmpty(customHint));
            args.put("multiSelect", multiSelect);
            // The arguments become one JSON object literal in the script call; a null hint is sent
            // as an empty string through notEmpty.
            browser.execute(RENDER_FUNCTION + "(" + JSONUtils.GSON.toJson(args) + ");");
        });

        try {
            return choiceGate.await(promptId);
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            // An interrupt while waiting gives the same null result as a cancelled choice.
            return null;
        }
    }

    private void removeChoiceCard(@NotNull String promptId) {
        UIUtils.asyncExec(() -> {
            if (!browser.isDisposed()) {
                // The id is JSON-encoded so it reaches the script as a quoted string literal.
                browser.execute(REMOVE_FUNCTION + "(" + JSONUtils.GSON.toJson(promptId) + ");");
            }
        });
    }
}
