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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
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

import static org.junit.jupiter.api.Assertions.*;

class McpJobsTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Display display;
    private Shell shell;

    @BeforeAll
    static void setUpWorkspace() throws IOException {
        System.setProperty("host.workspace", Files.createTempDirectory("mcp-test").toString());
        System.setProperty("host.headless", "true");
        HostPlatform.reset();
        display = Display.getDefault();
        new McpServerPreferenceInitializer().initializeDefaultPreferences();
    }

    @AfterEach
    void tearDown() {
        McpServerController.getInstance().startup();
        McpServerController.getInstance().close();
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", false);
        if (shell != null) {
            shell.dispose();
        }
    }

    @Test
    void j25ServerPageServesToolsMovesStopsAndKeepsStateOnBusyPort() throws Exception {
        DBPDataSourceContainer hr = dataSource("hr-db");
        setMcpEnabled(hr, true);
        setMcpEnabled(dataSource("sales-db"), false);
        McpServerPreferencePage page = new McpServerPreferencePage();
        shell = new Shell(display);
        page.createControl(shell);
        Button enable = find(shell, Button.class);
        Spinner portSpinner = find(shell, Spinner.class);

        int port = freePort();
        enable.setSelection(true);
        portSpinner.setSelection(port);
        assertTrue(page.performOk());
        String endpoint = McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "hr-db"));
        assertEquals("2.0", rpc(endpoint, "initialize", "{\"protocolVersion\":\"2025-06-18\"}").get("jsonrpc").getAsString());
        var tools = rpc(endpoint, "tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
        assertFalse(tools.isEmpty());
        assertFalse(hr.isConnected());
        var call = rpc(endpoint, "tools/call", "{\"name\":\"" + TOOL + "\",\"arguments\":{}}").getAsJsonObject("result");
        assertFalse(call.get("isError").getAsBoolean(), call.toString());
        assertTrue(hr.isConnected(), "the tool call connects the connection first");
        assertEquals(403, post(McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "sales-db")), "ping", "{}").statusCode());

        int newPort = freePort();
        portSpinner.setSelection(newPort);
        assertTrue(page.performOk());
        assertThrows(ConnectException.class, () -> post(endpoint, "ping", "{}"));
        String newEndpoint = McpEmbeddedHttpServer.getEndpoint(newPort, new McpServerId("General", "hr-db"));
        assertEquals(200, post(newEndpoint, "ping", "{}").statusCode());

        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            portSpinner.setSelection(busy.getLocalPort());
            int shown = HostPlatform.getInstance().getShownMessages().size();
            assertFalse(page.performOk(), "the page stays open");
            assertEquals(shown + 1, HostPlatform.getInstance().getShownMessages().size());
            assertEquals(newPort, ModelPreferences.getPreferences().getInt("ai.mcp.server.port"));
            assertEquals(200, post(newEndpoint, "ping", "{}").statusCode());
        }

        enable.setSelection(false);
        portSpinner.setSelection(newPort);
        assertTrue(page.performOk());
        assertThrows(ConnectException.class, () -> post(newEndpoint, "ping", "{}"));
        assertFalse(ModelPreferences.getPreferences().getBoolean("ai.mcp.server.enabled"));
    }

    @Test
    void j26InitializerStartsServerOnceForAllWindows() throws Exception {
        int port = freePort();
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", true);
        ModelPreferences.getPreferences().setValue("ai.mcp.server.port", port);
        setMcpEnabled(dataSource("hr-db"), true);
        String endpoint = McpEmbeddedHttpServer.getEndpoint(port, new McpServerId("General", "hr-db"));
        int starts = countStarts();
        // The first window starts the server; then the workbench listener needs PlatformUI.getWorkbench(),
        // which only a running Eclipse workbench has
        assertThrows(IllegalStateException.class, () -> new McpServerWorkbenchInitializer().initializeWorkbenchWindow(null));
        new McpServerWorkbenchInitializer().initializeWorkbenchWindow(null);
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
    void j28McpColumnFollowsServerPreference() {
        shell = new Shell(display);
        new McpConnectionsPreferencePage().createControl(shell);
        var tree = find(shell, org.eclipse.swt.widgets.Tree.class);
        assertEquals(1, tree.getColumnCount());
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", true);
        waitFor(() -> tree.getColumnCount() == 2);
        ModelPreferences.getPreferences().setValue("ai.mcp.server.enabled", false);
        waitFor(() -> tree.getColumnCount() == 1);
    }

    private static final String TOOL = "listScriptNames";

    static DBPDataSourceContainer dataSource(String id) {
        return DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry().getDataSource(id);
    }

    static void setMcpEnabled(DBPDataSourceContainer dataSource, boolean enabled) throws Exception {
        var settings = new AIContextSettingsDataSource(dataSource);
        settings.setMcpEnabled(enabled);
        settings.saveSettings();
    }

    private static long countStarts() {
        return new ArrayList<>(org.jkiss.dbeaver.model.runtime.features.DBRFeature.getUseLog()).stream()
            .filter(e -> e.contains("action=start")).count();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> post(String endpoint, String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        return HTTP.send(HttpRequest.newBuilder(URI.create(endpoint))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject rpc(String endpoint, String method, String params) throws Exception {
        HttpResponse<String> response = post(endpoint, method, params);
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static <T extends Control> T find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(parent, type, found);
        assertFalse(found.isEmpty(), "no " + type.getSimpleName());
        return found.getFirst();
    }

    private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && (type != Button.class || (child.getStyle() & SWT.CHECK) != 0)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                collect(composite, type, found);
            }
        }
    }
}
