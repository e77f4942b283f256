// Stand-in for the host application: the settings every AI engine keeps (saved as JSON by AIEngineDescriptor).
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

public abstract class BaseAIEngineProperties implements AIEngineProperties {
    private boolean useEnvVariables;
    @Nullable
    private Double temperature;
    private int timeout = 60;
    private int maxTokens;
    @Nullable
    private Integer contextWindowSize;
    @Nullable
    private String model;

    /** Whether the settings are enough to call the provider. */
    @Override
    public abstract boolean isValidConfiguration();

    public boolean isModelSelectionSupported() {
        return true;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    public void setModel(@Nullable String model) {
        this.model = model;
    }

    /** The model requests use. */
    @Nullable
    public String getEffectiveModel() {
        return model;
    }

    @Nullable
    public Double getRequestTemperature() {
        return temperature;
    }

    public double getTemperature() {
        return temperature == null ? 0.0 : temperature;
    }

    public void setTemperature(@Nullable Double temperature) {
        this.temperature = temperature;
    }

    public void copyTemperatureFrom(AIEngineProperties other) {
        this.temperature = other.getRequestTemperature();
    }

    public boolean isUseEnvVariables() {
        return useEnvVariables;
    }

    public void setUseEnvVariables(boolean useEnvVariables) {
        this.useEnvVariables = useEnvVariables;
    }

    /** Request timeout in seconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Most tokens an answer may have; 0 leaves it to the provider. */
    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    @Nullable
    public Integer getContextWindowSize() {
        return contextWindowSize;
    }

    public void setContextWindowSize(@Nullable Integer contextWindowSize) {
        this.contextWindowSize = contextWindowSize;
    }

    /** The value, or under "use environment variables" the first set variable of the names. */
    @Nullable
    protected String resolve(@Nullable String value, String... environmentVariables) {
        if (useEnvVariables) {
            for (String name : environmentVariables) {
                String env = System.getenv(name);
                if (!CommonUtils.isEmpty(env)) {
                    return env;
                }
            }
        }
        return value;
    }
}
