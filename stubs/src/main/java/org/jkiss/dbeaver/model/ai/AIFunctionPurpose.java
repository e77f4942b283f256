/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

/**
 * What a toolbox's functions are asked for: tools the AI may call.
 */
public enum AIFunctionPurpose {
    TOOL
}
