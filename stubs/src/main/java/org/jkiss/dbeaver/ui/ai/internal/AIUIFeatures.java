/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.internal;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters the host records with every use of an AI feature.
 */
public final class AIUIFeatures {

    private AIUIFeatures() {
    }

    @NotNull
    public static Map<String, Object> buildFeatureParameters(@Nullable DBPDataSourceContainer container) {
        return buildFeatureParameters(container, Map.of());
    }

    @NotNull
    public static Map<String, Object> buildFeatureParameters(@Nullable DBPDataSourceContainer container, @NotNull Map<String, Object> extra) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("engine", String.valueOf(AISettingsManager.getInstance().getSettings().activeEngine()));
        if (container != null) {
            parameters.put("driver", container.getDriverName());
        }
        parameters.putAll(extra);
        return parameters;
    }
}
