/*
 * Drives the navigator's describe-with-AI flow end to end in a headless host workbench over a
 * temporary workspace. Each test picks tree nodes by index path through node, selects them with
 * select, and runs the describe command through describe, which returns the chat control of the
 * opened chat view. Results are checked on that control's active conversation or, for failures, on
 * the last message the host platform showed. configureEngine wires a model service started on a
 * free port in as the active "ollama" engine, and it must run before describe is expected to open
 * a conversation. AI settings are reloaded before and after every test, and tearDown closes any
 * editors a test opened.
 */
package com.renritor.ui.ai.describe;

import com.renritor.model.ai.engine.ollama.OllamaProperties;
import com.renritor.model.ai.prompt.AIPromptObjectDescribe;
import com.renritor.ui.ai.commands.AIPropertyTester;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.renritor.ui.ai.ui.AIObjectDescribePopup;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIContextSettingsChatConversation;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseItem;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.navigator.PluginMenuContributions;
import org.jkiss.dbeaver.ui.navigator.database.DatabaseNavigatorView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import services.standin.ModelServiceServer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.renritor.ui.ai.UITestUtils.collect;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Describing navigator objects, the AI command visibility and the description popup.
 */
class DescribeJobsTest {
    /**
     * Command id that describe executes through the workbench, so it acts on whatever select last
     * put into the focused navigator.
     */
    private static final String DESCRIBE_COMMAND = "com.renritor.ui.ai.command.describeObject";
    /**
     * A new temporary directory for each test, handed to the host as its workspace in setUp.
     */
    @TempDir
    Path workspace;
    private HostWorkbench workbench;
    private DatabaseNavigatorView navigator;

    @BeforeEach
    void setUp() throws Exception {
        // Set before HostPlatform.reset so the platform rebuilt by the reset sees this test's
        // temporary workspace and headless mode.
        System.setProperty("host.workspace", workspace.toString());
        System.setProperty("host.headless", "true");
        HostPlatform.reset();
        AISettingsManager.getInstance().reload();
        // Reuses the workbench instance already registered when there is one, otherwise creates it
        // on the default display.
        workbench = HostWorkbench.getInstance() != null ? HostWorkbench.getInstance() : new HostWorkbench(Display.getDefault());
        // The tree's input is the active project, whose first top-level item is what node(0)
        // returns.
        navigator = (DatabaseNavigatorView) workbench.showView(DatabaseNavigatorView.VIEW_ID);
        navigator.getViewer().setInput(DBWorkbench.getPlatform().getWorkspace().getActiveProject());
    }

    @AfterEach
    void tearDown() {
        // Closes every editor still open, such as the entity editor the visibility test opens, so
        // the next test starts with none.
        workbench.getEditors().forEach(workbench::closeEditor);
        AISettingsManager.getInstance().reload();
    }

    /**
     * The navigator's node at that path of tree item indexes, expanding the tree down to it.
     */
    private DBNNode node(int... path) {
        TreeViewer viewer = navigator.getViewer();
        // path[0] picks a top-level item, so an empty path throws ArrayIndexOutOfBoundsException.
        TreeItem item = viewer.getTree().getItem(path[0]);
        for (int i = 1; i < path.length; i++) {
            // Each item is expanded before its child is read, because the viewer creates child
            // tree items only on expansion; node(0, 0, 0, 1) expands three levels and returns the
            // second child of the third-level item, which the tests use as the orders table.
            viewer.setExpandedState(item.getData(), true);
            item = item.getItem(path[i]);
        }
        return (DBNNode) item.getData();
    }

    private void select(DBNNode... nodes) {
        TreeViewer viewer = navigator.getViewer();
        // Focus and activation come before the selection so the describe command and the popup
        // menu evaluate against the navigator; true reveals the selected nodes.
        viewer.getControl().setFocus();
        workbench.activate(navigator);
        viewer.setSelection(new StructuredSelection(nodes), true);
    }

    private List<String> navigatorMenu() {
        // A fresh menu is filled from the contributions for the navigator's popup location, and
        // each item's action label is returned; every item is cast to ActionContributionItem.
        MenuManager menu = new MenuManager();
        PluginMenuContributions.fill(menu, "popup:" + DatabaseNavigatorView.VIEW_ID);
        return Arrays.stream(menu.getItems()).map(i -> ((ActionContributionItem) i).getAction().getText()).toList();
    }

