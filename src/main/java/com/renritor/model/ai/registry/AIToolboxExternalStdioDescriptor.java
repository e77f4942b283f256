/*
 * Reaches an external MCP toolbox whose server is a local command, built from the command,
 * arguments, environment and working directory in the toolbox settings. Every openClient call
 * reads these settings anew and asks the factory for a new stdio client, so each metadata load and
 * each tool call gets its own client.
 */
package com.renritor.model.ai.registry;

import com.renritor.model.ai.registry.mcp.McpClient;
import com.renritor.model.ai.registry.mcp.McpClientFactory;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

import java.util.List;
import java.util.Map;

/**
 * An external toolbox whose server is a local command talking over stdio ("command", "args", "env", "cwd").
 */
public class AIToolboxExternalStdioDescriptor extends AIToolboxExternalDescriptor {
    private final McpClientFactory clientFactory = new McpClientFactory();

    public AIToolboxExternalStdioDescriptor(
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> toolboxSettings
    ) {
        super(toolboxManager, toolboxId, toolboxSettings);
    }

    @NotNull
    public String getCommand() {
        // A missing command becomes an empty string, which openClient rejects.
        return CommonUtils.notEmpty(JSONUtils.getString(getToolboxSettings(), "command"));
    }

    @NotNull
    public List<String> getArguments() {
        return JSONUtils.deserializeStringList(getToolboxSettings(), "args");
    }

    @NotNull
    public Map<String, String> getEnvironment() {
        return JSONUtils.deserializeStringMap(getToolboxSettings(), "env");
    }

    @NotNull
    public String getWorkingDirectory() {
        // A missing working directory becomes an empty string rather than null.
        return CommonUtils.notEmpty(JSONUtils.getString(getToolboxSettings(), "cwd"));
    }

    @NotNull
    @Override
    protected McpClient openClient() throws DBException {
        // Without a command nothing can be started, so openClient fails before the factory is
        // reached.
        if (CommonUtils.isEmpty(getCommand())) {
            throw new DBException("MCP server command is not set");
        }
        return clientFactory.createStdioClient(getCommand(), getArguments(), getEnvironment(), getWorkingDirectory());
    }
}
