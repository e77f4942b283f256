/* Stand-in for an outside service: a small MCP server (JSON-RPC over stdio or streamable HTTP) whose tools the AI tools page lists and calls. */
package services.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jkiss.dbeaver.model.data.json.JSONUtils;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/**
 * Usage: {@code SampleMcpServer [--http PORT [--token T] [--sse]]} - without --http it serves stdin/stdout.
 * Over HTTP it binds to localhost (PORT 0: a free port) at /mcp and prints the endpoint; with --token it requires
 * "Authorization: Bearer T"; with --sse it answers requests as server-sent events.
 * Tools: add (a + b), listFiles (names in a folder of its working directory), getEnv (a variable of its environment).
 */
public class SampleMcpServer {
    private static final List<Map<String, Object>> TOOLS = List.of(
        tool("add", "Adds two numbers", Map.of("a", "number", "b", "number")),
        tool("listFiles", "Lists the file names in a folder of the server's working directory", Map.of("path", "string")),
        tool("getEnv", "Returns the value of an environment variable of the server", Map.of("name", "string")));

    private static Map<String, Object> tool(String name, String description, Map<String, String> parameters) {
        Map<String, Object> properties = new LinkedHashMap<>();
        parameters.forEach((parameter, type) -> properties.put(parameter, Map.of("type", type)));
        return Map.of("name", name, "description", description, "annotations", Map.of("readOnlyHint", true),
            "inputSchema", Map.of("type", "object", "properties", properties));
    }

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        int httpIndex = options.indexOf("--http");
        if (httpIndex < 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> response = handle(JSONUtils.parseMap(JSONUtils.GSON, new StringReader(line)));
                if (response != null) {
                    out.println(JSONUtils.GSON.toJson(response));
                }
            }
            return;
        }
        int tokenIndex = options.indexOf("--token");
        HttpServer server = startHttp(Integer.parseInt(args[httpIndex + 1]),
            tokenIndex < 0 ? null : args[tokenIndex + 1], options.contains("--sse"));
        System.out.println("MCP server: http://localhost:" + server.getAddress().getPort() + "/mcp");
    }

    /**
     * Starts the HTTP endpoint /mcp on localhost.
     */
    public static HttpServer startHttp(int port, String token, boolean sse) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mcp", exchange -> {
            try (exchange) {
                if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    // DELETE gets 200 without ending any session, since this stub tracks none.
                    exchange.sendResponseHeaders("DELETE".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
                    return;
                }
                Map<String, Object> message = JSONUtils.parseMap(JSONUtils.GSON,
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                Map<String, Object> response = handle(message);
                if ("initialize".equals(message.get("method"))) {
                    // This stub issues a session id on initialize but serves later requests
                    // whether or not they carry it, unlike a streamable-HTTP MCP server, which
                    // rejects requests without a valid session id once it has issued one.
                    exchange.getResponseHeaders().add("Mcp-Session-Id", UUID.randomUUID().toString());
                }
                if (response == null) {
                    exchange.sendResponseHeaders(202, -1);
                    return;
                }
                String json = JSONUtils.GSON.toJson(response);
                respond(exchange, sse ? "text/event-stream" : "application/json", sse ? "event: message\ndata: " + json + "\n\n" : json);
            }
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * The answer to one JSON-RPC message; null for a notification.
     */
    static Map<String, Object> handle(Map<String, Object> message) {
        Object id = message.get("id");
        if (id == null) {
            return null;
        }
        Map<String, Object> params = message.get("params") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id instanceof Double number && number == Math.rint(number) ? (Object) number.longValue() : id);
        switch (String.valueOf(message.get("method"))) {
            // This stub echoes the client's protocolVersion back unchecked, whereas an MCP server
            // that does not support the requested version answers with one it does support.
            case "initialize" -> response.put("result", Map.of(
                "protocolVersion", params.getOrDefault("protocolVersion", "2025-06-18"),
                "capabilities", Map.of("tools", Map.of()),
                "serverInfo", Map.of("name", "sample-mcp-server", "version", "1.0")));
            case "ping" -> response.put("result", Map.of());
            case "tools/list" -> response.put("result", Map.of("tools", TOOLS));
            case "tools/call" -> response.put("result", callTool(params));
            default -> response.put("error", Map.of("code", -32601, "message", "Method not found: " + message.get("method")));
        }
        return response;
    }

    private static Map<String, Object> callTool(Map<String, Object> params) {
        Map<String, Object> arguments = params.get("arguments") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        String text;
        boolean error = false;
        try {
            text = switch (String.valueOf(params.get("name"))) {
                case "add" -> String.valueOf(((Number) arguments.get("a")).doubleValue() + ((Number) arguments.get("b")).doubleValue());
                case "listFiles" -> {
                    try (Stream<Path> files = Files.list(Path.of(String.valueOf(arguments.getOrDefault("path", "."))))) {
                        yield String.join("\n", files.map(file -> file.getFileName().toString()).sorted().toList());
                    }
                }
                case "getEnv" -> String.valueOf(System.getenv(String.valueOf(arguments.get("name"))));
                default -> throw new IllegalArgumentException("Unknown tool: " + params.get("name"));
            };
        } catch (Exception e) {
            text = e.getClass().getSimpleName() + ": " + e.getMessage();
            error = true;
        }
        return Map.of("content", List.of(Map.of("type", "text", "text", text)), "isError", error);
    }
}