    private void configureEngine(ModelServiceServer server) throws Exception {
        // Stores the service's address as the engine hostname with model "chat-small", then makes
        // that engine active.
        AIEngineDescriptor ollama = AIEngineRegistry.getInstance().getEngineDescriptor("ollama");
        OllamaProperties properties = (OllamaProperties) ollama.createPropertiesInstance();
        properties.setHostname(server.getAddress());
        properties.setModel("chat-small");
        ollama.saveProperties(properties);
        AISettingsManager.getInstance().getSettings().setActiveEngine("ollama");
    }

    private AIChatControl describe(DBNNode... nodes) throws Exception {
        select(nodes);
        // When the command only shows a message, as in the error cases, the chat view can be
        // absent and null is returned.
        workbench.executeCommand(DESCRIBE_COMMAND);
        AIChatView view = (AIChatView) workbench.findView(AIChatView.VIEW_ID);
        return view == null ? null : view.getChat();
    }

    private static String lastMessage() {
        // The newest message the host platform showed; getLast throws NoSuchElementException when
        // none was shown.
        return HostPlatform.getInstance().getShownMessages().getLast();
    }

    @Test
    void describeTwoTablesInNewConversation() throws Exception {
        // Port 0 lets the service pick a free port; it offers only the model that configureEngine
        // selects.
        ModelServiceServer server = new ModelServiceServer(0, List.of("chat-small"));
        try {
            configureEngine(server);
            // Two sibling tables of schema public, at indexes 0 and 1, are described together in
            // one new conversation.
            AIChatControl chat = describe(node(0, 0, 0, 0), node(0, 0, 0, 1));
            AIChatConversation conversation = chat.getChatSession().getActiveConversation();
            assertEquals("Describe table public.customers, table public.orders", conversation.getTitle());
            assertInstanceOf(AIPromptObjectDescribe.class, conversation.getPrompt());
            AIContextSettingsChatConversation settings = (AIContextSettingsChatConversation) conversation.getCustomSettings();
            // Several objects give a CUSTOM scope whose object ids are the navigator paths of the
            // chosen tables.
            assertEquals(AIDatabaseScope.CUSTOM, settings.getScope());
            assertArrayEquals(new String[]{"sales-db/public/customers", "sales-db/public/orders"}, settings.getCustomObjectIds());
            assertTrue(conversation.getMessages().getFirst().getContent().contains("- table public.orders\n    id integer"));
            // The reply arrives asynchronously, so UI events are pumped until a second message
            // appears or ten seconds pass.
            long end = System.currentTimeMillis() + 10000;
            while (conversation.getMessages().size() < 2 && System.currentTimeMillis() < end) {
                runEvents(Display.getDefault());
            }
            assertEquals(AIMessageType.ASSISTANT, conversation.getMessages().getLast().getRole());
            // The expected reply quotes the last line the service received, showing the prompt
            // reached the configured engine.
            assertTrue(conversation.getMessages().getLast().getContent().contains("the last one says: Describe these database objects"));
        } finally {
            server.stop();
        }
    }

    @Test
    void describeErrorsAndFolder() throws Exception {
        DBNNode folder = node(0, 0, 0);
        // With no engine configured, the command shows an error message instead of opening a chat.
        describe(folder);
        assertEquals(AIUIAdvancedMessages.ai_popup_description_title + ": " + AIUIAdvancedMessages.ai_token_not_specified_message, lastMessage());

        ModelServiceServer server = new ModelServiceServer(0, List.of("chat-small"));
        try {
            configureEngine(server);
            // A single schema gets a conversation scoped to the current schema rather than a list
            // of custom objects.
            AIChatConversation conversation = describe(folder).getChatSession().getActiveConversation();
            assertEquals("Describe schema public", conversation.getTitle());
            assertEquals(AIDatabaseScope.CURRENT_SCHEMA, ((AIContextSettingsChatConversation) conversation.getCustomSettings()).getScope());

            // A data source node has no description, which is reported through a platform message.
            describe(node(0));
            assertEquals(AIUIAdvancedMessages.ai_popup_description_title + ": " + AIUIAdvancedMessages.ai_description_not_available_message, lastMessage());

            // The orders node is looked up while connected; once its data source is disconnected,
            // describing it reports the object, named in the message, as not connected.
            DBNNode orders = node(0, 0, 0, 1);
            ((DBNDataSource) node(0)).getDataSourceContainer().disconnect(new VoidProgressMonitor());
            describe(orders);
            assertEquals(AIUIAdvancedMessages.ai_popup_description_title + ": "
                + NLS.bind(AIUIAdvancedMessages.ai_description_not_connected_message, "orders"), lastMessage());
        } finally {
            server.stop();
        }
    }

