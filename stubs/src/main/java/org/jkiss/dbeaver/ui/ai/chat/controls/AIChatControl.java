// Stand-in for the host application: the chat (conversations, message list, prompt field) shown by the chat view.
package org.jkiss.dbeaver.ui.ai.chat.controls;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIChatListener;
import org.jkiss.dbeaver.model.ai.AIChatSession;
import org.jkiss.dbeaver.model.ai.AIFunctionAllowMode;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAIChatRole;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the conversations of a chat session; a submitted prompt is sent with the conversation to the
 * active engine off the UI thread and the reply is added to the conversation. The message list is the
 * one registered under {@value #MESSAGE_LIST_POINT} (class with a constructor (AIChatControl, Composite)),
 * or the host's own WebViewMessageList.
 * The engine calls an enabled AI function by answering with a JSON object {"function": id, "arguments": {...}};
 * a function whose allow mode is Ask runs only when the user allows it through the message list.
 */
public class AIChatControl extends Composite {
    private static final Log log = Log.getLog(AIChatControl.class);

    public static final String MESSAGE_LIST_POINT = "org.jkiss.dbeaver.ai.chat.messageList";
    private static final String CHOICE_ALLOW = "Allow";
    private static final String CHOICE_DENY = "Deny";

    private final AIChatSession session = new AIChatSession();
    private final Map<AIChatConversation, Object[]> associations = new HashMap<>();
    private final Combo conversationCombo;
    private final Text promptText;
    private WebViewMessageList messageList;
    private DefaultProgressMonitor runningMonitor;

    public AIChatControl(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));

        Composite top = new Composite(this, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        conversationCombo = new Combo(top, SWT.READ_ONLY | SWT.DROP_DOWN);
        conversationCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        conversationCombo.addListener(SWT.Selection, e -> {
            int index = conversationCombo.getSelectionIndex();
            if (index >= 0) {
                selectConversation(session.getConversations().get(index));
            }
        });
        Button newButton = new Button(top, SWT.PUSH);
        newButton.setText("New chat");
        newButton.addListener(SWT.Selection, e -> executeReplacingCommand(
            () -> selectConversation(new AIChatConversation("Chat " + (session.getConversations().size() + 1), null, List.of(), null))));

        try {
            messageList = createMessageList();
            messageList.setLayoutData(new GridData(GridData.FILL_BOTH));
        } catch (Exception e) {
            log.error("Cannot create the chat message list", e);
            Label error = new Label(this, SWT.WRAP);
            error.setText("Cannot show the messages: " + e.getMessage());
            error.setLayoutData(new GridData(GridData.FILL_BOTH));
        }

        Composite bottom = new Composite(this, SWT.NONE);
        bottom.setLayout(new GridLayout(3, false));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        promptText = new Text(bottom, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 50;
        promptText.setLayoutData(gd);
        Button sendButton = new Button(bottom, SWT.PUSH);
        sendButton.setText("Send");
        sendButton.addListener(SWT.Selection, e -> submitPromptText());
        Button stopButton = new Button(bottom, SWT.PUSH);
        stopButton.setText("Stop");
        stopButton.addListener(SWT.Selection, e -> cancel());
        promptText.addListener(SWT.KeyDown, e -> {
            if (e.character == SWT.CR && (e.stateMask & SWT.CTRL) != 0) {
                e.doit = false;
                submitPromptText();
            }
        });

        session.addListener(new AIChatListener() {
            @Override
            public void conversationChanged(@NotNull AIChatConversation conversation) {
                conversationCombo.setItems(session.getConversations().stream().map(AIChatConversation::getTitle).toArray(String[]::new));
                conversationCombo.select(session.getConversations().indexOf(conversation));
            }

            @Override
            public void busyChanged(boolean busy) {
                sendButton.setEnabled(!busy);
                stopButton.setEnabled(busy);
            }
        });
        session.setBusy(false);
        addDisposeListener(e -> cancel());
    }

    @NotNull
    private WebViewMessageList createMessageList() throws Exception {
        for (Element element : PluginXml.elements(MESSAGE_LIST_POINT)) {
            return (WebViewMessageList) Class.forName(element.getAttribute("class"))
                .getConstructor(AIChatControl.class, Composite.class)
                .newInstance(this, this);
        }
        return new WebViewMessageList(this, this);
    }

    @NotNull
    public AIChatSession getChatSession() {
        return session;
    }

    @Nullable
    public WebViewMessageList getMessageList() {
        return messageList;
    }

    /** Cancels what the chat is doing, then runs the command on the UI thread. */
    public void executeReplacingCommand(@NotNull Runnable command) {
        getDisplay().syncExec(() -> {
            cancel();
            command.run();
        });
    }

    /** Remembers the editor and query a conversation was started from. */
    public void associateConversation(@NotNull Object editor, @Nullable Object query, @NotNull AIChatConversation conversation) {
        associations.put(conversation, new Object[] {editor, query});
    }

    public void selectConversation(@NotNull AIChatConversation conversation) {
        session.setActiveConversation(conversation);
    }

    /** Adds the message to the shown conversation (a new one if none) and asks the active engine. */
    public void submitPrompt(@NotNull AIMessage message) {
        AIChatConversation conversation = session.getActiveConversation();
        if (conversation == null) {
            conversation = new AIChatConversation("Chat 1", null, List.of(), null);
            selectConversation(conversation);
        }
        session.addMessage(conversation, message);
        List<AIMessage> history = List.copyOf(conversation.getMessages());
        DefaultProgressMonitor monitor = new DefaultProgressMonitor(new NullProgressMonitor());
        runningMonitor = monitor;
        session.setBusy(true);
        AIChatConversation target = conversation;
        Display display = getDisplay();
        Thread thread = new Thread(() -> {
            AIMessage reply;
            try {
                reply = requestReply(monitor, target, history);
            } catch (Exception e) {
                log.error("AI chat request failed", e);
                reply = new AIMessage(AIMessageType.ERROR, String.valueOf(e.getMessage()));
            }
            AIMessage result = reply;
            display.asyncExec(() -> {
                // A cancelled (replaced) request shows nothing.
                if (!isDisposed() && runningMonitor == monitor) {
                    runningMonitor = null;
                    session.addMessage(target, result);
                    session.setBusy(false);
                }
            });
        }, "AI chat request");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops waiting for the running request and tells the message list. */
    public void cancel() {
        if (runningMonitor != null) {
            runningMonitor.getNestedMonitor().setCanceled(true);
            runningMonitor = null;
            session.setBusy(false);
        }
        if (messageList != null && !messageList.isDisposed()) {
            messageList.onCancel();
        }
    }

    private void submitPromptText() {
        String text = promptText.getText().trim();
        if (!text.isEmpty() && runningMonitor == null) {
            promptText.setText("");
            submitPrompt(AIMessage.userMessage(text));
        }
    }

    @NotNull
    private AIMessage requestReply(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIChatConversation conversation,
        @NotNull List<AIMessage> history
    ) throws Exception {
        List<DAIChatMessage> messages = new ArrayList<>();
        if (conversation.getPrompt() != null) {
            messages.add(DAIChatMessage.systemMessage(conversation.getPrompt().generatePrompt(monitor)));
        }
        for (AIMessage message : history) {
            switch (message.getRole()) {
                case USER, FUNCTION -> messages.add(new DAIChatMessage(DAIChatRole.USER, message.getContent()));
                case ASSISTANT -> messages.add(new DAIChatMessage(DAIChatRole.ASSISTANT, message.getContent()));
                case SYSTEM -> messages.add(DAIChatMessage.systemMessage(message.getContent()));
                case ERROR -> { }
            }
        }
        AIToolboxManager toolboxManager = AIToolboxManager.getInstance();
        List<AIFunctionDescriptor> functions = getEnabledFunctions(toolboxManager);
        if (!functions.isEmpty()) {
            StringBuilder prompt = new StringBuilder("To call a function, answer with only a JSON object "
                + "{\"function\": \"<id>\", \"arguments\": {...}}. Functions:");
            for (AIFunctionDescriptor function : functions) {
                prompt.append("\n- ").append(function.getId()).append(": ").append(function.getAiDescription())
                    .append(" Parameters: ").append(JSONUtils.GSON.toJson(function.getInputSchema()));
            }
            messages.add(0, DAIChatMessage.systemMessage(prompt.toString()));
        }
        String answer = AIEngineRegistry.getInstance().getActiveCompletionEngine().chat(monitor, messages);
        // The call is the JSON object in the reply (models may put words around it).
        int callStart = answer.indexOf('{');
        int callEnd = answer.lastIndexOf('}');
        if (callStart >= 0 && callEnd > callStart) {
            Map<String, Object> call;
            try {
                call = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(answer.substring(callStart, callEnd + 1)));
            } catch (RuntimeException e) {
                call = Map.of(); // not a function call: shown as text
            }
            String functionId = JSONUtils.getString(call, "function");
            for (AIFunctionDescriptor function : functions) {
                if (function.getId().equals(functionId)) {
                    return runFunction(toolboxManager, function, conversation,
                        call.get("arguments") instanceof Map<?, ?> arguments ? (Map<String, Object>) arguments : Map.of());
                }
            }
        }
        return AIMessage.assistantMessage(answer);
    }

    @NotNull
    private static List<AIFunctionDescriptor> getEnabledFunctions(@NotNull AIToolboxManager toolboxManager) {
        List<AIFunctionDescriptor> functions = new ArrayList<>();
        if (toolboxManager.getFunctionSettings().isFunctionsEnabled()) {
            for (AIToolbox toolbox : toolboxManager.getAllToolboxes()) {
                if (toolbox.isEnabled() && toolbox.isAccessible()) {
                    toolbox.getSupportedFunctions(AIFunctionPurpose.TOOL).stream()
                        .filter(f -> toolboxManager.getFunctionSettings().getToolboxSettings(toolbox).isFunctionEnabled(f))
                        .forEach(functions::add);
                }
            }
        }
        return functions;
    }

    /** Runs a function the engine called; one in Ask mode only after the user allows it. */
    @NotNull
    private AIMessage runFunction(
        @NotNull AIToolboxManager toolboxManager,
        @NotNull AIFunctionDescriptor function,
        @NotNull AIChatConversation conversation,
        @NotNull Map<String, Object> arguments
    ) throws Exception {
        AIToolbox toolbox = function.getToolbox();
        if (toolboxManager.getFunctionSettings().getToolboxSettings(toolbox).getFunctionAllowMode(function) == AIFunctionAllowMode.ASK) {
            String choice = messageList == null ? null : messageList.requestUserChoice(
                "Run the AI function '" + function.getName() + "' with " + JSONUtils.GSON.toJson(arguments) + "?",
                List.of(CHOICE_ALLOW, CHOICE_DENY), false, null, false);
            if (!CHOICE_ALLOW.equals(choice)) {
                return new AIMessage(AIMessageType.FUNCTION, "The AI function '" + function.getName() + "' was not allowed to run");
            }
        }
        AIFunctionResult result = toolbox.callFunction(new AIFunctionContext(conversation.getDataSource()), function, arguments);
        return new AIMessage(AIMessageType.FUNCTION, function.getName() + ":\n" + result);
    }
}
