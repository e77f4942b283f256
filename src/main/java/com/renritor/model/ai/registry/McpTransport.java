package com.renritor.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * How an external MCP toolbox is reached: streamable HTTP at a URL, or a local command talking over stdio.
 */
public enum McpTransport {
    HTTP("http"),
    STDIO("stdio");

    private final String id;

    McpTransport(String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    /**
     * The transport of a configuration's "type". HTTP also for the other names of HTTP transports
     * ("sse", "streamable-http", "streamableHttp"); STDIO for "stdio" and for a missing or unknown type,
     * as in configurations that only name a command.
     */
    @NotNull
    public static McpTransport fromId(@Nullable String id) {
        if (id != null) {
            switch (id.trim().toLowerCase()) {
                case "http", "sse", "streamable-http", "streamablehttp" -> {
                    return HTTP;
                }
                default -> {
                }
            }
        }
        return STDIO;
    }
}
