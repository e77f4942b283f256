/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

import java.util.Map;

/**
 * A tool the AI assistant calls by id with a parameter map. Functions are registered in plugin.xml under
 * {@code org.jkiss.dbeaver.ai.functions} ({@code <function id category type class><parameter name type required/>});
 * AIToolboxManager lists them as the internal toolbox "db", and callers (chat, MCP server, the launcher's
 * "Call AI function...") run them through {@code toolbox.callFunction(new AIFunctionContext(connection), function, args)}.
 */
public interface AIFunction {

    AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException;
}
