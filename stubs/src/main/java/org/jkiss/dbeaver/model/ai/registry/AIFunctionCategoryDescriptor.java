/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai.registry;

import org.w3c.dom.Element;

/**
 * A category of the internal toolbox's functions, from a plugin.xml element
 * {@code <category id="..." name="..." description="..."/>}.
 */
public class AIFunctionCategoryDescriptor {
    private final String id;
    private final String name;
    private final String description;

    public AIFunctionCategoryDescriptor(Element config) {
        this.id = config.getAttribute("id");
        this.name = config.hasAttribute("name") ? config.getAttribute("name") : id;
        this.description = config.getAttribute("description");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
