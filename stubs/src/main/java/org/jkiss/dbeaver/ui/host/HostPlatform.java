/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.host;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.preferences.SimplePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform: a workspace folder on disk (system property host.workspace) with one project, and the global
 * preference store kept in prefs.properties in that folder. Errors are shown in a dialog when a display exists.
 */
public class HostPlatform implements DBPPlatform, DBPWorkspace, DBPPlatformUI {
    private static final Log log = Log.getLog(HostPlatform.class);
    private static HostPlatform instance;

    private final Path workspacePath;
    private final SimplePreferenceStore preferenceStore;
    private final List<RCPProject> projects = new ArrayList<>();
    private final List<String> shownMessages = new ArrayList<>();

    private HostPlatform(Path workspacePath) {
        this.workspacePath = workspacePath;
        this.preferenceStore = new SimplePreferenceStore(workspacePath.resolve("prefs.properties"));
        this.projects.add(new RCPProject(this, "General", workspacePath.resolve("General")));
    }

    public static synchronized HostPlatform getInstance() {
        if (instance == null) {
            instance = new HostPlatform(Path.of(System.getProperty("host.workspace",
                System.getProperty("user.home") + "/.renritor-host-workspace")));
        }
        return instance;
    }

    /**
     * Drops the platform, so that the next call opens the workspace named by host.workspace afresh.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public DBPPlatformUI getPlatformUI() {
        return this;
    }

    @Override
    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    @Override
    public DBPWorkspace getWorkspace() {
        return this;
    }

    @Override
    public Path getAbsolutePath() {
        return workspacePath;
    }

    @Override
    public List<RCPProject> getProjects() {
        return projects;
    }

    @Override
    public RCPProject getActiveProject() {
        return projects.getFirst();
    }

    @Override
    public boolean hasRealmPermission(String permission) {
        // The single desktop user holds every permission except those listed in -Dhost.deniedPermissions=a,b (to try pages without one).
        return !List.of(System.getProperty("host.deniedPermissions", "").split(",")).contains(permission);
    }

    @Override
    public void showError(String title, String message) {
        showMessageBox(title, message, true);
    }

    @Override
    public void showError(String title, String message, Throwable error) {
        showMessageBox(title, error == null ? message : message + "\n\n" + error.getMessage(), true);
    }

    @Override
    public void showMessageBox(String title, String message, boolean error) {
        shownMessages.add(title + ": " + message);
        if (error) {
            log.warn(title + ": " + message);
        }
        Display display = Display.getCurrent();
        if (display != null && !Boolean.getBoolean("host.headless")) {
            if (error) {
                MessageDialog.openError(display.getActiveShell(), title, message);
            } else {
                MessageDialog.openInformation(display.getActiveShell(), title, message);
            }
        }
    }

    /**
     * Messages shown so far, each as "title: message" (newest last).
     */
    public List<String> getShownMessages() {
        return shownMessages;
    }
}
