/* Stand-in for the host application: the launcher. It reads the plug-in's plugin.xml and MANIFEST.MF from the classpath,
 * starts the bundle activator, runs the preference initializers and opens the main window. */
package org.jkiss.dbeaver.ui.host;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.IWorkbenchWindowInitializer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.jar.Manifest;

public class HostLauncher {
    public static final String BUNDLE_ID = "com.renritor.ui.ai";

    private static BundleActivator activator;
    private static BundleContext context;

    /**
     * Starts the plug-in: its activator with a bundle context of this host, then its preference initializers.
     */
    public static void startPlugin() throws Exception {
        Manifest manifest = null;
        for (URL url : Collections.list(HostLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                Manifest candidate = new Manifest(in);
                if (String.valueOf(candidate.getMainAttributes().getValue("Bundle-SymbolicName")).startsWith(BUNDLE_ID)) {
                    manifest = candidate;
                }
            }
        }
        if (manifest == null) {
            throw new IllegalStateException("MANIFEST.MF of " + BUNDLE_ID + " is not on the classpath");
        }
        Hashtable<String, String> headers = new Hashtable<>();
        manifest.getMainAttributes().forEach((k, v) -> headers.put(k.toString(), v.toString()));
        Bundle[] bundle = new Bundle[1];
        context = HostWorkbench.proxy(BundleContext.class, (p, m, args) -> switch (m.getName()) {
            case "getBundle" -> bundle[0];
            case "getProperty" -> System.getProperty((String) args[0]);
            default -> null;
        });
        bundle[0] = HostWorkbench.proxy(Bundle.class, (p, m, args) -> switch (m.getName()) {
            case "getSymbolicName" -> BUNDLE_ID;
            case "getBundleContext" -> context;
            case "getState" -> Bundle.ACTIVE;
            case "getHeaders" -> headers;
            case "getEntry", "getResource" -> HostLauncher.class.getResource("/" + String.valueOf(args[0]).replaceFirst("^/", ""));
            case "loadClass" -> Class.forName((String) args[0]);
            default -> null;
        });
        activator = (BundleActivator) Class.forName(headers.get("Bundle-Activator")).getDeclaredConstructor().newInstance();
        activator.start(context);
        for (Element initializer : PluginXml.elements("org.eclipse.core.runtime.preferences")) {
            if ("initializer".equals(initializer.getTagName())) {
                ((AbstractPreferenceInitializer) PluginXml.create(initializer, "class")).initializeDefaultPreferences();
            }
        }
    }

    public static void stopPlugin() throws Exception {
        if (activator != null) {
            activator.stop(context);
            activator = null;
        }
    }

    public static BundleActivator getActivator() {
        return activator;
    }

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        startPlugin();
        HostWorkbench workbench = new HostWorkbench(display);
        for (Element view : PluginXml.elements("org.eclipse.ui.views")) {
            if (!view.getAttribute("location").isEmpty()) {
                try {
                    workbench.showView(view.getAttribute("id"));
                } catch (Exception e) {
                    HostPlatform.getInstance().showError("Show view", "Cannot open view " + view.getAttribute("id"), e);
                }
            }
        }
        workbench.getShell().open();
        // As a workbench does after it opens a window with its views
        initializeWindow(workbench);
        while (!workbench.getShell().isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (RuntimeException | Error e) {
                // As a workbench does, an error in the UI thread is logged and the program goes on
                Log.getLog(HostLauncher.class).error("Unhandled event loop exception", e);
            }
        }
        stopPlugin();
        display.dispose();
        // The host exits the VM when its workbench closes (outstanding non-daemon threads do not keep it alive)
        System.exit(0);
    }

    /**
     * Calls every workbench-window initializer (point org.jkiss.dbeaver.ui.workbenchWindowInitializer) for a new window.
     */
    public static void initializeWindow(HostWorkbench workbench) {
        IWorkbenchWindowConfigurer configurer = HostWorkbench.proxy(IWorkbenchWindowConfigurer.class,
            (p, m, args) -> "getWindow".equals(m.getName()) ? workbench.getWindow() : null);
        for (Element initializer : PluginXml.elements("org.jkiss.dbeaver.ui.workbenchWindowInitializer")) {
            try {
                ((IWorkbenchWindowInitializer) PluginXml.create(initializer, "class")).initializeWorkbenchWindow(configurer);
            } catch (RuntimeException e) {
                // PlatformUI.getWorkbench() exists only in a running Eclipse workbench
                Log.getLog(HostLauncher.class).warn("Window initializer " + initializer.getAttribute("class") + " stopped: " + e.getMessage());
            }
        }
    }
}
