/*
 * Renders an AI chat conversation as HTML inside an embedded SWT browser and keeps it in step with
 * the chat session. Session listener events and the page-load callback call setConversation and
 * addMessage. These turn each message into an argument map, and execute passes that map to the
 * JavaScript function of the same name on the page. While isInitWaiting is set, nothing is
 * rendered; once the page loads it is given its action icons and the stored conversation is
 * replayed. BrowserFunctions let the page's scripts call back into Java with message ids, and SQL
 * code blocks are highlighted with a parser context rebuilt when the data source changes.
 */
package com.renritor.ui.ai.chat.controls;

import com.renritor.model.ai.AIChatConversation;
import com.renritor.model.ai.AIChatListener;
import com.renritor.model.ai.AIChatMessage;
import com.renritor.ui.ai.chat.AIChatUtils;
import com.renritor.ui.ai.chat.internal.AIChatMessages;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.text.Document;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.jkiss.dbeaver.model.sql.parser.SQLRuleManager;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.sql.convert.impl.HTMLSQLConverter;
import org.jkiss.dbeaver.ui.editors.sql.syntax.SQLRuleScanner;
import org.jkiss.dbeaver.utils.RuntimeUtils;

final class WebViewMessageList extends Composite {
    /**
     * Shared serializer that turns argument maps into the JSON object literals passed to page
     * functions by execute.
     */
    private static final Gson GSON = new Gson();

    private static final Log log = Log.getLog(WebViewMessageList.class);

    private final Browser browser;
    /**
     * Conversation shown or waiting to be shown; null until the session reports a first message or
     * conversation change, and the browser callbacks look up message ids in it.
     */
    private AIChatConversation conversation;
    /**
     * True until the page finishes loading; while set, setConversation only stores the
     * conversation and single added messages are skipped, because the page functions they call are
     * not yet usable.
     */
    private boolean isInitWaiting = true;
    /**
     * SQL highlighting state built by updateSQLParserContext and read by convertSQLToHTML; it
     * stays null until setConversation first runs after page load, which rebuilds it before adding
     * any message.
     */
    private SQLSyntaxManager syntaxManager;
    private SQLRuleManager ruleManager;
    private SQLRuleScanner ruleScanner;


