package com.renritor.ui.ai.auth;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.DBACredentialsProviderDescriptor;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;

/**
 * This interface represents a generic object who's responsible for
 * proper configuration and maintaining configurations for a particular provider
 *
 * @param <PROPERTIES> type representing how data is stored internally
 */
public interface AIAuthProviderConfigurator<PROPERTIES extends AIEngineProperties> extends IObjectPropertyConfigurator<DBACredentialsProviderDescriptor, PROPERTIES> {
    /**
     * Called once, right after createControl, with the id of the engine being configured.
     */
    void loadEngineSpecificParameters(String engineId);
}
