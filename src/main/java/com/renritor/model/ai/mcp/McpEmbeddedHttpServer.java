/*
 * Serves the Model Context Protocol over plain HTTP for one workspace, bound to the loopback
 * address. Each request posted to /mcp/<project>/<connection> goes through handleExchange to
 * handleRequest. handleRequest finds the connection, checks for POST and an enabled MCP setting,
 * parses the JSON-RPC body and dispatches on the method. tools/list exposes the functions of the
 * internal toolbox. tools/call connects the data source through the given connector, then runs the
 * function in that connection's context. start, getPort and close share the server and its
 * executor under the instance lock.
 */
package com.renritor.model.ai.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.data.json.JSONUtils;

/**
 * MCP server over HTTP (JSON-RPC requests posted to one endpoint per project and connection, answered
 * as application/json). It listens on the loopback address only. Its tools are the functions of the
 * internal AI toolbox, called with the connection's context.
 */
public final class McpEmbeddedHttpServer implements AutoCloseable {
    private static final Log log = Log.getLog(McpEmbeddedHttpServer.class);

    private static final String ENDPOINT_PATH = "/mcp/";
    private static final String INTERNAL_TOOLBOX_ID = "db";
    /**
     * Returned by initialize only when the client sends no protocol version string.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "2025-06-18";

    private final DBPWorkspace workspace;
    /**
     * Supplied by the owner; its future is awaited before every tool call.
     */
    private final Function<DBPDataSourceContainer, CompletableFuture<Void>> connector;
    private HttpServer httpServer;
    private ExecutorService executor;

    /**
     * @param connector connects a data source that is not connected; the future completes once it is
     */
    public McpEmbeddedHttpServer(
        @NotNull DBPWorkspace workspace,
        @NotNull Function<DBPDataSourceContainer, CompletableFuture<Void>> connector
    ) {
        this.workspace = workspace;
        this.connector = connector;
    }

    @NotNull
    public static String getEndpoint(int port, @NotNull McpServerId serverId) {
        // Each id is encoded as one path segment, so project "My Project" and connection "ds 1"
        // give the path /mcp/My%20Project/ds%201.
        return "http://localhost:" + port + ENDPOINT_PATH + encode(serverId.projectId()) + "/" + encode(serverId.dataSourceId());
    }

    /**
     * Binds the port at once, so a port in use fails here with an IOException.
     */
    public synchronized void start(int port) throws IOException {
        // A second start without a close is refused, and the running server is left as it is.
        if (httpServer != null) {
            throw new IOException("MCP server is already running on port " + getPort());
        }
        // Binding happens here, before the executor exists, so a failed bind leaves no state
        // behind; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Handler threads are daemons, so they never keep the JVM from exiting; the cached pool
        // grows with the number of concurrent requests.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MCP HTTP request");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(ENDPOINT_PATH, this::handleExchange);
        server.start();
        // Assigned only after start succeeded, so getPort returns -1 until then.
        httpServer = server;
        log.info("MCP server started on port " + getPort());
    }