    WebViewMessageList(@NotNull AIChatControl chat, @NotNull Composite parent) throws IOException {
        super(parent, SWT.NONE);
        chat.getChatSession().addListener(new AIChatListener() {
            @Override
            public void messageAdded(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {
                // Until the page is loaded and a conversation is shown, setConversation renders the
                // messages once it can.
                if (WebViewMessageList.this.conversation == null) {
                    setConversation(conversation, false);
                } else if (!isInitWaiting) {
                    // While the page is still loading the message is skipped here, since the load
                    // callback re-renders all messages of the stored conversation, this one
                    // included.
                    addMessage(message);
                }
            }

            @Override
            public void messageRemoved(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {
                removeMessage(message);
            }

            @Override
            public void conversationChanged(@NotNull AIChatConversation conversation) {
                setConversation(conversation, false);
            }

            @Override
            public void busyChanged(boolean busy) {
                execute("setBusy", Map.of("busy", busy));
            }

        });

        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setLayout(new FillLayout());

        WebCSSInitializer cssInitializer = new WebCSSInitializer();

        browser = new Browser(this, SWT.NONE);
        browser.setJavascriptEnabled(true);
        // Kept hidden until the page has loaded, when the progress callback shows it.
        browser.setVisible(false);
        browser.setUrl(cssInitializer.getWebHtmlPath());
        // Once the page is loaded, initialize the chat and render the pending conversation
        browser.addProgressListener(ProgressListener.completedAdapter(e -> {
            browser.setVisible(true);
            // Must be cleared before setConversation, which otherwise returns right after storing
            // the conversation.
            isInitWaiting = false;
            initChat();
            if (conversation != null) {
                // Forced, because a conversation stored during loading makes old and new the same
                // object, so isDatasourceChanged would report no change and the SQL context would
                // never be built.
                setConversation(conversation, true);
            }
        }));
        browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                String url = event.location;
                // http and https navigations are cancelled in the embedded browser and opened by
                // the system launcher; any other location, such as the page's own URL, loads
                // normally.
                if (shouldOpenExternally(url)) {
                    event.doit = false;  
                    Program.launch(url);  
                }
            }

            private boolean shouldOpenExternally(String url) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return false;  
                }
                return true;
            }
        });
        // Each BrowserFunction becomes a global JavaScript function on the page; this one copies
        // its first argument's text to the clipboard.
        new BrowserFunction(browser, "setClipboardContents") {
            @Override
            public Object function(Object[] arguments) {
                AIChatUtils.copyToClipboard(getDisplay(), arguments[0].toString());
                return null;
            }
        };
        new BrowserFunction(browser, "executeInEditor") {
            @Override
            public Object function(Object[] arguments) {
                AIChatUtils.executeInEditor(chat.getController(), arguments[0].toString());
                return null;
            }
        };
        new BrowserFunction(browser, "openInEditor") {
            @Override
            public Object function(Object[] arguments) {
                // Arguments are the text first and the message id second; the id selects the
                // conversation message passed along with the text.
                int id = Integer.parseInt(arguments[1].toString());
                Optional<AIChatMessage> message = conversation.getMessages().stream().filter(aiChatMessage -> aiChatMessage.id() == id).findFirst();
                if (message.isEmpty()) {
                    log.warn("Message with id " + id + " not found in conversation");
                } else {
                    AIMessage msg = message.get().message();
                    AIChatUtils.openInEditor(chat, arguments[0].toString(), msg);
                }
                return null;
            }
        };
        new BrowserFunction(browser, "clearToHere") {
            @Override
            public Object function(Object[] arguments) {
                int id;
                // The id may arrive as a JavaScript number (a Java Number, e.g. 7.0 becomes 7) or
                // as a string parsed to int.
                if (arguments[0] instanceof Number n) {
                    id = n.intValue();
                } else {
                    id = Integer.parseInt(arguments[0].toString());
                }
                Optional<AIChatMessage> message = conversation.getMessages().stream().filter(aiChatMessage -> aiChatMessage.id() == id).findFirst();
                if (message.isEmpty()) {
                    log.warn("Message with id " + id + " not found in conversation");
                } else {
                    // Deferred, so the session change runs later on the UI thread, after this
                    // browser callback has returned.
                    UIUtils.asyncExec(() -> AIChatUtils.clearToHere(chat.getChatSession(), conversation, message.get()));
                }
                return null;
            }
        };
        new BrowserFunction(browser, "executeFunction") {
            @Override
            public Object function(Object[] arguments) {
                int id;
                if (arguments[0] instanceof Number n) {
                    id = n.intValue();
                } else {
                    id = Integer.parseInt(arguments[0].toString());
                }
                Optional<AIChatMessage> message = conversation.getMessages().stream().filter(aiChatMessage -> aiChatMessage.id() == id).findFirst();
                if (message.isEmpty()) {
                    log.warn("Message with id " + id + " not found in conversation");
                    return null;
                }
                // Only messages carrying a function result with a callback can be run; anything
                // else is logged and ignored.
                if (message.get().message().getFunctionResult() == null || message.get().message().getFunctionResult().getCallback() == null) {
                    log.error("Message with id " + id + " don't have function");
                    return null;
                }
                try {
                    // Runs synchronously in this callback with a monitor that reports nothing; a
                    // DBException is rethrown unchecked.
                    message.get().message().getFunctionResult().getCallback().runTask(new VoidProgressMonitor());
                } catch (DBException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
    }

    @Nullable
    private DBPDataSource getDataSource() {
        // Expects conversation to be set; returns null when the conversation has no data source
        // container.
        return conversation.getDataSource() == null ? null : conversation.getDataSource().getDataSource();
    }

    /**
     * Stores the conversation first, so a call made during loading is replayed by the load
     * callback, then rebuilds the page from scratch: clear, re-add each message, or show the hint
     * when there are none.
     */
    private void setConversation(@NotNull AIChatConversation conversation, boolean forceUpdateContext) {
        AIChatConversation oldConversation = this.conversation;
        this.conversation = conversation;
        if (isInitWaiting) {
            return;
        }
        // The parser context is rebuilt only when forced or when the data source changes, so
        // conversations on the same source reuse it.
        if (forceUpdateContext || isDatasourceChanged(oldConversation, conversation)) {
            updateSQLParserContext();
        }
        clearChat();
        conversation.getMessages().forEach(this::addMessage);
        if (conversation.getMessages().isEmpty()) {
            showEmptyChat();
        }
    }

    private boolean isDatasourceChanged(@Nullable AIChatConversation oldConversation, @NotNull AIChatConversation newConversation) {
        if (oldConversation == null) {
            return true;
        }
        // Reference comparison: two null data sources count as unchanged, and distinct objects
        // count as changed.
        return oldConversation.getDataSource() != newConversation.getDataSource();
    }

    private void addMessage(@NotNull AIChatMessage message) {
        DBPImage icon = AIChatUtils.getRoleIcon(message.message());
        // Left empty when the icon file can't be resolved, so the message still renders without an
        // icon.
        String iconPath = "";
        try {
            iconPath = RuntimeUtils.getPlatformFile(icon.getLocation()).getPath();
        } catch (IOException e) {
            log.error("Error getting icon path for " + icon, e);
        }
        StringBuilder sb = new StringBuilder();

        // Plain messages are split into text and code chunks; a message with a runnable function
        // result is shown only as a clickable link.
        if (message.message().getFunctionResult() == null || message.message().getFunctionResult().getCallback() == null) {
            String messageContent = message.message().getContent();
            MessageChunk[] chunks = AITextUtils.splitIntoChunks(messageContent, false);
            for (MessageChunk chunk : chunks) {
                if (chunk instanceof MessageChunk.Code code) {
                    String codeBlockTag = code.language();
                    // SQL or untagged code blocks become highlighted HTML preceded by a blank
                    // line; other languages are kept as raw fenced text.
                    if (codeBlockTag.equals("sql") || codeBlockTag.isEmpty()) {
                        sb.append("\n\n").append(convertSQLToHTML(code.text())).append("\n");
                    } else {
                        sb.append('\n').append(chunk.toRawString()).append('\n');
                    }
                } else {
                    sb.append(chunk.toRawString());
                }
            }
        } else {
            // The link carries the message id so the page can refer back to this message.
            sb.append("<a class='interactive-link' " + "data-message-id='" + message.id() + "'>").append(message.message().getDisplayMessage()).append("</a>");
        }

        // Map.of rejects null values, so every field here must be non-null; the role is
        // lower-cased with Locale.ROOT, e.g. USER becomes user under any default locale.
        Map<String, Serializable> args = Map.of(
            "id", message.id(),
            "role", message.message().getRole().name().toLowerCase(Locale.ROOT),
            "icon", iconPath,
            "content", sb.toString(),
            "tooltipMessage", NLS.bind(AIChatMessages.ai_chat_message_info_tip, AIChatUtils.getRoleName(message.message()), AIChatUtils.formatMessageTime(message.message()))
        );

        execute("addMessage", args);
    }

    private void initChat() {
        // Keys name the page's message actions; each maps to an icon file path and a tooltip, and
        // info has an empty tooltip.
        Map<String, Object> icons = Map.of(
            "copy", getActionData(UIIcon.FILTER_CLIPBOARD, AIChatMessages.ai_chat_message_copy_to_clipboard_tip),
            "execute", getActionData(UIIcon.SQL_EXECUTE, AIChatMessages.ai_chat_message_execute_query_tip),
            "editor", getActionData(UIIcon.LINK_TO_EDITOR, AIChatMessages.ai_chat_message_copy_to_editor_tip),
            "info", getActionData(DBIcon.SMALL_INFO, ""),
            "clean", getActionData(UIIcon.CLEAN, AIChatMessages.ai_chat_message_clear_up_to_here_tip)
        );

        execute("initChat", icons);
    }

    @NotNull
    private Map<String, String> getActionData(@NotNull DBIcon icon, @NotNull String tooltipMessage) {
        // On an IOException the icon path is empty while the tooltip is kept, so initialization
        // still proceeds.
        Map<String, String> iconData;
        try {
            iconData = Map.of(
                "icon", RuntimeUtils.getPlatformFile(icon.getLocation()).getPath(),
                "tooltip", tooltipMessage
            );
        } catch (IOException e) {
            log.error("Error getting icon path for " + icon, e);
            iconData = Map.of(
                "icon", "",
                "tooltip", tooltipMessage
            );
        }
        return iconData;
    }

    private void addMessageChunk(@NotNull AIChatMessage message, @NotNull String chunk) {
        execute("addMessageChunk", Map.of("id", message.id(), "chunk", chunk));
    }

    private void removeMessage(@NotNull AIChatMessage message) {
        execute("removeMessage", Map.of("id", message.id()));
    }

    private void clearChat() {
        execute("clearChat", Map.of());
    }

    private void showEmptyChat() {
        execute("showCenterText", Map.of("text", AIChatMessages.ai_chat_empty_hint));
    }

    private void execute(@NotNull String function, @NotNull Map<String, ?> args) {
        // Builds a call such as removeMessage({"id":4}); Gson escapes the strings, so message HTML
        // is embedded as a valid JavaScript string literal.
        browser.execute("%s(%s)".formatted(function, GSON.toJson(args)));
    }

    @NotNull
    private String convertSQLToHTML(@NotNull String sql) {
        // Uses the data source's dialect when there is one, otherwise the syntax manager's own,
        // and converts the whole text from offset 0 to its length.
        DBPDataSource dataSource = getDataSource();
        HTMLSQLConverter converter = new HTMLSQLConverter();
        return converter.convertText(
            dataSource != null ? dataSource.getSQLDialect() : syntaxManager.getDialect(),
            syntaxManager,
            ruleScanner,
            new Document(sql),
            0, sql.length(),
            Map.of("addCodeBlock", true)
        );
    }

    private void updateSQLParserContext() {
        // A fresh syntax manager is built each time and initialized before the rule manager is
        // created from it. With a data source it takes that source's dialect and preferences;
        // without one it is initialized with its own defaults.
        syntaxManager = new SQLSyntaxManager();
        DBPDataSource dataSource = getDataSource();
        if (dataSource != null) {
            syntaxManager.init(dataSource.getSQLDialect(), dataSource.getContainer().getPreferenceStore());
        } else {
            syntaxManager.init(syntaxManager.getDialect(), syntaxManager.getPreferenceStore());
        }
        ruleScanner = new SQLRuleScanner();
        ruleManager = new SQLRuleManager(syntaxManager);
        // Rules are loaded into the new rule manager before the scanner is refreshed with them,
        // with a null container when there is no data source.
        ruleManager.loadRules(dataSource, false);
        if (dataSource != null) {
            ruleScanner.refreshRules(dataSource.getContainer(), ruleManager, null);
        } else {
            ruleScanner.refreshRules(null, ruleManager, null);
        }
    }
}
