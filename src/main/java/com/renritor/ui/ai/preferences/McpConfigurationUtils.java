/*
 * Converts MCP toolbox settings between the toolbox manager, EditableToolbox instances and the
 * JSON text shown in the UI. loadEditableToolboxes turns the manager's toolboxes into editable
 * entries. parseToolboxJson reads one server definition from JSON and can run validateToolbox on
 * it. renderToolboxJson writes an entry back in the wrapped mcpServers form that parseToolboxJson
 * accepts, and input and validation errors are reported as a DBException carrying a localized
 * message.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.AIConstantsPro;
import com.renritor.model.ai.registry.AIToolboxExternalDescriptor;
import com.renritor.model.ai.registry.McpTransport;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Shared helpers for editing MCP toolbox configurations in preference and dialog UI.
 */
public final class McpConfigurationUtils {
    /**
     * Top-level key that wraps the server map. renderToolboxJson always writes it, and
     * parseToolboxJson accepts JSON with or without it.
     */
    private static final String TAG_MCP_SERVERS = "mcpServers";

    static final String DOCUMENTATION_URL = "https://modelcontextprotocol.io/docs/getting-started/intro";

    private McpConfigurationUtils() {}

    /**
     * Loads external MCP toolboxes available through the toolbox manager.
     */
    public static List<EditableToolbox> loadEditableToolboxes(
        @NotNull AIToolboxManager toolboxManager,
        @Nullable AIToolbox internalToolbox) {
        List<EditableToolbox> externalToolboxes = new ArrayList<>();
        for (AIToolbox toolbox : toolboxManager.getAllToolboxes()) {
            // Compared by identity, so only the given internal toolbox instance is left out.
            if (toolbox == internalToolbox) {
                continue;
            }
            if (toolbox instanceof AIToolboxExternalDescriptor externalToolbox) {
                // External toolboxes are rebuilt from their stored settings with no delegate and
                // the loading tooltip as their description. Until withDelegate attaches a live
                // toolbox they show that text, report isAccessible as false and offer no
                // functions.
                EditableToolbox editableToolbox = EditableToolbox.fromConfiguration(
                    externalToolbox.getToolboxId(),
                    externalToolbox.getToolboxSettings(),
                    null,
                    AIUIAdvancedMessages.ai_functions_preference_page_toolbox_loading_tooltip
                    );
                externalToolboxes.add(editableToolbox);
            } else {
                // Any other toolbox is kept as its own delegate through fromToolbox.
                externalToolboxes.add(EditableToolbox.fromToolbox(toolbox));
            }
        }
        return externalToolboxes;
    }

    /**
     * Parses MCP JSON configuration into an editable toolbox descriptor.
     */
    @NotNull
    public static EditableToolbox parseToolboxJson(
        @Nullable String json,
        @Nullable AIToolbox delegate,
        @Nullable String descriptionOverride,
        boolean validate) throws DBException {
        // Null, empty or whitespace-only text fails before any parsing.
        if (CommonUtils.isEmptyTrimmed(json)) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_empty_json_message);
        }

        Map<String, Object> rawJson;
        try (Reader reader = new StringReader(json)) {
            rawJson = JSONUtils.parseMap(JSONUtils.GSON, reader);
        } catch (IOException | JsonParseException e) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_invalid_json_message_generic);
        }

        Map<String, Object> servers;
        // Accepts both {"mcpServers": {name: config}} and a bare {name: config}. If mcpServers is
        // absent or not an object, the root itself is used as the server map.
        Object mcpServers = rawJson.get(TAG_MCP_SERVERS);
        if (mcpServers instanceof Map<?, ?> serversMap) {
            servers = (Map<String, Object>) serversMap;
        } else {
            servers = rawJson;
        }

        // Exactly one server is required, so an empty object or two servers fail. For example,
        // {"mcpServers":{"db":{"command":"run"}}} gives the id db with the configuration {command:
        // run}.
        if (servers.size() != 1) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_single_server_message);
        }

        Map.Entry<String, Object> entry = servers.entrySet().iterator().next();
        // The server value must itself be an object, so {"db": "x"} fails.
        if (!(entry.getValue() instanceof Map<?, ?> serverConfig)) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_invalid_json_message_generic);
        }

        EditableToolbox toolbox = EditableToolbox.fromConfiguration(
            entry.getKey(), (Map<String, Object>) serverConfig, delegate, descriptionOverride
        );
        // Validation is optional so callers can parse input that still lacks mandatory fields.
        if (validate) {
            validateToolbox(toolbox);
        }
        return toolbox;
    }

    /**
     * Renders editable toolbox descriptor into MCP JSON configuration.
     */
    @NotNull
    public static String renderToolboxJson(@NotNull EditableToolbox toolbox) {
        // The toolbox id becomes the only key under mcpServers, so parsing the result gives back
        // the same id and the written keys.
        Map<String, Object> serverConfiguration = new LinkedHashMap<>(toolbox.toConfigurationMap());
        Map<String, Object> servers = new LinkedHashMap<>();
        servers.put(toolbox.getToolboxId(), serverConfiguration);

        Map<String, Object> root = new LinkedHashMap<>();
        root.put(TAG_MCP_SERVERS, servers);
        return JSONUtils.PRETTY_GSON.toJson(root);
    }

    /**
     * Validates mandatory fields of the editable toolbox.
     */
    public static void validateToolbox(@NotNull EditableToolbox toolbox) throws DBException {
        // The checks run in order and stop at the first failure: empty id, id format, id length,
        // then the transport's required field.
        if (CommonUtils.isEmpty(toolbox.getToolboxId())) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_required_message);
        }
        if (!AIConstantsPro.TOOLBOX_ID_PATTERN.matcher(toolbox.getToolboxId()).matches()) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_format_message);
        }
        // The limit is inclusive: 80 characters pass and 81 fail. The same number is filled into
        // the message.
        if (toolbox.getToolboxId().length() > 80) {
            throw new DBException(NLS.bind(
                AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_length_message,
                80
            ));
        }
        if (toolbox.getTransport() == McpTransport.HTTP) {
            if (CommonUtils.isEmpty(toolbox.getUrlValue())) {
                throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_url_required_message);
            }
        } else if (CommonUtils.isEmpty(toolbox.getCommandValue())) {
            throw new DBException(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_command_required_message);
        }
    }
}
