package com.renritor.model.ai.registry.mcp;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

import java.util.List;
import java.util.Map;

/**
 * Opens MCP client connections for the external toolboxes.
 */
public class McpClientFactory {

    @NotNull
    public McpClient createHttpClient(@NotNull String url, @NotNull Map<String, String> headers) throws DBException {
        return new McpClient.Http(url, headers);
    }

    /**
     * Starts the server's command with its arguments, extra environment and working directory.
     */
    @NotNull
    public McpClient createStdioClient(
        @NotNull String command,
        @NotNull List<String> arguments,
        @NotNull Map<String, String> environment,
        @Nullable String workingDirectory
    ) throws DBException {
        return new McpClient.Stdio(command, arguments, environment, workingDirectory);
    }
}
