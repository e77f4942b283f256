/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.runtime.ui;

public interface DBPPlatformUI {

    void showError(String title, String message);

    void showError(String title, String message, Throwable error);

    void showMessageBox(String title, String message, boolean error);
}
