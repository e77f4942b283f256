/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

import java.util.List;
import java.util.Map;

/**
 * A set of AI functions: the host's internal one ("db") or an external one (an MCP server).
 */
public interface AIToolbox {

    String getToolboxId();

    String getDisplayName();

    String getDescription();

    boolean isEnabled();

    boolean isAccessible();

    List<AIFunctionDescriptor> getSupportedFunctions(@NotNull AIFunctionPurpose purpose);

    default AIFunctionDescriptor getFunctionById(String functionId) {
        return getSupportedFunctions(AIFunctionPurpose.TOOL).stream()
            .filter(f -> f.getId().equals(functionId)).findFirst().orElse(null);
    }

    AIFunctionResult callFunction(
        @NotNull AIFunctionContext functionContext,
        @NotNull AIFunctionDescriptor function,
        @NotNull Map<String, Object> arguments) throws DBException;

    /**
     * The configuration the toolbox manager stores for an external toolbox (empty for built-in ones).
     */
    default Map<String, Object> getToolboxSettings() {
        return Map.of();
    }
}
