/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

/**
 * Whether a call of a function needs the user's confirmation.
 */
public enum AIFunctionAllowMode {
    ASK,
    ALWAYS_ALLOW
}
