/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

/**
 * INFORMATION: the result text goes back to the AI. ACTION: the function acts on the workbench (and may carry a callback).
 */
public enum AIFunctionType {
    INFORMATION,
    ACTION
}
