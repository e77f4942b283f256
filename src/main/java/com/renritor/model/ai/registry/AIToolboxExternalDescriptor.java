/*
 * Exposes the tools of an external MCP server as AI functions and leaves only the opening of a
 * client connection to subclasses. Metadata loads lazily: isAccessible and getSupportedFunctions
 * go through loadMetadataOnce, which runs initializeMetadata until one load succeeds or records an
 * error. After that, the stored function list, description and error are served without contacting
 * the server. Each load and each callFunction opens its own client, runs the initialize handshake
 * and closes the client in try-with-resources, so no connection is kept between calls. The enabled
 * state is read from the manager's function settings on every query.
 */
package com.renritor.model.ai.registry;

import com.renritor.model.ai.registry.mcp.McpClient;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.*;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A toolbox served by an external MCP server. Its functions are the server's tools, read by
 * {@link #initializeMetadata()} (initialize + tools/list) when the toolbox is first asked for them;
 * a call runs tools/call on a new connection.
 */
public abstract class AIToolboxExternalDescriptor implements AIToolbox {
    private static final Log log = Log.getLog(AIToolboxExternalDescriptor.class);

    private final AIToolboxManager toolboxManager;
    private final String toolboxId;
    private final Map<String, Object> toolboxSettings;

    /**
     * The volatile fields let readers see a finished load without taking the lock; functions
     * starts empty, so a toolbox that never loaded reports no functions.
     */
    private volatile List<AIFunctionDescriptor> functions = List.of();
    private volatile boolean metadataInitialized;
    /**
     * A non-null value marks a failed load and stops loadMetadataOnce from retrying until
     * initializeMetadata is called directly again.
     */
    private volatile String metadataLoadError;
    /**
     * Set only by a successful load; it stays null before one, or when the server gives neither
     * instructions nor serverInfo.
     */
    private String description;

    protected AIToolboxExternalDescriptor(
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> toolboxSettings
    ) {
        this.toolboxManager = toolboxManager;
        this.toolboxId = toolboxId;
        // The copy is insertion-ordered, so later changes to the caller's map do not reach the
        // transport settings. getToolboxSettings returns this copy itself, so changes made through
        // it do reach them.
        this.toolboxSettings = new LinkedHashMap<>(toolboxSettings);
    }

    /**
     * Opens a client connection to the server.
     */
    @NotNull
    protected abstract McpClient openClient() throws DBException;

    @Override
    public String getToolboxId() {
        return toolboxId;
    }

    @Override
    public Map<String, Object> getToolboxSettings() {
        return toolboxSettings;
    }

    /**
     * Connects to the server and reads its tools. On failure the error text is kept (see
     * {@link #getMetadataLoadError()}) and the toolbox stays without metadata.
     */
    public synchronized void initializeMetadata() {
        // Both flags are reset first, so a reload that fails reports only its own error and leaves
        // metadataInitialized false. In that case functions and description keep their earlier
        // values.
        metadataInitialized = false;
        metadataLoadError = null;
        try (McpClient client = openClient()) {
            Map<String, Object> serverInfo = client.initialize();
            List<AIFunctionDescriptor> tools = new ArrayList<>();
            for (Map<String, Object> tool : client.listTools()) {
                tools.add(createFunction(tool));
            }
            // Description and functions are assigned only after every tool was converted, and the
            // flag is written last, so a reader that sees the flag set also sees the new list.
            description = describeServer(serverInfo);
            functions = List.copyOf(tools);
            metadataInitialized = true;
        } catch (Exception e) {
            log.debug("Error loading MCP toolbox '" + toolboxId + "' metadata", e);
            // An exception with no message is recorded by its simple class name, so the stored
            // error is never empty and loadMetadataOnce treats the load as done.
            metadataLoadError = CommonUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    @NotNull
    private AIFunctionDescriptor createFunction(@NotNull Map<String, Object> tool) {
        // A missing or non-object annotations or inputSchema falls back to no annotations or an
        // empty object schema, so every listed tool still yields a descriptor.
        Map<String, Object> annotations = tool.get("annotations") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        Map<String, Object> schema = tool.get("inputSchema") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of("type", "object");
        String name = JSONUtils.getString(tool, "name");
        return new AIFunctionDescriptor(
            this,
            name,
            CommonUtils.isEmpty(JSONUtils.getString(tool, "title")) ? name : JSONUtils.getString(tool, "title"),
            JSONUtils.getString(tool, "description"),
            null,
            // A tool the server declares read-only informs; any other may change things.
            JSONUtils.getBoolean(annotations, "readOnlyHint", false) ? AIFunctionType.INFORMATION : AIFunctionType.ACTION,
            true,
            false,
            false,
            schema
        );
    }

    @Nullable
    private static String describeServer(@NotNull Map<String, Object> serverInfo) {
        // Server instructions take precedence. Otherwise serverInfo gives its name followed by its
        // version, for example name "files" and version "2" give "files 2", or just the name when
        // the version is absent.
        String instructions = JSONUtils.getString(serverInfo, "instructions");
        if (CommonUtils.isNotEmpty(instructions)) {
            return instructions;
        }
        if (serverInfo.get("serverInfo") instanceof Map<?, ?> info) {
            return CommonUtils.toString(info.get("name")) + (info.get("version") == null ? "" : " " + info.get("version"));
        }
        return null;
    }

    public boolean isMetadataInitialized() {
        return metadataInitialized;
    }

    @Nullable
    public String getMetadataLoadError() {
        return metadataLoadError;
    }

    @Override
    public String getDisplayName() {
        return toolboxId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isEnabled() {
        // Enabled comes from the manager's stored settings for this toolbox, independent of
        // whether metadata has loaded.
        return toolboxManager.getFunctionSettings().getToolboxSettings(this).isEnabled();
    }

    @Override
    public boolean isAccessible() {
        // Accessible means the tools loaded; the first call may block while the server is
        // contacted.
        loadMetadataOnce();
        return metadataInitialized;
    }

    @Override
    public List<AIFunctionDescriptor> getSupportedFunctions(@NotNull AIFunctionPurpose purpose) {
        loadMetadataOnce();
        return functions;
    }

    /**
     * Reads the tools unless they were read or failed to load before.
     */
    private synchronized void loadMetadataOnce() {
        if (!metadataInitialized && metadataLoadError == null) {
            initializeMetadata();
        }
    }

    /**
     * Calls the tool on the server; its text content is the result, an error result becomes an exception.
     */
    @Override
    public AIFunctionResult callFunction(
        @NotNull AIFunctionContext functionContext,
        @NotNull AIFunctionDescriptor function,
        @NotNull Map<String, Object> arguments
    ) throws DBException {
        // A fresh client is opened per call and initialized before the tool call; closing it ends
        // the connection or process even when the call throws.
        try (McpClient client = openClient()) {
            client.initialize();
            Map<String, Object> result = client.callTool(function.getId(), arguments);
            StringBuilder text = new StringBuilder();
            // Only content parts with a text field are kept, joined by newlines; for example,
            // [{text:"a"}, {type:"image"}, {text:"b"}] gives "a\nb".
            if (result.get("content") instanceof List<?> content) {
                for (Object item : content) {
                    if (item instanceof Map<?, ?> part && part.get("text") != null) {
                        text.append(text.isEmpty() ? "" : "\n").append(part.get("text"));
                    }
                }
            }
            // The error message is built from the same collected text, so the exception carries
            // what the server reported.
            if (JSONUtils.getBoolean(result, "isError", false)) {
                throw new DBException("Tool '" + function.getId() + "' failed: " + text);
            }
            return new AIFunctionResult(function.getType(), text.toString());
        }
    }
}
