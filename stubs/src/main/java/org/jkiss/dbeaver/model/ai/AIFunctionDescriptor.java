/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.util.Map;

/**
 * One function of a toolbox as the AI sees it: id, name, description, parameters (JSON schema) and flags.
 */
public class AIFunctionDescriptor {
    private final AIToolbox toolbox;
    private final String id;
    private final String name;
    private final String aiDescription;
    private final String categoryId;
    private final AIFunctionType type;
    private final boolean enabledByDefault;
    private final boolean omitConfirmation;
    private final boolean system;
    private final Map<String, Object> inputSchema;

    public AIFunctionDescriptor(
        @NotNull AIToolbox toolbox,
        @NotNull String id,
        @Nullable String name,
        @Nullable String aiDescription,
        @Nullable String categoryId,
        @NotNull AIFunctionType type,
        boolean enabledByDefault,
        boolean omitConfirmation,
        boolean system,
        @NotNull Map<String, Object> inputSchema
    ) {
        this.toolbox = toolbox;
        this.id = id;
        this.name = name == null ? id : name;
        this.aiDescription = aiDescription;
        this.categoryId = categoryId;
        this.type = type;
        this.enabledByDefault = enabledByDefault;
        this.omitConfirmation = omitConfirmation;
        this.system = system;
        this.inputSchema = inputSchema;
    }

    @NotNull
    public AIToolbox getToolbox() {
        return toolbox;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getAiDescription() {
        return aiDescription;
    }

    @Nullable
    public String getCategoryId() {
        return categoryId;
    }

    @NotNull
    public AIFunctionType getType() {
        return type;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public boolean isOmitConfirmation() {
        return omitConfirmation;
    }

    public boolean isSystem() {
        return system;
    }

    /**
     * The parameters as a JSON schema object ({"type":"object","properties":{...},"required":[...]}).
     */
    @NotNull
    public Map<String, Object> getInputSchema() {
        return inputSchema;
    }

    @Override
    public String toString() {
        return toolbox.getToolboxId() + ":" + id;
    }
}
