package com.renritor.model.ai.mcp;

import org.jkiss.code.NotNull;

/**
 * Identifies one MCP endpoint of the embedded server: a connection of a project.
 */
public record McpServerId(@NotNull String projectId, @NotNull String dataSourceId) {
}
