/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;

import java.util.*;

/**
 * The user's function settings: the global switch, whether external toolbox configurations are stored encrypted,
 * and per toolbox its check state, the functions turned on/off against their defaults and their allow modes.
 */
public class AIFunctionSettings {
    private boolean functionsEnabled = true;
    private boolean mcpConfigEncrypted;
    private final Map<String, ToolboxSettings> toolboxes = new LinkedHashMap<>();

    public boolean isFunctionsEnabled() {
        return functionsEnabled;
    }

    public void setFunctionsEnabled(boolean functionsEnabled) {
        this.functionsEnabled = functionsEnabled;
    }

    public boolean isMcpConfigEncrypted() {
        return mcpConfigEncrypted;
    }

    public void setMcpConfigEncrypted(boolean mcpConfigEncrypted) {
        this.mcpConfigEncrypted = mcpConfigEncrypted;
    }

    @NotNull
    public ToolboxSettings getToolboxSettings(@NotNull AIToolbox toolbox) {
        return toolboxes.computeIfAbsent(toolbox.getToolboxId(), id -> new ToolboxSettings());
    }

    Map<String, ToolboxSettings> getAllToolboxSettings() {
        return toolboxes;
    }

    public static class ToolboxSettings {
        private boolean enabled = true;
        private Set<String> enabledFunctions = new LinkedHashSet<>();
        private Set<String> disabledFunctions = new LinkedHashSet<>();
        private Set<String> alwaysAllowedFunctions = new LinkedHashSet<>();
        private Set<String> askFunctions = new LinkedHashSet<>();

        public ToolboxSettings() {
        }

        public ToolboxSettings(@NotNull ToolboxSettings source) {
            enabled = source.enabled;
            setEnabledFunctions(source.enabledFunctions);
            setDisabledFunctions(source.disabledFunctions);
            setAlwaysAllowedFunctions(source.alwaysAllowedFunctions);
            setAskFunctions(source.askFunctions);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isFunctionEnabled(@NotNull AIFunctionDescriptor function) {
            if (disabledFunctions.contains(function.getId())) {
                return false;
            }
            return enabledFunctions.contains(function.getId()) || function.isEnabledByDefault();
        }

        public void setFunctionEnabled(@NotNull AIFunctionDescriptor function, boolean enabled) {
            enabledFunctions.remove(function.getId());
            disabledFunctions.remove(function.getId());
            if (enabled != function.isEnabledByDefault()) {
                (enabled ? enabledFunctions : disabledFunctions).add(function.getId());
            }
        }

        @NotNull
        public AIFunctionAllowMode getFunctionAllowMode(@NotNull AIFunctionDescriptor function) {
            if (alwaysAllowedFunctions.contains(function.getId())) {
                return AIFunctionAllowMode.ALWAYS_ALLOW;
            }
            if (askFunctions.contains(function.getId())) {
                return AIFunctionAllowMode.ASK;
            }
            return function.isOmitConfirmation() ? AIFunctionAllowMode.ALWAYS_ALLOW : AIFunctionAllowMode.ASK;
        }

        public void setFunctionAllowMode(@NotNull AIFunctionDescriptor function, @NotNull AIFunctionAllowMode mode) {
            alwaysAllowedFunctions.remove(function.getId());
            askFunctions.remove(function.getId());
            (mode == AIFunctionAllowMode.ALWAYS_ALLOW ? alwaysAllowedFunctions : askFunctions).add(function.getId());
        }

        public Set<String> getEnabledFunctions() {
            return enabledFunctions;
        }

        public void setEnabledFunctions(Collection<String> ids) {
            enabledFunctions = new LinkedHashSet<>(ids);
        }

        public Set<String> getDisabledFunctions() {
            return disabledFunctions;
        }

        public void setDisabledFunctions(Collection<String> ids) {
            disabledFunctions = new LinkedHashSet<>(ids);
        }

        public Set<String> getAlwaysAllowedFunctions() {
            return alwaysAllowedFunctions;
        }

        public void setAlwaysAllowedFunctions(Collection<String> ids) {
            alwaysAllowedFunctions = new LinkedHashSet<>(ids);
        }

        public Set<String> getAskFunctions() {
            return askFunctions;
        }

        public void setAskFunctions(Collection<String> ids) {
            askFunctions = new LinkedHashSet<>(ids);
        }
    }
}
