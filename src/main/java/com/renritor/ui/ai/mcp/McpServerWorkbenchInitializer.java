/*
 * Starts the MCP server controller once per workbench session, on the first window initialization
 * that finds the MCP classes available. When the ENABLED preference is true, a background job
 * configures the controller with the stored PORT while holding the controller's monitor. If that
 * fails, the job turns the preference off and saves it, so later launches skip the start. A
 * workbench listener shuts the controller down before shutdown and clears the once-flag
 * afterwards.
 */
package com.renritor.ui.ai.mcp;

import static com.renritor.ui.ai.mcp.McpServerPreferences.ENABLED;
import static com.renritor.ui.ai.mcp.McpServerPreferences.PORT;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.IWorkbenchWindowInitializer;

public class McpServerWorkbenchInitializer implements IWorkbenchWindowInitializer {

    private static final Log log = Log.getLog(McpServerWorkbenchInitializer.class);

    /**
     * Static, so one guard covers every window in the JVM; only postShutdown clears it.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    @Override
    public void initializeWorkbenchWindow(IWorkbenchWindowConfigurer configurer) {
        // Availability is tested first, so an unavailable setup never sets the flag; compareAndSet
        // lets exactly one caller through even when windows initialize concurrently.
        if (!McpUIUtils.isAvailable() || !INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        var controller = McpServerController.getInstance();
        // startup runs whatever the ENABLED value is; only the configure call below depends on it.
        controller.startup();

        var store = ModelPreferences.getPreferences();
        if(store.getBoolean(ENABLED)) {
            var startJob = new AbstractJob("Start MCP HTTP server") {
                @Override
                protected IStatus run(DBRProgressMonitor monitor) {
                    synchronized (controller) {
                        // Re-read under the lock because the preference may be switched off
                        // between scheduling and the job running; in that case nothing is
                        // configured.
                        if (store.getBoolean(ENABLED)) {
                            try {
                                controller.configure(true, store.getInt(PORT));
                            } catch (IOException | RuntimeException e) {
                                log.error("Error starting MCP HTTP server", e);
                                // If the save fails, the failure is only logged and ENABLED stays
                                // false in memory for this session.
                                store.setValue(ENABLED, false);
                                try {
                                    store.save();
                                } catch (IOException saveException) {
                                    log.error("Error saving MCP HTTP server preferences", saveException);
                                }
                            }
                        }
                    }
                    // OK is returned even after a failure, so the error shows up only in the log.
                    return Status.OK_STATUS;
                }
            };
            startJob.setSystem(true);
            startJob.schedule();
        }
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                try {
                    // Any Throwable is caught and true is returned, so a failing controller
                    // shutdown never vetoes workbench shutdown.
                    controller.shutdown();
                } catch (Throwable e) {
                    log.error(e);
                }
                return true;
            }

            @Override
            public void postShutdown(IWorkbench workbench) {
                // Resetting the flag lets a new workbench in the same JVM run the initialization
                // again.
                INITIALIZED.set(false);
            }
        });
    }
}
