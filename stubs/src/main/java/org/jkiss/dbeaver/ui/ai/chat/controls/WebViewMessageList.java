// Stand-in for the host application: the chat's message list, an SWT Browser showing the conversation.
package org.jkiss.dbeaver.ui.ai.chat.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIChatListener;
import org.jkiss.dbeaver.model.ai.AIChatSession;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.data.json.JSONUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class WebViewMessageList extends Composite {

    protected final Browser browser;
    private final AIChatSession session;
    private final WebCSSInitializer cssInitializer;
    private boolean loaded;

    public WebViewMessageList(@NotNull AIChatControl chatControl, @NotNull Composite parent) throws IOException {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        session = chatControl.getChatSession();
        cssInitializer = createCssInitializer();
        browser = new Browser(this, SWT.NONE);
        browser.setJavascriptEnabled(true);
        browser.addProgressListener(ProgressListener.completedAdapter(e -> {
            loaded = true;
            showConversation(session.getActiveConversation());
            execute("setBusy", Map.of("busy", session.isBusy()));
        }));
        createCustomFunctions(chatControl);
        AIChatListener listener = new AIChatListener() {
            @Override
            public void messageAdded(@NotNull AIChatConversation conversation, @NotNull AIMessage message) {
                if (conversation == session.getActiveConversation()) {
                    addMessage(message);
                }
            }

            @Override
            public void conversationChanged(@NotNull AIChatConversation conversation) {
                showConversation(conversation);
            }

            @Override
            public void busyChanged(boolean busy) {
                execute("setBusy", Map.of("busy", busy));
            }
        };
        session.addListener(listener);
        addDisposeListener(e -> {
            session.removeListener(listener);
            cssInitializer.dispose();
        });
        browser.setUrl(cssInitializer.getWebHtmlPath());
    }

    protected WebCSSInitializer createCssInitializer() throws IOException {
        return new WebCSSInitializer();
    }

    /** Adds the page's own script functions; the host's page needs none beyond its script. */
    protected void createCustomFunctions(@NotNull AIChatControl chatControl) {
    }

    /** Makes a Java function callable from the page script under the given name. */
    protected void createFunction(@NotNull String name, @NotNull Function<Object[], Object> function) {
        new BrowserFunction(browser, name) {
            @Override
            public Object function(Object[] arguments) {
                return function.apply(arguments);
            }
        };
    }

    /** Called when the user cancels the chat's running request. */
    protected void onCancel() {
    }

    /**
     * Asks the user to choose, blocking the (non-UI) caller. The host's own page has no choice cards,
     * so it answers no choice; a message list that shows cards overrides it.
     */
    @Nullable
    public String requestUserChoice(
        @NotNull String question,
        @NotNull List<String> choices,
        boolean allowCustom,
        @Nullable String customHint,
        boolean multiSelect
    ) {
        return null;
    }

    private void showConversation(@Nullable AIChatConversation conversation) {
        execute("clearChat", Map.of());
        if (conversation != null) {
            conversation.getMessages().forEach(this::addMessage);
        }
    }

    private void addMessage(@NotNull AIMessage message) {
        execute("addMessage", Map.of(
            "role", message.getRole().name().toLowerCase(Locale.ROOT),
            "content", message.getContent()));
    }

    private void execute(@NotNull String function, @NotNull Map<String, ?> args) {
        // Before the page is loaded nothing is sent: the load shows the whole conversation.
        if (loaded && !browser.isDisposed()) {
            browser.execute(function + "(" + JSONUtils.GSON.toJson(args) + ");");
        }
    }
}