    public synchronized int getPort() {
        return httpServer == null ? -1 : httpServer.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        // A second close does nothing, because httpServer is already null.
        if (httpServer != null) {
            // Stops at once without waiting for open exchanges; shutdownNow interrupts handler
            // threads, and an interrupted wait in callTool ends with an "Interrupted" tool result.
            httpServer.stop(0);
            executor.shutdownNow();
            log.info("MCP server stopped on port " + httpServer.getAddress().getPort());
            httpServer = null;
            executor = null;
        }
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        // The exchange is closed on every path; runtime errors are only logged, while an
        // IOException goes back to the HTTP server.
        try (exchange) {
            handleRequest(exchange);
        } catch (RuntimeException e) {
            log.error("Error handling MCP request", e);
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        try {
            // The raw path keeps ids percent-encoded, so an encoded "/" inside an id cannot split
            // it; /mcp/p1/ds%201 gives ["p1", "ds%201"]. split drops trailing empty segments, so a
            // trailing slash still gives two parts, while /mcp/p1 gives one and ends in a 404.
            String[] path = exchange.getRequestURI().getRawPath().substring(ENDPOINT_PATH.length()).split("/");
            DBPDataSourceContainer dataSource = path.length == 2 ? findDataSource(new McpServerId(decode(path[0]), decode(path[1]))) : null;
            // The endpoint is checked before the HTTP method, so an unknown endpoint answers 404
            // even to a GET.
            if (dataSource == null) {
                sendError(exchange, 404, null, -32600, "No such MCP endpoint: " + exchange.getRequestURI().getPath());
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                // No server-initiated stream is offered
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // Checked before the body is read, so a request to a disabled connection is never
            // parsed.
            if (!new AIContextSettingsDataSource(dataSource).isMcpEnabled()) {
                sendError(exchange, 403, null, -32600, "MCP is disabled for connection '" + dataSource.getName() + "'");
                return;
            }
            JsonObject request;
            try (var reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                // Malformed text, or JSON that is not an object such as an array, fails here with
                // a runtime exception and gets the -32700 parse error.
                request = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (RuntimeException e) {
                sendError(exchange, 400, null, -32700, "Parse error: " + e.getMessage());
                return;
            }
            JsonElement id = request.get("id");
            // A JSON-RPC message without an id is a notification; 202 with length -1 sends no
            // body.
            if (id == null) {
                // A notification (such as notifications/initialized) gets no answer
                exchange.sendResponseHeaders(202, -1);
                return;
            }
            String method = request.has("method") ? request.get("method").getAsString() : "";
            // params are re-read from their JSON text into a plain map for initialize and
            // callTool; without params, both get an empty map.
            Map<String, Object> params = request.has("params")
                ? JSONUtils.parseMap(JSONUtils.GSON, new StringReader(request.get("params").toString()))
                : Map.of();
            Object result;
            try {
                result = switch (method) {
                    case "initialize" -> initialize(params);
                    case "ping" -> Map.of();
                    case "tools/list" -> Map.of("tools", listTools());
                    case "tools/call" -> callTool(dataSource, params);
                    // Unknown methods and unknown tools become JSON-RPC errors, sent with HTTP 200
                    // and the request's id.
                    default -> throw new McpRequestException(-32601, "Method not found: " + method);
                };
            } catch (McpRequestException e) {
                sendError(exchange, 200, id, e.code, e.getMessage());
                return;
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("jsonrpc", "2.0");
            response.put("id", id);
            response.put("result", result);
            send(exchange, 200, response);
        } catch (RuntimeException e) {
            log.error("Error handling MCP request", e);
            sendError(exchange, 500, null, -32603, "Internal error: " + e.getMessage());
        }
    }

    private static Map<String, Object> initialize(Map<String, Object> params) {
        Object requested = params.get("protocolVersion");
        // A requested version is echoed back when it is a string, and the tool list is declared as
        // never changing.
        return Map.of(
            "protocolVersion", requested instanceof String version ? version : DEFAULT_PROTOCOL_VERSION,
            "capabilities", Map.of("tools", Map.of("listChanged", false)),
            "serverInfo", Map.of("name", "renritor-mcp", "version", "1.0.0")
        );
    }

    private List<Map<String, Object>> listTools() {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (AIFunctionDescriptor function : getToolbox().getSupportedFunctions(AIFunctionPurpose.TOOL)) {
            Map<String, Object> tool = new LinkedHashMap<>();
            tool.put("name", function.getId());
            tool.put("title", function.getName());
            // Falls back to the display name when the function has no AI description, so every
            // listed tool has a description.
            tool.put("description", function.getAiDescription() == null ? function.getName() : function.getAiDescription());
            tool.put("inputSchema", function.getInputSchema());
            tools.add(tool);
        }
        return tools;
    }

    private Map<String, Object> callTool(DBPDataSourceContainer dataSource, Map<String, Object> params) throws McpRequestException {
        AIToolbox toolbox = getToolbox();
        AIFunctionDescriptor function = toolbox.getFunctionById(JSONUtils.getString(params, "name"));
        if (function == null) {
            throw new McpRequestException(-32602, "Unknown tool: " + params.get("name"));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> arguments = params.get("arguments") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        // From here on, failures become tool results with isError true rather than JSON-RPC
        // errors, so the client reads them as the tool's output.
        try {
            // Blocks until the connector's future completes, so the function runs only on a
            // connected data source; a failed future lands in the ExecutionException branch.
            connector.apply(dataSource).get();
            AIFunctionResult result = toolbox.callFunction(new AIFunctionContext(dataSource), function, arguments);
            return toolResult(String.valueOf(result.getValue()), false);
        } catch (ExecutionException e) {
            return toolResult("Cannot connect to '" + dataSource.getName() + "': " + e.getCause().getMessage(), true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared when it threw.
            Thread.currentThread().interrupt();
            return toolResult("Interrupted", true);
        } catch (DBException | RuntimeException e) {
            log.debug("MCP tool '" + function.getId() + "' failed", e);
            return toolResult(String.valueOf(e.getMessage()), true);
        }
    }

    private static Map<String, Object> toolResult(String text, boolean error) {
        // For example, toolResult("3 rows", false) gives content [{"type":"text","text":"3 rows"}]
        // with isError false.
        return Map.of("content", List.of(Map.of("type", "text", "text", text)), "isError", error);
    }

    private AIToolbox getToolbox() {
        // Looked up on every request, so the toolbox used is whatever the workspace's assistant
        // holds under the internal id at that moment.
        return AIAssistantRegistry.getInstance().getAssistant(workspace).getToolboxManager().getToolbox(INTERNAL_TOOLBOX_ID);
    }

    @Nullable
    private DBPDataSourceContainer findDataSource(McpServerId serverId) {
        // Only the first project with a matching id is searched, and its registry's answer for the
        // connection id is returned as is; null means no project matched.
        for (DBPProject project : workspace.getProjects()) {
            if (project.getId().equals(serverId.projectId())) {
                return project.getDataSourceRegistry().getDataSource(serverId.dataSourceId());
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int status, @Nullable JsonElement id, int code, String message) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("error", Map.of("code", code, "message", message));
        send(exchange, status, response);
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> response) throws IOException {
        // The byte length is known up front, so sendResponseHeaders gets the exact count instead
        // of switching to chunked transfer.
        byte[] body = JSONUtils.GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String encode(String value) {
        // URLEncoder writes a space as "+", which in a path would be a literal plus; "%20" keeps
        // it a space.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String value) {
        // URLDecoder turns "+" into a space, but in a path "+" is literal, so it is first
        // protected as "%2B"; "a+b" comes back as "a+b".
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Carries the JSON-RPC error code that handleRequest puts into the error reply.
     */
    private static class McpRequestException extends Exception {
        private final int code;

        McpRequestException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
