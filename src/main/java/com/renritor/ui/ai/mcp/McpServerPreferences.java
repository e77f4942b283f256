/*
 * Holds the preference keys for switching the MCP server on and choosing its port, plus a default
 * port number.
 */
package com.renritor.ui.ai.mcp;

/**
 * MCP server preference keys.
 */
public final class McpServerPreferences {

    public static final String ENABLED = "ai.mcp.server.enabled";
    public static final String PORT = "ai.mcp.server.port";
    public static final int DEFAULT_PORT = 8976;

    private McpServerPreferences() {
    }
}
