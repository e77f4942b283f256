/*
 * Holds the one embedded MCP HTTP server of the process and applies enable and port settings to
 * it. startup clears the shutdown flag, and configure starts, restarts or stops the server.
 * shutdown closes the server and makes later configure calls do nothing until startup runs again.
 * Every state-changing method holds the instance monitor. The server is given a callback that
 * connects a data source on demand.
 */
package com.renritor.ui.ai.mcp;

import com.renritor.model.ai.mcp.McpEmbeddedHttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIBaseFeatures;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.actions.datasource.DataSourceHandler;

public final class McpServerController implements AutoCloseable {
    private static final McpServerController INSTANCE = new McpServerController();

    private McpEmbeddedHttpServer server;
    /**
     * Set by shutdown and cleared by startup. While it is true, configure ignores every request.
     */
    private boolean shutdown;

    private McpServerController() {
    }

    public static McpServerController getInstance() {
        return INSTANCE;
    }

    public synchronized void startup() {
        shutdown = false;
    }

    public synchronized void configure(boolean enabled, int port) throws IOException {
        if (shutdown) {
            return;
        }

        if (!enabled) {
            close();
            return;
        }
        // The server is already running on this port, so nothing is restarted.
        if (server != null && server.getPort() == port) {
            return;
        }

        // The callback returns a completed future for a data source that is already connected.
        // Otherwise it starts connecting and completes the future when the connection reports
        // back. The future completes exceptionally if the status is not OK or the source is still
        // not connected.
        var newServer = new McpEmbeddedHttpServer(
            DBWorkbench.getPlatform().getWorkspace(),
            dataSource -> {
                if (dataSource.isConnected()) {
                    return CompletableFuture.completedFuture(null);
                }
                var connected = new CompletableFuture<Void>();
                DataSourceHandler.connectToDataSource(
                    null,
                    dataSource,
                    status -> {
                        if (status.isOK() && dataSource.isConnected()) {
                            connected.complete(null);
                        } else {
                            connected.completeExceptionally(new DBException(status.getMessage(), status.getException()));
                        }
                    }
                );
                return connected;
            }
        );
        try {
            // The new server starts before the old one is closed. If start throws, the old server
            // keeps running and stays current.
            newServer.start(port);
            var oldServer = server;
            server = newServer;
            if (oldServer != null) {
                oldServer.close();
            } else {
                // Usage is reported only on a fresh start, not on a port change
                AIBaseFeatures.MCP_SERVER.use(Map.of(
                    "accessPath",
                    "local",
                    "action",
                    "start"
                ));
            }
        } catch (IOException | RuntimeException e) {
            // The half-started server is closed and the error rethrown, leaving the server field
            // unchanged.
            newServer.close();
            throw e;
        }
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.close();
            // Clearing the field lets configure start a fresh server later, and it makes repeated
            // close calls do nothing.
            server = null;
            AIBaseFeatures.MCP_SERVER.use(Map.of(
                "accessPath",
                "local",
                "action",
                "stop"
            ));
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        close();
    }
}
