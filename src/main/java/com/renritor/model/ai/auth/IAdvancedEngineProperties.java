package com.renritor.model.ai.auth;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;

/**
 * Engine settings whose credentials come from a choosable credentials provider; the provider's
 * class tells which provider page the credentials selector shows.
 *
 * @param <PROVIDER> the provider type
 */
public interface IAdvancedEngineProperties<PROVIDER extends AICredentialsProvider<?>> extends AIEngineProperties {
    /** The provider the settings use now. */
    @NotNull
    PROVIDER getCredentialsProvider() throws DBException;
}
