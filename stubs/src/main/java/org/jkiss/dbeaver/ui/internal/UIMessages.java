// Stand-in for the host application: texts of the host's general user interface.
package org.jkiss.dbeaver.ui.internal;

public class UIMessages {
    public static String dialog_auth_code_title = "Authentication";
    public static String preference_page_no_access = "You do not have permission to change this configuration.";
}
