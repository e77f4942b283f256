/*
 * Exercises the AI tools preference page by firing SWT events at its widgets, against two sample
 * MCP servers over HTTP, one of which needs a bearer token, started once for the class. Each test
 * gets a fresh temporary workspace and a reset platform, and tearDown clears the denied
 * permission, the headless messages and every open shell. One test toggles functions, categories,
 * allow modes and toolboxes, then checks what is stored, encrypted, restored by defaults and
 * hidden when permission is denied. The other adds, edits and deletes toolboxes through fields and
 * JSON, then runs their tools from the chat and the toolbox manager. Dialogs are filled by timer
 * callbacks that openDialog schedules before the click that opens them.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.registry.AIToolboxExternalDescriptor;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.jkiss.dbeaver.ui.internal.UIMessages;
import org.junit.jupiter.api.*;
import services.standin.ModelServiceServer;
import services.standin.SampleMcpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

import static com.renritor.ui.ai.UITestUtils.collect;
import static com.renritor.ui.ai.UITestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The AI tools page and its external MCP toolboxes, driven through the page's widgets as a user would,
 * against the sample MCP server over HTTP and stdio.
 */
class AIToolsPageJobsTest {
    /**
     * The running JVM's java launcher, used to start the sample server as a stdio process.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static Display display;
    /**
     * Needs no token; its URL backs calc and the edited down toolbox.
     */
    private static HttpServer plainServer;
    /**
     * Started with the token secret, which the secured toolbox sends as a bearer Authorization
     * header.
     */
    private static HttpServer securedServer;
    /**
     * Per-test directory; stored toolbox files, the marker file and the stdio script all go under
     * it.
     */
    private Path workspace;
    /**
     * Set by openPage and read by the widget helpers.
     */
    private Shell shell;

    @BeforeAll
    static void startServers() throws Exception {
        System.setProperty("host.headless", "true");
        display = Display.getDefault();
        // Port 0 takes any free port; url() reads the bound port back from the server.
        plainServer = SampleMcpServer.startHttp(0, null, false);
        securedServer = SampleMcpServer.startHttp(0, "secret", true);
    }

    @AfterAll
    static void stopServers() {
        plainServer.stop(0);
        securedServer.stop(0);
    }

    @BeforeEach
    void newWorkspace() throws Exception {
        workspace = Files.createTempDirectory("ai-tools-test");
        // The property is set before the reset, so each test's platform is built on its own
        // directory.
        System.setProperty("host.workspace", workspace.toString());
        HostPlatform.reset();
    }

    @AfterEach
    void tearDown() {
        // The permission test sets this; clearing it keeps later tests from opening the no-access
        // view.
        System.clearProperty("host.deniedPermissions");
        // Cleared so getLast() in a later test only sees messages shown during that test.
        UIUtils.HEADLESS_MESSAGES.clear();
        // Disposes every shell, including dialogs a failed test left open.
        for (Shell open : display.getShells()) {
            open.dispose();
        }
    }

