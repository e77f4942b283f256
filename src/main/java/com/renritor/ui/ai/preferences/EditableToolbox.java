/*
 * Holds one MCP toolbox's connection settings in editable form, either an HTTP endpoint with
 * headers or a command line with arguments, environment and working directory, together with an
 * optional live toolbox that answers the AIToolbox calls. Instances are built from a configuration
 * map, from an existing toolbox or from another instance, and each of these builders goes through
 * the constructor, which copies the collections. Because every field is final, a change means
 * building a new instance, for example through withDelegate. toConfigurationMap writes back the
 * same keys that fromConfiguration reads.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.registry.AIToolboxExternalStdioDescriptor;
import com.renritor.model.ai.registry.McpTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxAuth;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Editable MCP toolbox descriptor.
 * In addition to the toolbox configuration this class contains the delegate toolbox
 * instance and an optional description override.
 */
public final class EditableToolbox implements AIToolbox {

    /**
     * Configuration values for both transports. The constructor turns a null string into an empty
     * one and copies the maps and list, so later changes to the caller's collections do not reach
     * this instance.
     */
    private final String toolboxId;
    private final McpTransport transport;
    private final String url;
    private final Map<String, String> headers;
    private final String command;
    private final List<String> arguments;
    private final Map<String, String> environment;
    private final String workingDirectory;
    /**
     * Live toolbox that names, state and functions are forwarded to. While it is null, the
     * AIToolbox methods below fall back to the id, an empty list, null or an exception.
     */
    private final AIToolbox delegate;
    /**
     * When not empty, getDescription returns this in place of the delegate's description.
     */
    private final String descriptionOverride;

    public EditableToolbox(
        @NotNull String toolboxId,
        @NotNull McpTransport transport,
        @NotNull String url,
        @NotNull Map<String, String> headers,
        @NotNull String command,
        @NotNull List<String> arguments,
        @NotNull Map<String, String> environment,
        @NotNull String workingDirectory,
        @Nullable AIToolbox delegate,
        @Nullable String descriptionOverride) {
        this.toolboxId = toolboxId;
        this.transport = transport;
        // A null url, command or working directory becomes an empty string, so the getters and
        // toConfigurationMap give empty strings rather than null.
        this.url = CommonUtils.notEmpty(url);
        this.headers = new LinkedHashMap<>(headers);
        this.command = CommonUtils.notEmpty(command);
        this.arguments = new ArrayList<>(arguments);
        this.environment = new LinkedHashMap<>(environment);
        this.workingDirectory = CommonUtils.notEmpty(workingDirectory);
        this.delegate = delegate;
        this.descriptionOverride = descriptionOverride;
    }

    /**
     * Reads the keys that toConfigurationMap writes: type picks the transport, url and headers
     * hold the HTTP settings, and command, args, env and cwd hold the process settings. Keys for
     * both transports are read, so a map holding both keeps both sets in the instance, even though
     * only one set is written back.
     */
    public static EditableToolbox fromConfiguration(
        @NotNull String toolboxId,
        @NotNull Map<String, Object> configuration,
        @Nullable AIToolbox delegate,
        @Nullable String descriptionOverride) {
        McpTransport transport = McpTransport.fromId(JSONUtils.getString(configuration, "type"));
        return new EditableToolbox(
            toolboxId,
            transport,
            JSONUtils.getString(configuration, "url"),
            JSONUtils.deserializeStringMap(configuration, "headers"),
            JSONUtils.getString(configuration, "command"),
            JSONUtils.deserializeStringList(configuration, "args"),
            JSONUtils.deserializeStringMap(configuration, "env"),
            JSONUtils.getString(configuration, "cwd"),
            delegate,
            descriptionOverride
        );
    }

    /**
     * The order of the checks matters: a toolbox that is both a stdio descriptor and an
     * AIToolboxAuth is treated as stdio. The given toolbox is kept as the delegate, so name,
     * description and functions still come from it, and the fields of the unused transport are set
     * to empty values.
     */
    public static EditableToolbox fromToolbox(@Nullable AIToolbox toolbox) {
        if (toolbox instanceof AIToolboxExternalStdioDescriptor stdioToolbox) {
            return new EditableToolbox(
                toolbox.getToolboxId(),
                McpTransport.STDIO,
                "",
                Map.of(),
                stdioToolbox.getCommand(),
                stdioToolbox.getArguments(),
                stdioToolbox.getEnvironment(),
                stdioToolbox.getWorkingDirectory(),
                toolbox,
                null
            );
        } else if (toolbox instanceof AIToolboxAuth authToolbox) {
            return new EditableToolbox(
                toolbox.getToolboxId(),
                McpTransport.HTTP,
                authToolbox.getUrl(),
                authToolbox.getHeaders(),
                "",
                List.of(),
                Map.of(),
                "",
                toolbox,
                null
            );
        } else {
            // Fallback for any other toolbox and for null. A null toolbox gives an empty id and a
            // null delegate, and validateToolbox rejects an empty id.
            return new EditableToolbox(
                toolbox != null ? toolbox.getToolboxId() : "",
                McpTransport.HTTP,
                "",
                Map.of(),
                "",
                List.of(),
                Map.of(),
                "",
                toolbox,
                null
            );
        }
    }


