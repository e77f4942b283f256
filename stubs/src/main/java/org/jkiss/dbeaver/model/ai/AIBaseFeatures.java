/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

import java.util.HashMap;
import java.util.Map;

/**
 * AI features whose uses the host counts.
 */
public class AIBaseFeatures {
    public static final DBRFeature CATEGORY_AI = DBRFeature.createCategory("AI", "AI features");
    public static final DBRFeature MCP_SERVER = DBRFeature.createFeature(CATEGORY_AI, "MCP server");

    /**
     * A mutable map: the connection's driver (when given) plus the additional entries.
     */
    @NotNull
    public static Map<String, Object> buildFeatureParameters(@Nullable DBPDataSourceContainer container, @NotNull Map<String, Object> additionalInfo) {
        Map<String, Object> parameters = new HashMap<>();
        if (container != null) {
            parameters.put("driver", container.getDriverName());
        }
        parameters.putAll(additionalInfo);
        return parameters;
    }
}
