/*
 * Drives the MCP server features end to end, through SWT widgets and JSON-RPC POSTs sent with
 * java.net.http. The server page starts, moves and stops the embedded server, and keeps the
 * running state when the new port is taken. The window initializer starts the server once. The
 * connection AI pages store the scope and the MCP flag and read them back. The connections page
 * shows an MCP column only while the server preference is on. All tests share one temporary
 * workspace and display set up once, and tearDown stops the server through the controller and
 * switches the preference off, so no test inherits a running server.
 */
package com.renritor.ui.ai.mcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.model.ai.mcp.McpEmbeddedHttpServer;
import com.renritor.model.ai.mcp.McpServerId;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.ui.ai.preferences.PrefPageDataSourceAI;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.preferences.McpConnectionsPreferencePage;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.ui.ai.UITestUtils.collect;
import static com.renritor.ui.ai.UITestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class McpJobsTest {
    /**
     * One client shared by every request; post() sends each JSON-RPC call through it.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Created once for the class; dialogs and shells of every test hang off it.
     */
    private static Display display;
    private Shell shell;

    @BeforeAll
    static void setUpWorkspace() throws IOException {
        // Both properties are set ahead of HostPlatform.reset(), so the reset platform is built on
        // the temporary workspace and runs headless.
        System.setProperty("host.workspace", Files.createTempDirectory("mcp-test").toString());
        System.setProperty("host.headless", "true");
        HostPlatform.reset();
        display = Display.getDefault();
        // Registers the server defaults so pages and tests that read the port or enabled flag find
        // values before any test saves one.
        new McpServerPreferenceInitializer().initializeDefaultPreferences();
    }

    @AfterEach
    void tearDown() {
        McpServerController.getInstance().startup();
        McpServerController.getInstance().close();
        // Clears the flag a test may have saved, so the initializer and column tests start from a
        // disabled server.
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", false);
        if (shell != null) {
            shell.dispose();
        }
    }

    @Test
    void serverPageServesToolsMovesStopsAndKeepsStateOnBusyPort() throws Exception {
        // Only hr-db is MCP-enabled and gets a script file; sales-db is explicitly disabled, so
        // its endpoint serves as the refused case.
        DBPDataSourceContainer hr = dataSource("hr-db");
        setMcpEnabled(hr, true);
        Path scripts = Files.createDirectories(hr.getProject().getAbsolutePath().resolve("Scripts"));
        Files.writeString(scripts.resolve("payroll.sql"), "select 1");
        setMcpEnabled(dataSource("sales-db"), false);
        McpServerPreferencePage page = new McpServerPreferencePage();
        shell = new Shell(display);
        page.createControl(shell);
        // find() returns the first check or push button and the first spinner, which this test
        // takes to be the page's enable box and port field.
        Button enable = find(shell, Button.class);
        Spinner portSpinner = find(shell, Spinner.class);

        // The port is free when chosen but is released before the page binds it.
        int port = freePort();
        enable.setSelection(true);
        portSpinner.setSelection(port);
        assertTrue(page.performOk());
        // The endpoint is built from the port and the project/connection pair, so each connection
        // has its own URL on the one server.
        String endpoint = McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "hr-db"));
        // The handshake answers with a JSON-RPC 2.0 envelope; rpc() has already checked for HTTP
        // 200.
        assertEquals("2.0", rpc(endpoint, "initialize", "{\"protocolVersion\":\"2025-06-18\"}").get("jsonrpc").getAsString());
        var tools = rpc(endpoint, "tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
        assertFalse(tools.isEmpty());
        // Listing tools must not open the connection; the check after the tool call shows that
        // only the call connects it.
        assertFalse(hr.isConnected());
        // TOOL takes no arguments; the result must name the script written under the project's
        // Scripts folder.
        var call = rpc(endpoint, "tools/call", "{\"name\":\"" + TOOL + "\",\"arguments\":{}}").getAsJsonObject("result");
        assertFalse(call.get("isError").getAsBoolean(), call.toString());
        assertTrue(call.toString().contains("Scripts/payroll.sql"), call.toString());
        assertTrue(hr.isConnected(), "the tool call connects the connection first");
        // The same server answers 403 for a connection whose MCP flag is off, rather than refusing
        // the TCP connection.
        assertEquals(403, post(McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "sales-db")), "ping", "{}").statusCode());

        // Changing only the port and pressing OK moves the server: the old port refuses
        // connections and the new one answers ping.
        int newPort = freePort();
        portSpinner.setSelection(newPort);
        assertTrue(page.performOk());
        assertThrows(ConnectException.class, () -> post(endpoint, "ping", "{}"));
        String newEndpoint = McpEmbeddedHttpServer.getEndpoint(newPort, new McpServerId("General", "hr-db"));
        assertEquals(200, post(newEndpoint, "ping", "{}").statusCode());

        // Holding a loopback socket keeps the port taken while OK is pressed; the socket closes
        // when the block ends.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            portSpinner.setSelection(busy.getLocalPort());
            int shown = HostPlatform.getInstance().getShownMessages().size();
            // With the port busy, OK reports one message, keeps the page open, leaves the saved
            // port at newPort and keeps that server answering.
            assertFalse(page.performOk(), "the page stays open");
            assertEquals(shown + 1, HostPlatform.getInstance().getShownMessages().size());
            assertEquals(newPort, ModelPreferences.getPreferences().getInt("ai.mcp.server.port"));
            assertEquals(200, post(newEndpoint, "ping", "{}").statusCode());
        }

        enable.setSelection(false);
        // Put back to the running port so that only the enable flag changes in this last OK.
        portSpinner.setSelection(newPort);
        assertTrue(page.performOk());
        // Disabling stops the server and saves the flag as false.
        assertThrows(ConnectException.class, () -> post(newEndpoint, "ping", "{}"));
        assertFalse(ModelPreferences.getPreferences().getBoolean("ai.mcp.server.enabled"));
    }

    @Test
    void initializerStartsServerOnceForAllWindows() throws Exception {
        int port = freePort();
        // The server is enabled and its port saved before any window opens, as on a startup with
        // the server already turned on.
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", true);
        ModelPreferences.getPreferences().setValue("ai.mcp.server.port", port);
        setMcpEnabled(dataSource("hr-db"), true);
        String endpoint = McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "hr-db"));
        // Starts are counted from the feature use log so that only the difference made by the two
        // calls is checked.
        long starts = countStarts();
        // The first window starts the server; then the workbench listener needs PlatformUI.getWorkbench(),
        // which only a running Eclipse workbench has
        assertThrows(IllegalStateException.class, () -> new McpServerWorkbenchInitializer().initializeWorkbenchWindow(null));
        // A second window must not start the server again; the count check expects exactly one
        // start across both calls.
        new McpServerWorkbenchInitializer().initializeWorkbenchWindow(null);
        // Polled because the server may come up after the call returns; a refused connection or
        // other error counts as not up yet.
        waitFor(() -> {
            try {
                return post(endpoint, "ping", "{}").statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(starts + 1, countStarts());
        // What the workbench listener does before the workbench closes
        McpServerController.getInstance().shutdown();
        assertThrows(ConnectException.class, () -> post(endpoint, "ping", "{}"));
    }

    @Test
    void connectionAiPageAndMcpBlockSaveAndComeBack() throws Exception {
        DBPDataSourceContainer sales = dataSource("sales-db");
        // Adapts to the sales container for any requested type it is an instance of and returns
        // null otherwise, which lets the property pages resolve their connection.
        IAdaptable element = new IAdaptable() {
            @Override
            public <T> T getAdapter(Class<T> adapter) {
                return adapter.isInstance(sales) ? adapter.cast(sales) : null;
            }
        };
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        // The fully qualified page is a different class from the imported PrefPageDataSourceAI
        // used for the MCP block.
        var aiPage = new com.renritor.ui.ai.preferences.PrefPageDataSourceAI();
        aiPage.setElement(element);
        aiPage.createControl(shell);
        // The first check or push button on this page is the one behind the metadata-transfer
        // confirmation checked after saving.
        find(shell, Button.class).setSelection(true);
        // Selecting by ordinal assumes the combo lists scopes in the enum's order.
        find(shell, Combo.class).select(AIDatabaseScope.CUSTOM.ordinal());
        // Scheduled before the button is pressed because the button opens a modal dialog; the
        // timer runs inside that dialog's event loop, checks the second child of the tree's first
        // item and presses the default button.
        display.timerExec(300, () -> {
            Shell dialog = shellTitled("Custom scope of Sales");
            find(dialog, Tree.class).getItem(0).getItem(1).setChecked(true);
            dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
        });
        // Returns only after the scheduled callback has closed the dialog.
        findByText(shell, Button.class, "Configure custom scope").notifyListeners(SWT.Selection, new Event());
        assertTrue(aiPage.performOk());
        var saved = new AIContextSettingsDataSource(sales);
        assertTrue(saved.isMetaTransferConfirmed());
        assertEquals(AIDatabaseScope.CUSTOM, saved.getScope());
        // The one checked tree item is saved as a slash-separated path of connection, schema and
        // table.
        assertArrayEquals(new String[]{"sales-db/public/orders"}, saved.getCustomObjectIds());

        // The port is only read to build the expected endpoint text; the server need not be
        // running for this page.
        int port = ModelPreferences.getPreferences().getInt("ai.mcp.server.port");
        String endpoint = McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "sales-db"));
        var mcpPage = new PrefPageDataSourceAI();
        mcpPage.setElement(element);
        // Child shells of the test shell are disposed with it in tearDown.
        mcpPage.createControl(new Shell(shell));
        Composite group = mcpPage.getMcpSettingsGroup();
        Button enableMcp = find(group, Button.class);
        assertFalse(enableMcp.getSelection());
        enableMcp.setSelection(true);
        enableMcp.notifyListeners(SWT.Selection, new Event());
        // Enabling MCP in the group fills the read-only text with this connection's endpoint.
        assertEquals(endpoint, find(group, Text.class).getText());
        // Filled from the timer callback while the snippets dialog is open, then checked after it
        // closes.
        List<String> commands = new ArrayList<>();
        display.timerExec(300, () -> {
            Shell dialog = shellTitled("Configuration snippets");
            Combo clients = find(dialog, Combo.class);
            for (int i = 0; i < clients.getItemCount(); i++) {
                clients.select(i);
                clients.notifyListeners(SWT.Selection, new Event());
                Text command = find(dialog, Text.class);
                // Clients whose command field is hidden are recorded as null, so the filter below
                // keeps only clients that show a command line.
                commands.add(command.isVisible() ? clients.getItem(i) + ": " + command.getText() : null);
            }
            dialog.close();
        });
        findByText(group, Link.class, "Configuration snippets").notifyListeners(SWT.Selection, new Event());
        // Exactly one client shows a command, and that command embeds the endpoint.
        assertEquals(List.of("Claude Code: claude mcp add dbeaver --transport http " + endpoint),
            commands.stream().filter(java.util.Objects::nonNull).toList());
        assertTrue(mcpPage.performOk());

        var reopened = new PrefPageDataSourceAI();
        reopened.setElement(element);
        reopened.createControl(new Shell(shell));
        assertTrue(find(reopened.getMcpSettingsGroup(), Button.class).getSelection());
        // Saving the MCP block must not reset the AI settings that the other page saved for the
        // same connection.
        assertTrue(new AIContextSettingsDataSource(sales).isMetaTransferConfirmed(), "the MCP page keeps the AI settings");
    }

    @Test
    void mcpColumnFollowsServerPreference() {
        shell = new Shell(display);
        // The page listens to the server preference, so each change below reshapes its tree.
        new McpConnectionsPreferencePage().createControl(shell);
        var tree = find(shell, org.eclipse.swt.widgets.Tree.class);
        // One column while the server is off; a second MCP column appears only while it is on.
        assertEquals(1, tree.getColumnCount());
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", true);
        // Polled because the column change may arrive through the event loop rather than at once.
        waitFor(() -> tree.getColumnCount() == 2);
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", false);
        waitFor(() -> tree.getColumnCount() == 1);
    }

    /**
     * Tool called on hr-db; its result lists the project's script names.
     */
    private static final String TOOL = "listScriptNames";

    /**
     * Looks the container up by id in the active project's registry; the tests rely on hr-db and
     * sales-db being there.
     */
    static DBPDataSourceContainer dataSource(String id) {
        return DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry().getDataSource(id);
    }

    /**
     * Saves the per-connection MCP flag through the same settings object the pages use, so the
     * server and pages read it back.
     */
    static void setMcpEnabled(DBPDataSourceContainer dataSource, boolean enabled) throws Exception {
        var settings = new AIContextSettingsDataSource(dataSource);
        settings.setMcpEnabled(enabled);
        settings.saveSettings();
    }

    /**
     * Streams a copy of the use log and counts entries containing action=start.
     */
    private static long countStarts() {
        return new ArrayList<>(org.jkiss.dbeaver.model.runtime.features.DBRFeature.getUseLog()).stream()
            .filter(e -> e.contains("action=start")).count();
    }

    /**
     * Binds port 0 on loopback to get a free port, then closes the socket so the caller can bind
     * it; another process could take it in between.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Wraps method and params in a JSON-RPC 2.0 request with id 1; params are inserted as raw
     * JSON, so post(e, "ping", "{}") sends {"jsonrpc":"2.0","id":1,"method":"ping","params":{}}.
     * The Accept header allows both a JSON and an event-stream reply.
     */
    static HttpResponse<String> post(String endpoint, String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        return HTTP.send(HttpRequest.newBuilder(URI.create(endpoint))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts HTTP 200 with the body as the failure message before parsing, so a server error
     * shows its text instead of a parse exception.
     */
    static JsonObject rpc(String endpoint, String method, String params) throws Exception {
        HttpResponse<String> response = post(endpoint, method, params);
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Matches the exact title among all shells of the display; throws NoSuchElementException when
     * no shell has it, for example if a dialog is not open yet.
     */
    static Shell shellTitled(String title) {
        return java.util.Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElseThrow();
    }

    /**
     * Buttons match their text exactly; any other control is cast to Link and matched by
     * containment, so callers pass only Button or Link.
     */
    static <T extends Control> T findByText(Composite parent, Class<T> type, String text) {
        return collect(parent, type).stream().filter(c -> c instanceof Button b ? b.getText().equals(text) : ((Link) c).getText().contains(text))
            .findFirst().orElseThrow();
    }

    static <T extends Control> T find(Composite parent, Class<T> type) {
        List<T> found = collect(parent, type).stream()
            .filter(c -> type != Button.class || (c.getStyle() & (SWT.CHECK | SWT.PUSH)) != 0).toList();
        // Fails with the type name when nothing matches; otherwise the first control in collect
        // order is returned.
        assertFalse(found.isEmpty(), "no " + type.getSimpleName());
        return found.getFirst();
    }
}
