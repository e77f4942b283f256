/*
 * Speaks JSON-RPC 2.0 to an MCP server. The base class numbers requests and turns error responses,
 * missing responses and I/O failures into DBException. On top of that it runs the initialize
 * handshake, paged tools/list and tools/call; the two nested subclasses only move single messages.
 * Http POSTs each message, reads a JSON body or a server-sent event stream and carries the session
 * id the server returns. Stdio writes newline-delimited JSON to a child process and matches
 * answers from a queue of its stdout lines. initialize must come first on a client; close ends the
 * HTTP session or the process.
 */
package com.renritor.model.ai.registry.mcp;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

import java.io.*;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A minimal MCP client: JSON-RPC 2.0 messages over streamable HTTP or over a child process's stdio.
 * It speaks the calls the toolboxes need: initialize, tools/list and tools/call.
 */
public abstract class McpClient implements AutoCloseable {
    /**
     * Sent in the initialize request and as a header on every HTTP request.
     */
    static final String PROTOCOL_VERSION = "2025-06-18";
    /**
     * Limits each HTTP request and each stdio wait for an answer.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(60);

    /**
     * Incremented under the request lock, so each request of one client gets a distinct id
     * starting at 1; notifications carry no id.
     */
    private int nextId = 1;

    /**
     * Sends one JSON-RPC message; for a request (id set) returns the response with that id, for a notification null.
     */
    @Nullable
    protected abstract Map<String, Object> exchange(@NotNull Map<String, Object> message) throws IOException, DBException;

    @Override
    public abstract void close();

    /**
     * Runs the initialize handshake and returns the server's result (protocolVersion, serverInfo, instructions...).
     */
    @NotNull
    public Map<String, Object> initialize() throws DBException {
        // Empty capabilities: the client declares no optional features.
        Map<String, Object> result = request("initialize", Map.of(
            "protocolVersion", PROTOCOL_VERSION,
            "capabilities", Map.of(),
            "clientInfo", Map.of("name", "com.renritor.ui.ai", "version", "1.0")));
        // The initialized notification is sent only after the result arrives, so the server sees
        // the handshake complete before the next request.
        notify("notifications/initialized");
        return result;
    }

    /**
     * All tools of the server (following nextCursor pages), each as the server describes it (name, description, inputSchema...).
     */
    @NotNull
    public List<Map<String, Object>> listTools() throws DBException {
        List<Map<String, Object>> tools = new ArrayList<>();
        String cursor = null;
        // Repeats tools/list with the previous nextCursor until the server returns none or an
        // empty one; for example, pages of 2 tools and then 1 tool give 3 tools in page order.
        do {
            Map<String, Object> result = request("tools/list", cursor == null ? Map.of() : Map.of("cursor", cursor));
            if (result.get("tools") instanceof List<?> page) {
                page.forEach(tool -> tools.add((Map<String, Object>) tool));
            }
            cursor = JSONUtils.getString(result, "nextCursor");
        } while (CommonUtils.isNotEmpty(cursor));
        return tools;
    }

    /**
     * Calls a tool and returns its result (content, isError).
     */
    @NotNull
    public Map<String, Object> callTool(@NotNull String name, @NotNull Map<String, Object> arguments) throws DBException {
        return request("tools/call", Map.of("name", name, "arguments", arguments));
    }

