/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.program.Program;
import org.jkiss.dbeaver.Log;

/**
 * Opens URLs and files with the desktop's program for them.
 */
public class ShellUtils {
    private static final Log log = Log.getLog(ShellUtils.class);

    public static void launchProgram(String path) {
        if (!Program.launch(path)) {
            log.warn("No program to open " + path);
        }
    }
}