    /**
     * Returns an equal but independent instance: the constructor copies headers, arguments and
     * environment, while the delegate is shared.
     */
    @NotNull
    public EditableToolbox copy() {
        return new EditableToolbox(
            toolboxId,
            transport,
            url,
            headers,
            command,
            arguments,
            environment,
            workingDirectory,
            delegate,
            descriptionOverride
        );
    }

    /**
     * Keeps every configuration value and replaces only the delegate and the description override.
     * Passing null for the override lets getDescription fall back to the new delegate.
     */
    @NotNull
    public EditableToolbox withDelegate(@Nullable AIToolbox delegate, @Nullable String descriptionOverride) {
        return new EditableToolbox(
            toolboxId,
            transport,
            url,
            headers,
            command,
            arguments,
            environment,
            workingDirectory,
            delegate,
            descriptionOverride
        );
    }

    /**
     * Only the current transport's keys are written. For example, HTTP with a url and no headers
     * gives {type, url}, and a command toolbox with empty args, env and cwd gives {type, command}.
     * Every transport other than HTTP is written in the command form, and the collections are
     * copied so the map can be changed without touching this instance.
     */
    public Map<String, Object> toConfigurationMap() {
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("type", transport.getId());
        if (transport == McpTransport.HTTP) {
            configuration.put("url", url);
            if (!headers.isEmpty()) {
                configuration.put("headers",  new LinkedHashMap<>(headers));
            }
        } else {
            configuration.put("command", command);
            if (!arguments.isEmpty()) {
                configuration.put("args", new ArrayList<>(arguments));
            }
            if (!environment.isEmpty()) {
                configuration.put("env", new LinkedHashMap<>(environment));
            }
            if (CommonUtils.isNotEmpty(workingDirectory)) {
                configuration.put("cwd", workingDirectory);
            }
        }
        return configuration;
    }
    
    /**
     * Builds a new map on each call, the same one toConfigurationMap returns.
     */
    public Map<String, Object> getToolboxSettings() {
        return toConfigurationMap();
    }

    public McpTransport getTransport() {
        return transport;
    }

    public String getUrlValue() {
        return url;
    }

    /**
     * Returns a copy, so editing the result does not change this toolbox.
     */
    public Map<String, String> getHeadersValue() {
        return new LinkedHashMap<>(headers);
    }

    public String getCommandValue() {
        return command;
    }

    public List<String> getArgumentsValue() {
        return arguments;
    }

    public Map<String, String> getEnvironmentValue() {
        return environment;
    }

    public String getWorkingDirectoryValue() {
        return workingDirectory;
    }

    @Nullable
    public AIToolbox getDelegate() {
        return delegate;
    }

    @Override
    public String getToolboxId() {
        return toolboxId;
    }

    @Override
    public String getDisplayName() {
        // Without a delegate, the id serves as the display name.
        return delegate == null ? toolboxId : delegate.getDisplayName();
    }

    @Override
    public String getDescription() {
        // A non-empty override wins; an empty string counts as no override.
        if (CommonUtils.isNotEmpty(descriptionOverride)) {
            return descriptionOverride;
        }
        return delegate == null ? null : delegate.getDescription();
    }

    @Override
    public boolean isEnabled() {
        // Without a delegate the toolbox counts as enabled, but isAccessible below reports it as
        // not accessible.
        return delegate == null || delegate.isEnabled();
    }

    @Override
    public boolean isAccessible() {
        return delegate != null && delegate.isAccessible();
    }

    @Override
    public List<AIFunctionDescriptor> getSupportedFunctions(@NotNull AIFunctionPurpose purpose) {
        return delegate == null ? List.of() : delegate.getSupportedFunctions(purpose);
    }

    @Override
    public AIFunctionDescriptor getFunctionById(String functionId) {
        return delegate == null ? null : delegate.getFunctionById(functionId);
    }

    @Override
    public AIFunctionResult callFunction(
        @NotNull AIFunctionContext functionContext,
        @NotNull AIFunctionDescriptor function,
        @NotNull Map<String, Object> arguments) throws DBException {
        // Unlike the other forwarding methods there is no default result here, so a call without a
        // delegate fails with a DBException.
        if (delegate == null) {
            throw new DBException("Toolbox metadata is not initialized");
        }
        return delegate.callFunction(functionContext, function, arguments);
    }
}