    @NotNull
    private synchronized Map<String, Object> request(@NotNull String method, @NotNull Map<String, Object> params) throws DBException {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("jsonrpc", "2.0");
        message.put("id", nextId++);
        message.put("method", method);
        message.put("params", params);
        Map<String, Object> response;
        try {
            response = exchange(message);
        } catch (IOException e) {
            throw new DBException("MCP request '" + method + "' failed: "
                + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
        }
        // A request always needs an answer; a null from exchange here means the stream ended
        // without one.
        if (response == null) {
            throw new DBException("No response from MCP server to '" + method + "'");
        }
        // An error object takes precedence over any result, and its message goes into the
        // exception.
        if (response.get("error") instanceof Map<?, ?> error) {
            throw new DBException("MCP server error on '" + method + "': " + error.get("message"));
        }
        // A missing or non-object result becomes an empty map, so callers never get null.
        return response.get("result") instanceof Map<?, ?> result ? (Map<String, Object>) result : Map.of();
    }

    /**
     * A notification expects no answer; exchange returns null for it, and that value is ignored.
     */
    private void notify(@NotNull String method) throws DBException {
        try {
            exchange(Map.of("jsonrpc", "2.0", "method", method));
        } catch (IOException e) {
            throw new DBException("MCP notification '" + method + "' failed: " + e.getMessage(), e);
        }
    }

    /**
     * Whether a received message is the response to the request with this id (ids come back as numbers).
     */
    static boolean isResponseTo(@NotNull Map<String, Object> message, @NotNull Object id) {
        // Gson parses untyped JSON numbers as doubles, so a received id of 3.0 becomes "3.0" and
        // is trimmed to "3" to match the integer id 3. A message with an id but neither result nor
        // error is a server request, not a response.
        Object value = message.get("id");
        return value != null && (message.containsKey("result") || message.containsKey("error"))
            && CommonUtils.toString(value).replaceAll("\\.0$", "").equals(id.toString());
    }

    /**
     * Streamable HTTP: each message is POSTed to the endpoint; the answer is JSON or an SSE stream.
     */
    static class Http extends McpClient {
        /**
         * Connecting gives up after ten seconds; each request as a whole is limited by TIMEOUT.
         */
        private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        private final URI uri;
        private final Map<String, String> headers;
        /**
         * Taken from any response and sent on every later request; while it is set, close() asks
         * the server to end the session.
         */
        private String sessionId;

        Http(@NotNull String url, @NotNull Map<String, String> headers) throws DBException {
            try {
                // URI.create throws IllegalArgumentException for a malformed string, which becomes
                // a DBException here.
                this.uri = URI.create(url.trim());
            } catch (IllegalArgumentException e) {
                throw new DBException("Invalid MCP server URL: " + url, e);
            }
            this.headers = headers;
        }

        private HttpRequest.Builder newRequest() {
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(TIMEOUT);
            // Configured headers are added first, then the session header.
            headers.forEach(builder::header);
            if (sessionId != null) {
                builder.header("Mcp-Session-Id", sessionId);
            }
            return builder;
        }

        @Override
        protected Map<String, Object> exchange(@NotNull Map<String, Object> message) throws IOException, DBException {
            HttpRequest request = newRequest()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .header("MCP-Protocol-Version", PROTOCOL_VERSION)
                .POST(HttpRequest.BodyPublishers.ofString(JSONUtils.GSON.toJson(message)))
                .build();
            HttpResponse<Stream<String>> response;
            try {
                // Lines are read lazily, so an SSE stream can be matched event by event without
                // waiting for it to end.
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofLines());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            } catch (java.net.ConnectException e) {
                throw new IOException("cannot connect to " + uri, e);
            } catch (IllegalArgumentException e) {
                throw new DBException("Invalid MCP server URL: " + uri, e);
            }
            try (Stream<String> lines = response.body()) {
                // The session id is taken before the status check, so even an error response can
                // set it.
                response.headers().firstValue("Mcp-Session-Id").ifPresent(value -> sessionId = value);
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("HTTP " + response.statusCode() + " from " + uri);
                }
                Object id = message.get("id");
                // A notification's body is not read; returning closes the line stream.
                if (id == null) {
                    return null;
                }
                String contentType = response.headers().firstValue("Content-Type").orElse("");
                if (contentType.startsWith("text/event-stream")) {
                    // SSE: "data:" lines make up each event; the response is the event answering our id.
                    StringBuilder data = new StringBuilder();
                    for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                        String line = it.next();
                        // data: lines are trimmed and concatenated without separators until a
                        // blank line ends the event; an event answering another id is discarded
                        // and reading continues.
                        if (line.startsWith("data:")) {
                            data.append(line.substring(5).trim());
                        } else if (line.isEmpty() && !data.isEmpty()) {
                            Map<String, Object> event = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(data.toString()));
                            if (isResponseTo(event, id)) {
                                return event;
                            }
                            data.setLength(0);
                        }
                    }
                    // If the stream ends mid-event, that unterminated event is returned without
                    // checking its id; an empty leftover gives null, which request reports as no
                    // response.
                    return data.isEmpty() ? null : JSONUtils.parseMap(JSONUtils.GSON, new StringReader(data.toString()));
                }
                // For a plain JSON reply, the whole body is the one response.
                return JSONUtils.parseMap(JSONUtils.GSON, new StringReader(String.join("\n", lines.toList())));
            }
        }

        @Override
        public void close() {
            // The DELETE is sent asynchronously and its answer discarded, so close does not wait
            // on the server.
            if (sessionId != null) {
                // Ends the session on the server; a server that does not support it may answer 405.
                httpClient.sendAsync(newRequest().DELETE().build(), HttpResponse.BodyHandlers.discarding());
            }
        }
    }

    /**
     * Stdio: the server is a child process reading newline-delimited JSON-RPC messages on stdin and writing them on stdout.
     */
    static class Stdio extends McpClient {
        private final Process process;
        private final Writer stdin;
        /**
         * Filled by a reader thread, one line per element, and drained by exchange.
         */
        private final BlockingQueue<String> stdout = new LinkedBlockingQueue<>();
        /**
         * Keeps only the most recent stderr output, which describeExit appends to error messages.
         */
        private final StringBuilder stderr = new StringBuilder();

        Stdio(@NotNull String command, @NotNull List<String> arguments, @NotNull Map<String, String> environment,
              @Nullable String workingDirectory) throws DBException {
            List<String> commandLine = new ArrayList<>();
            commandLine.add(command);
            commandLine.addAll(arguments);
            ProcessBuilder builder = new ProcessBuilder(commandLine);
            // Entries are added to the inherited environment and override variables of the same
            // name.
            builder.environment().putAll(environment);
            if (CommonUtils.isNotEmpty(workingDirectory)) {
                builder.directory(Path.of(workingDirectory).toFile());
            }
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new DBException("Cannot start MCP server '" + command + "': " + e.getMessage(), e);
            }
            stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Both streams are drained by daemon threads, so the child never blocks on a full pipe
            // and these threads do not keep the JVM running.
            pump(process.getInputStream(), line -> stdout.add(line));
            pump(process.getErrorStream(), line -> {
                synchronized (stderr) {
                    stderr.append(line).append('\n');
                    // Trimming keeps the newest text: at 4500 characters, the first 500 are
                    // removed.
                    if (stderr.length() > 4000) {
                        stderr.delete(0, stderr.length() - 4000);
                    }
                }
            });
        }

        private static void pump(InputStream stream, java.util.function.Consumer<String> consumer) {
            Thread thread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        consumer.accept(line);
                    }
                } catch (IOException ignored) {
                    // The stream closes with the process.
                }
            }, "MCP stdio reader");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        protected Map<String, Object> exchange(@NotNull Map<String, Object> message) throws IOException, DBException {
            try {
                stdin.write(JSONUtils.GSON.toJson(message));
                stdin.write('\n');
                stdin.flush();
            } catch (IOException e) {
                // A failed write is reported with the exit code and recent stderr when the process
                // has ended.
                throw new IOException("the server process is not running" + describeExit(), e);
            }
            Object id = message.get("id");
            if (id == null) {
                return null;
            }
            // Polls in 200 ms steps, so both process death and the deadline are checked while
            // waiting.
            long deadline = System.nanoTime() + TIMEOUT.toNanos();
            while (true) {
                String line;
                try {
                    line = stdout.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted", e);
                }
                if (line == null) {
                    // Death is reported only once the queue is empty, so an answer written just
                    // before exit is still read.
                    if (!process.isAlive() && stdout.isEmpty()) {
                        throw new IOException("the server process ended" + describeExit());
                    }
                    if (System.nanoTime() > deadline) {
                        throw new IOException("no answer within " + TIMEOUT.toSeconds() + " seconds");
                    }
                    continue;
                }
                // Lines that do not start with "{", such as log output printed to stdout, are
                // skipped.
                if (line.isBlank() || !line.trim().startsWith("{")) {
                    continue;
                }
                Map<String, Object> received = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(line));
                // Messages for other ids and server-sent notifications are discarded.
                if (isResponseTo(received, id)) {
                    return received;
                }
            }
        }

        private String describeExit() {
            // exitValue is read only after the process has ended, because it throws while the
            // process is alive.
            String exit = process.isAlive() ? "" : " (exit code " + process.exitValue() + ")";
            synchronized (stderr) {
                return stderr.isEmpty() ? exit : exit + ": " + stderr.toString().trim();
            }
        }

        @Override
        public void close() {
            try {
                // stdin is closed before destroy terminates the process, and a failure to close it
                // is ignored.
                stdin.close();
            } catch (IOException ignored) {
                // Already closed by the process.
            }
            process.destroy();
        }
    }
}
