/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A function of the internal toolbox, from a plugin.xml element
 * {@code <function id name description userDescription category type="information|action" enabledByDefault
 * omitConfirmation system class><parameter name type description required/></function>}.
 */
public class AIFunctionInternalDescriptor extends AIFunctionDescriptor {
    private final String userDescription;
    private final String className;
    private AIFunction function;

    /**
     * This stub builds the descriptor from a DOM element of plugin.xml. The host builds its
     * descriptors from Eclipse configuration elements.
     */
    public AIFunctionInternalDescriptor(@NotNull AIToolbox toolbox, @NotNull Element config) {
        super(
            toolbox,
            config.getAttribute("id"),
            config.hasAttribute("name") ? config.getAttribute("name") : null,
            config.getAttribute("description"),
            emptyToNull(config.getAttribute("category")),
            "action".equalsIgnoreCase(config.getAttribute("type")) ? AIFunctionType.ACTION : AIFunctionType.INFORMATION,
            !"false".equals(config.getAttribute("enabledByDefault")),
            "true".equals(config.getAttribute("omitConfirmation")),
            "true".equals(config.getAttribute("system")),
            readSchema(config)
        );
        this.userDescription = emptyToNull(config.getAttribute("userDescription"));
        this.className = config.getAttribute("class");
    }

    private static Map<String, Object> readSchema(Element config) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        NodeList parameters = config.getElementsByTagName("parameter");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            String name = parameter.getAttribute("name");
            properties.put(name, Map.of(
                "type", parameter.hasAttribute("type") ? parameter.getAttribute("type") : "string",
                "description", parameter.getAttribute("description")));
            if ("true".equals(parameter.getAttribute("required"))) {
                required.add(name);
            }
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        return schema;
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    @Nullable
    public String getUserDescription() {
        return userDescription;
    }

    /**
     * The function's implementation, created from its class on first use.
     */
    @NotNull
    public synchronized AIFunction getFunction() throws DBException {
        if (function == null) {
            try {
                // In this stub, Class.forName resolves the class through this class's own loader.
                // Under Eclipse, the class is loaded through the bundle that declares it.
                function = (AIFunction) Class.forName(className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DBException("Cannot create AI function '" + getId() + "' (" + className + ")", e);
            }
        }
        return function;
    }
}
