// Stand-in for the host application: what every AI engine's settings offer (base class BaseAIEngineProperties).
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.Nullable;

public interface AIEngineProperties {
    /** Whether the settings are enough to call the provider. */
    boolean isValidConfiguration();

    boolean isModelSelectionSupported();

    @Nullable
    String getModel();

    void setModel(@Nullable String model);

    /** The model requests use. */
    @Nullable
    String getEffectiveModel();

    /** The temperature sent with requests; null leaves it to the provider. */
    @Nullable
    Double getRequestTemperature();

    double getTemperature();

    void setTemperature(@Nullable Double temperature);

    void copyTemperatureFrom(AIEngineProperties other);

    boolean isUseEnvVariables();

    void setUseEnvVariables(boolean useEnvVariables);

    /** Request timeout in seconds. */
    int getTimeout();

    void setTimeout(int timeout);

    /** Most tokens an answer may have; 0 leaves it to the provider. */
    int getMaxTokens();

    void setMaxTokens(int maxTokens);

    @Nullable
    Integer getContextWindowSize();

    void setContextWindowSize(@Nullable Integer contextWindowSize);
}
