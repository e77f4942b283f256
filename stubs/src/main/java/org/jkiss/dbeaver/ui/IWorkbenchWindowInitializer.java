/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Registered under the point org.jkiss.dbeaver.ui.workbenchWindowInitializer; called for every new workbench window.
 */
public interface IWorkbenchWindowInitializer {
    void initializeWorkbenchWindow(IWorkbenchWindowConfigurer configurer);
}