    @Test
    void commandVisibilityFollowsSelectionPreferenceEditorAndAiSwitch() {
        // Properties that depend on global state are tested with a null receiver, apart from
        // CAN_DESCRIBE_OBJECT, which takes the selection.
        AIPropertyTester tester = new AIPropertyTester();
        DBNDatabaseItem orders = (DBNDatabaseItem) node(0, 0, 0, 1);
        select(orders);
        // A table selection contributes exactly the describe action to the popup, while a data
        // source selection contributes nothing.
        assertEquals(List.of("Describe with AI"), navigatorMenu());
        select(node(0));
        assertEquals(List.of(), navigatorMenu());

        // The suggestion property follows the "ai.enableSuggestion" preference in both directions.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.enableSuggestion", true);
        assertTrue(tester.test(null, AIPropertyTester.ENABLE_AI_SUGGESTION, new Object[0], null));
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.enableSuggestion", false);
        assertFalse(tester.test(null, AIPropertyTester.ENABLE_AI_SUGGESTION, new Object[0], null));

        assertFalse(tester.test(null, AIPropertyTester.IS_ENTITY_EDITOR, new Object[0], null));
        EntityEditor.openEditor((DBSEntity) orders.getObject());
        assertTrue(tester.test(null, AIPropertyTester.IS_ENTITY_EDITOR, new Object[0], null));

        // With the preference on, the editor open and the table selected, turning AI off still
        // makes every tested property false and empties the menu.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.enableSuggestion", true);
        AISettingsManager.getInstance().getSettings().setAiDisabled(true);
        select(orders);
        assertFalse(tester.test(new StructuredSelection(orders), AIPropertyTester.CAN_DESCRIBE_OBJECT, new Object[0], null));
        assertFalse(tester.test(null, AIPropertyTester.ENABLE_AI_SUGGESTION, new Object[0], null));
        assertFalse(tester.test(null, AIPropertyTester.IS_ENTITY_EDITOR, new Object[0], null));
        assertEquals(List.of(), navigatorMenu());
    }

    @Test
    void popupShowsTextReadOnlyAndClosesWhenTextLosesFocus() {
        Display display = Display.getDefault();
        Shell parent = workbench.getShell();
        // The parent shell is opened so focus can move between its controls; other is a focus
        // target outside the popup.
        parent.open();
        Button other = new Button(parent, SWT.PUSH);
        try {
            AIObjectDescribePopup popup = new AIObjectDescribePopup(parent, "orders", "Orders placed by customers.");
            // open returns OK without blocking, since the test goes on to inspect the popup
            // afterwards.
            assertEquals(Window.OK, popup.open());
            Text text = collect(popup.getShell(), Text.class).getFirst();
            assertEquals("Orders placed by customers.", text.getText());
            assertFalse(text.getEditable());
            // Focus inside the text must keep the popup open once queued events have run.
            text.setFocus();
            runEvents(display);
            assertFalse(popup.getShell().isDisposed());
            // Activating the parent and forcing focus onto the other button takes focus from the
            // text; the loop then pumps events for up to five seconds until the popup closes and
            // JFace's getShell returns null.
            parent.forceActive();
            other.forceFocus();
            long end = System.currentTimeMillis() + 5000;
            while (popup.getShell() != null && System.currentTimeMillis() < end) {
                runEvents(display);
            }
            assertNull(popup.getShell(), "the popup closes when its text loses focus");
        } finally {
            other.dispose();
        }
    }

    private static void runEvents(Display display) {
        // Dispatches until readAndDispatch reports an empty queue; it doesn't sleep, so callers
        // loop against their own deadline.
        while (display.readAndDispatch()) {
            // run queued UI work
        }
    }
}
