/*
 * Reaches an external MCP toolbox over streamable HTTP, taking the endpoint URL and extra request
 * headers from the toolbox settings. The settings are read each time openClient runs, so a change
 * to the stored map applies from the next metadata load or tool call. The same url and headers
 * also answer the AIToolboxAuth interface.
 */
package com.renritor.model.ai.registry;

import com.renritor.model.ai.registry.mcp.McpClient;
import com.renritor.model.ai.registry.mcp.McpClientFactory;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIToolboxAuth;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

import java.util.Map;

/**
 * An external toolbox reached over streamable HTTP ("url", "headers" in its configuration).
 */
public class AIToolboxExternalHttpDescriptor extends AIToolboxExternalDescriptor implements AIToolboxAuth {
    /**
     * Supplied through the four-argument constructor; the three-argument one creates a new
     * factory.
     */
    private final McpClientFactory clientFactory;

    public AIToolboxExternalHttpDescriptor(
        @NotNull McpClientFactory clientFactory,
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> toolboxSettings
    ) {
        super(toolboxManager, toolboxId, toolboxSettings);
        this.clientFactory = clientFactory;
    }

    /**
     * The form the host's toolbox manager creates stored toolboxes with.
     */
    public AIToolboxExternalHttpDescriptor(
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> toolboxSettings
    ) {
        this(new McpClientFactory(), toolboxManager, toolboxId, toolboxSettings);
    }

    @Override
    public String getUrl() {
        // A missing url becomes an empty string rather than null.
        return CommonUtils.notEmpty(JSONUtils.getString(getToolboxSettings(), "url"));
    }

    @Override
    public Map<String, String> getHeaders() {
        return JSONUtils.deserializeStringMap(getToolboxSettings(), "headers");
    }

    @NotNull
    @Override
    protected McpClient openClient() throws DBException {
        // The URL is checked before the factory is called, so a blank configuration fails with
        // this message instead of a URL parse error.
        if (CommonUtils.isEmpty(getUrl())) {
            throw new DBException("MCP server URL is not set");
        }
        return clientFactory.createHttpClient(getUrl(), getHeaders());
    }
}