    @Test
    void toolsFunctionsAllowModesSaveDefaultsAndPermission() throws Exception {
        AIToolboxManager manager = AIToolboxManager.getInstance();
        // Saved before the page opens, so calc appears as the second row after the built-in
        // toolbox.
        manager.saveToolboxSettings(List.of(
            McpConfigurationUtils.parseToolboxJson(JSONUtils.GSON.toJson(Map.of("calc", Map.of("type", "http", "url", url(plainServer)))), null, null, true)));
        AIToolsPreferencePage page = openPage();
        Table toolboxes = find(shell, Table.class, 0);
        Tree functions = find(shell, Tree.class, 0);
        // Availability is found out in the background, so the test waits for calc's status before
        // reading counts.
        waitFor(() -> toolboxes.getItem(1).getText(1).equals(AIUIAdvancedMessages.ai_functions_preference_page_toolbox_available_label));
        // The row text is the toolbox id followed by enabled/total functions.
        assertEquals("calc 3/3", toolboxes.getItem(1).getText(0));
        assertTrue(toolboxes.getItem(0).getText(0).endsWith(" 6/6"), toolboxes.getItem(0).getText(0));

        // A function off: its category shows mixed; a whole category off and on again.
        check(functions, item(functions, "Workbench", "Open view"), false);
        // One function off makes its category grayed, SWT's mixed checkbox state.
        assertTrue(item(functions, "Workbench", null).getGrayed());
        TreeItem scripts = item(functions, "SQL scripts", null);
        check(functions, scripts, false);
        // 6 functions minus Open view minus the 3 SQL script functions leaves 2/6.
        assertTrue(toolboxes.getItem(0).getText(0).endsWith(" 2/6"));
        check(functions, scripts, true);
        // Back on, only Open view stays off: 5/6.
        assertTrue(toolboxes.getItem(0).getText(0).endsWith(" 5/6"));
        assertFalse(item(functions, "SQL scripts", null).getGrayed());

        // Allow mode of one function: its category becomes mixed.
        setAllowMode(functions, item(functions, "SQL scripts", "Read SQL script"), 1);
        // Index 1 of the allow-mode combo is always allow.
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_always_allow, item(functions, "SQL scripts", "Read SQL script").getText(1));
        // The category shows mixed because its other functions still use the default mode.
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_mixed, item(functions, "SQL scripts", null).getText(1));

        // The external toolbox off; tools off and on globally.
        checkRow(toolboxes, 1, false);
        // An unchecked external toolbox reports that state instead of its availability.
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_toolbox_not_checked_label, toolboxes.getItem(1).getText(1));
        Button toolsEnabled = button(shell, AIUIAdvancedMessages.ai_functions_preference_page_enable_functions_label);
        // With tools disabled globally, the built-in row shows the disabled label; they are turned
        // back on before saving.
        click(toolsEnabled, false);
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_tools_disabled_label, toolboxes.getItem(0).getText(1));
        click(toolsEnabled, true);
        click(button(shell, AIUIAdvancedMessages.ai_functions_preference_page_encrypt_config_label), true);

        assertTrue(page.performOk());
        // With encryption selected only the encrypted file exists, not the plain JSON.
        assertTrue(Files.exists(workspace.resolve(".metadata/mcp-toolboxes.json.enc")));
        assertFalse(Files.exists(workspace.resolve(".metadata/mcp-toolboxes.json")));

        // Reopened from the stored files, the page shows the saved state.
        manager.reload();
        // The manager is reloaded first so the reopened page shows what was stored, not the old
        // in-memory state.
        shell.dispose();
        page = openPage();
        Table reopenedToolboxes = find(shell, Table.class, 0);
        Tree reopenedFunctions = find(shell, Tree.class, 0);
        assertTrue(reopenedToolboxes.getItem(0).getText(0).endsWith(" 5/6"));
        assertFalse(reopenedToolboxes.getItem(1).getChecked());
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_always_allow,
            item(reopenedFunctions, "SQL scripts", "Read SQL script").getText(1));
        assertTrue(button(shell, AIUIAdvancedMessages.ai_functions_preference_page_encrypt_config_label).getSelection());

        // Restore Defaults.
        page.performDefaults();
        // Defaults are only applied to the widgets: all 6 functions on, calc checked, the ask mode
        // back and encryption off; nothing is saved afterwards.
        assertTrue(reopenedToolboxes.getItem(0).getText(0).endsWith(" 6/6"));
        assertTrue(reopenedToolboxes.getItem(1).getChecked());
        assertEquals(AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_ask,
            item(reopenedFunctions, "SQL scripts", "Read SQL script").getText(1));
        assertFalse(button(shell, AIUIAdvancedMessages.ai_functions_preference_page_encrypt_config_label).getSelection());

        // Without the configuration permission only the notice is shown.
        System.setProperty("host.deniedPermissions", "configuration-manager");
        // The permission is read when the page is built, so the page is opened again after setting
        // it.
        shell.dispose();
        page = openPage();
        assertNotNull(find(shell, Label.class, UIMessages.preference_page_no_access));
        // The index-based find returns null here because the page built no table.
        assertNull(find(shell, Table.class, 0));
        // OK fails while the page lacks the permission.
        assertFalse(page.performOk());
    }

    @Test
    void addEditDeleteToolboxesByFieldsAndJson() throws Exception {
        // Marker in the workspace, later found by the local toolbox's listFiles, whose working
        // directory is the workspace.
        Files.writeString(workspace.resolve("marker.txt"), "x");
        Path script = workspace.resolve("sample-mcp.sh");
        // A shell script that execs the sample server's main class on the current class path; both
        // paths are single-quoted, so they must not contain a quote.
        Files.writeString(script, "#!/bin/sh\nexec '" + JAVA + "' -cp '" + System.getProperty("java.class.path") + "' " + SampleMcpServer.class.getName() + "\n");
        script.toFile().setExecutable(true);
        // Binding and then closing the socket leaves a port that nothing listens on, so the down
        // toolbox cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AIToolsPreferencePage page = openPage();
        Table toolboxes = find(shell, Table.class, 0);

        // HTTP and STDIO through the fields.
        addToolbox(dialog -> {
            // Visible text fields by index: 0 is the name, 1 the URL in HTTP mode.
            texts(dialog).get(0).setText("calc");
            texts(dialog).get(1).setText(url(plainServer));
            // Two new blank header rows; the second one is filled in.
            ToolItem addRow = find(dialog, ToolBar.class, 0).getItem(0);
            // Two header rows are added; only the second is filled, and the check below shows the
            // blank first row stays in order.
            addRow.notifyListeners(SWT.Selection, new Event());
            addRow.notifyListeners(SWT.Selection, new Event());
            Table headers = find(dialog, Table.class, 0);
            editCell(headers, 1, 0, "X-Trace");
            editCell(headers, 1, 1, "on");
            assertEquals(List.of("", "X-Trace"), Arrays.stream(headers.getItems()).map(item -> item.getText(0)).toList());
        });
        // In STDIO mode the visible fields are name, command and working directory.
        addToolbox(dialog -> {
            // The radio buttons share a parent, so click() also clears the HTTP radio.
            click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_transport_stdio_label), true);
            texts(dialog).get(0).setText("local");
            texts(dialog).get(1).setText(script.toString());
            texts(dialog).get(2).setText(workspace.toString());
        });
        // STDIO through {"mcpServers": ...} and HTTP through a bare server map.
        addToolboxJson(JSONUtils.GSON.toJson(Map.of("mcpServers", Map.of("envbox", Map.of("type", "stdio", "command", JAVA,
            "args", List.of("-cp", System.getProperty("java.class.path"), SampleMcpServer.class.getName()), "env", Map.of("SAMPLE_VAR", "hello"))))));
        // A bare server map without the mcpServers wrapper; its header matches the token the
        // secured server expects.
        addToolboxJson(JSONUtils.GSON.toJson(Map.of("secured", Map.of("type", "http", "url", url(securedServer), "headers", Map.of("Authorization", "Bearer secret")))));
        // A toolbox whose URL points at the closed port; it is later edited to point at the plain
        // server.
        addToolbox(dialog -> {
            texts(dialog).get(0).setText("down");
            texts(dialog).get(1).setText("http://localhost:" + closedPort + "/mcp");
        });
        // An executable that does not exist, so its metadata never loads.
        addToolbox(dialog -> {
            click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_transport_stdio_label), true);
            texts(dialog).get(0).setText("broken");
            texts(dialog).get(1).setText(workspace.resolve("no-such-server").toString());
        });
        // A taken name is refused and the dialog stays open.
        addToolbox(dialog -> {
            // calc already exists, so Apply is refused and the dialog stays open.
            texts(dialog).get(0).setText("calc");
            texts(dialog).get(1).setText(url(plainServer));
            // Apply is pressed here to see the refusal; the dialog is then closed, so addToolbox
            // skips its own Apply.
            click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_apply_button), true);
            assertFalse(dialog.isDisposed());
            // The refusal goes to the headless message list and names the taken id.
            assertTrue(UIUtils.HEADLESS_MESSAGES.getLast().contains("'calc'"), UIUtils.HEADLESS_MESSAGES.toString());
            dialog.close();
        });

        // Row status labels compared against while waiting.
        String available = AIUIAdvancedMessages.ai_functions_preference_page_toolbox_available_label;
        String unavailable = AIUIAdvancedMessages.ai_functions_preference_page_toolbox_unavailable_label;
        // 7 rows: the built-in toolbox plus calc, local, envbox, secured, down and broken; the
        // refused duplicate adds none.
        waitFor(() -> toolboxes.getItemCount() == 7 && status(toolboxes, "down").equals(unavailable) && status(toolboxes, "broken").equals(unavailable)
            && List.of("calc", "local", "envbox", "secured").stream().allMatch(id -> status(toolboxes, id).equals(available)));
        // 3/3 shows the secured server accepted the bearer header and listed its tools.
        assertEquals("secured 3/3", row(toolboxes, "secured").getText(0));
        // Row data is the AIToolbox; an unreachable one carries the load error in its description.
        assertTrue(((AIToolbox) row(toolboxes, "down").getData()).getDescription().startsWith("Cannot load the toolbox: "));

        // Edit the unreachable one to point at a server; delete another.
        select(toolboxes, row(toolboxes, "down"));
        // Editing opens the same dialog; its URL field is repointed at the plain server and
        // applied.
        openDialog(() -> click(buttonByTip(shell, AIUIAdvancedMessages.ai_functions_preference_page_edit_toolbox_label), true), dialog -> {
            texts(dialog).get(1).setText(url(plainServer));
            click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_apply_button), true);
        });
        waitFor(() -> status(toolboxes, "down").equals(available));
        // Deleting the selected row removes it from the table at once.
        select(toolboxes, row(toolboxes, "calc"));
        click(buttonByTip(shell, AIUIAdvancedMessages.ai_functions_preference_page_delete_toolbox_label), true);
        assertNull(row(toolboxes, "calc"));

        // OK stores them; the chat offers their tools, read when first asked for, and runs one; the broken one stays aside.
        assertTrue(page.performOk());
        AIToolboxManager manager = AIToolboxManager.getInstance();
        // add is always allowed in local so the chat's function call below runs.
        manager.getFunctionSettings().getToolboxSettings(manager.getToolbox("local")).setAlwaysAllowedFunctions(List.of("add"));
        // The chat echoes the prompt, so it carries the function call; add runs with 19 and 23 and
        // the reply is the name plus the result, 42.0.
        assertEquals("add:\n42.0", chatReply("{\"function\": \"add\", \"arguments\": {\"a\": 19, \"b\": 23}}"));
        AIToolboxExternalDescriptor broken = (AIToolboxExternalDescriptor) manager.getToolbox("broken");
        // broken is stored but cannot be reached, so it keeps its load error.
        assertFalse(broken.isAccessible());
        assertNotNull(broken.getMetadataLoadError());

        // After a restart their tools run through the toolbox manager.
        manager.reload();
        // After reload calc is gone and the rest follow the built-in db in the order they were
        // added.
        assertEquals(List.of("db", "local", "envbox", "secured", "down", "broken"), manager.getAllToolboxes().stream().map(AIToolbox::getToolboxId).toList());
        // envbox was started with SAMPLE_VAR in its environment, so getEnv returns hello.
        assertEquals("hello", call(manager, "envbox", "getEnv", Map.of("name", "SAMPLE_VAR")));
        assertTrue(call(manager, "local", "listFiles", Map.of("path", ".")).contains("marker.txt"));
        // 2 + 3 comes back as 5.0 through the secured HTTP server.
        assertEquals("5.0", call(manager, "secured", "add", Map.of("a", 2, "b", 3)));
    }

    /**
     * Finds the toolbox and function by id, calls it with a context holding null, and turns the
     * result value into a string, e.g. add of 2 and 3 gives 5.0.
     */
    private static String call(AIToolboxManager manager, String toolboxId, String function, Map<String, Object> arguments) throws Exception {
        AIToolbox toolbox = manager.getToolbox(toolboxId);
        return String.valueOf(toolbox.callFunction(new AIFunctionContext(null), toolbox.getFunctionById(function), arguments).getValue());
    }

    /** The chat's answer to a prompt; the model service stand-in echoes the prompt, so a function call in it runs. */
    private String chatReply(String prompt) throws Exception {
        // A model service on a free port offering only test-model.
        ModelServiceServer modelService = new ModelServiceServer(0, List.of("test-model"));
        try {
            AIEngineDescriptor openai = AIEngineRegistry.getInstance().getEngineDescriptor("openai");
            OpenAIProperties properties = (OpenAIProperties) openai.createPropertiesInstance();
            properties.setToken("test-token");
            // The OpenAI engine is pointed at the local service and made the active engine before
            // the chat control is created.
            properties.setBaseUrl(modelService.getAddress() + "/v1/");
            properties.setModel("test-model");
            openai.saveProperties(properties);
            AISettingsManager.getInstance().getSettings().setActiveEngine("openai");
            AIChatControl chat = new AIChatControl(shell);
            chat.submitPrompt(AIMessage.userMessage(prompt));
            AIChatConversation conversation = chat.getChatSession().getActiveConversation();
            // Two messages: the user prompt and the answer.
            waitFor(() -> conversation.getMessages().size() == 2);
            return conversation.getMessages().get(1).getContent();
        } finally {
            // Stopped in finally so a failed wait does not leave the service running.
            modelService.stop();
        }
    }

    private static String url(HttpServer server) {
        // The sample servers serve MCP on the /mcp path of their bound port.
        return "http://localhost:" + server.getAddress().getPort() + "/mcp";
    }

    private AIToolsPreferencePage openPage() {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        AIToolsPreferencePage page = new AIToolsPreferencePage();
        page.createControl(shell);
        // The shell is sized and opened so rows have real bounds; editCell's hit test depends on
        // that.
        shell.setSize(900, 800);
        shell.open();
        return page;
    }

    /**
     * Opens the add dialog with the Add button and runs the filler in it; Apply is pressed only if
     * the filler has not closed the dialog.
     */
    private void addToolbox(Consumer<Shell> filler) {
        openDialog(() -> click(button(shell, AIUIAdvancedMessages.ai_functions_preference_page_add_toolbox_label), true), dialog -> {
            filler.accept(dialog);
            if (!dialog.isDisposed()) {
                click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_apply_button), true);
            }
        });
    }

    private void addToolboxJson(String json) {
        addToolbox(dialog -> {
            // Switches the dialog to JSON mode before writing the first styled text.
            click(button(dialog, AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_mode_json_label), true);
            find(dialog, StyledText.class, 0).setText(json);
        });
    }

    /**
     * Runs the filler inside the modal dialog that the trigger opens; a failure closes the dialog and is rethrown.
     */
    private void openDialog(Runnable trigger, Consumer<Shell> filler) {
        // An array, so the timer lambda can hand its failure back to this method.
        Throwable[] failure = new Throwable[1];
        // The shells open before the trigger, so the only new shell is the dialog.
        Shell[] known = display.getShells();
        // Scheduled before the trigger, because a modal dialog blocks trigger.run() until it
        // closes; the callback runs inside that dialog's event loop.
        display.timerExec(200, () -> {
            Shell dialog = Arrays.stream(display.getShells()).filter(s -> !List.of(known).contains(s)).findFirst().orElseThrow();
            try {
                filler.accept(dialog);
            } catch (Throwable e) {
                failure[0] = e;
                // Closing the dialog lets trigger.run() return so the failure can be rethrown.
                dialog.close();
            }
        });
        trigger.run();
        if (failure[0] != null) {
            // The failure is wrapped so the test fails even when the filler threw an Error other
            // than an assertion.
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Sets the selection of check and radio buttons, then fires Selection for any button, so push
     * buttons just get the event.
     */
    private static void click(Button button, boolean selection) {
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(selection);
            // Setting a radio from code does not clear its siblings, so the other radios in the
            // same parent are cleared here.
            if ((button.getStyle() & SWT.RADIO) != 0) {
                for (Control sibling : button.getParent().getChildren()) {
                    if (sibling != button && sibling instanceof Button other && (other.getStyle() & SWT.RADIO) != 0) {
                        other.setSelection(false);
                    }
                }
            }
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * SWT reports a user's checkbox toggle as a Selection event with detail CHECK and the item, so
     * the page reacts as to a click.
     */
    private static void check(Tree tree, TreeItem item, boolean checked) {
        item.setChecked(checked);
        Event event = new Event();
        event.detail = SWT.CHECK;
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    /**
     * The table counterpart of check(), for the toolbox rows.
     */
    private static void checkRow(Table table, int index, boolean checked) {
        TableItem item = table.getItem(index);
        item.setChecked(checked);
        Event event = new Event();
        event.detail = SWT.CHECK;
        event.item = item;
        table.notifyListeners(SWT.Selection, event);
    }

    /**
     * Sets the selection and sends the event that the page's edit and delete buttons act on.
     */
    private static void select(Table table, TableItem item) {
        table.setSelection(item);
        Event event = new Event();
        event.item = item;
        table.notifyListeners(SWT.Selection, event);
    }

    /**
     * Selects the row, presses on column 1 to open the combo editor, picks the index, and commits
     * with Selection and then DefaultSelection.
     */
    private static void setAllowMode(Tree tree, TreeItem item, int index) {
        tree.setSelection(item);
        Event select = new Event();
        select.item = item;
        tree.notifyListeners(SWT.Selection, select);
        pressAt(tree, item.getBounds(1));
        CCombo combo = find(tree, CCombo.class, 0);
        combo.select(index);
        combo.notifyListeners(SWT.Selection, new Event());
        combo.notifyListeners(SWT.DefaultSelection, new Event());
    }

    /** A left mouse press just inside the bounds, as a click on a cell starts its editor. */
    private static void pressAt(Control control, Rectangle bounds) {
        // Button 1 is the left button; the 2-pixel offset keeps the point inside the cell.
        Event down = new Event();
        down.button = 1;
        down.x = bounds.x + 2;
        down.y = bounds.y + 2;
        control.notifyListeners(SWT.MouseDown, down);
    }

    private static void editCell(Table table, int row, int column, String value) {
        table.setSelection(row);
        TableItem item = table.getItem(row);
        // The press starts the editor only once the shown table places the row under it.
        waitFor(() -> item.equals(table.getItem(new Point(item.getBounds(column).x + 2, item.getBounds(column).y + 2))));
        pressAt(table, item.getBounds(column));
        // The first Text inside the table is the cell editor that the press opened;
        // DefaultSelection commits its value.
        Text editor = find(table, Text.class, 0);
        editor.setText(value);
        editor.notifyListeners(SWT.DefaultSelection, new Event());
    }

    /**
     * Matches categories by column 0 text; a null function returns the category itself.
     */
    private static TreeItem item(Tree tree, String category, String function) {
        for (TreeItem categoryItem : tree.getItems()) {
            if (categoryItem.getText(0).equals(category)) {
                if (function == null) {
                    return categoryItem;
                }
                for (TreeItem functionItem : categoryItem.getItems()) {
                    if (functionItem.getText(0).equals(function)) {
                        return functionItem;
                    }
                }
            }
        }
        // Reached when no category matches or the category lacks the function.
        throw new AssertionError("No item " + category + "/" + function);
    }

    /**
     * Matches rows by the toolbox id in their data; returns null when none matches.
     */
    private static TableItem row(Table table, String id) {
        return Arrays.stream(table.getItems()).filter(item -> ((AIToolbox) item.getData()).getToolboxId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns an empty string for a missing row, so waitFor conditions can be evaluated before all
     * rows exist.
     */
    private static String status(Table table, String id) {
        TableItem item = row(table, id);
        return item == null ? "" : item.getText(1);
    }

    /**
     * Only visible fields are kept, so the indexes depend on the current transport and mode.
     */
    private static List<Text> texts(Composite parent) {
        return collect(parent, Text.class).stream().filter(Text::isVisible).toList();
    }

    private static Button button(Composite parent, String text) {
        return find(parent, Button.class, text);
    }

    /**
     * Matches the tooltip exactly; throws when no button has it.
     */
    private static Button buttonByTip(Composite parent, String tip) {
        return collect(parent, Button.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().orElseThrow();
    }

    /**
     * Returns null when there are no more than index matches, which lets tests check that a
     * control is absent.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, int index) {
        List<T> result = collect(parent, type);
        return result.size() > index ? result.get(index) : null;
    }

    /**
     * Buttons and labels match their text exactly; any other control never matches, and null is
     * returned when nothing does.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        return collect(parent, type).stream().filter(c -> c instanceof Button b ? text.equals(b.getText()) : c instanceof Label l && text.equals(l.getText()))
            .findFirst().orElse(null);
    }
}
