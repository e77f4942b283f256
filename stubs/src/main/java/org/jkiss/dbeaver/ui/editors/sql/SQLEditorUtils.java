/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.ResourceUtil;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.utils.Pair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLEditorUtils {
    /** Type of the problem markers the SQL editor sets on its script. */
    public static final String SQL_PROBLEM_MARKER = "org.jkiss.dbeaver.sql.problem";

    /**
     * The project's scripts folder ("Scripts" in its root folder); created first when forceCreate is set.
     */
    public static org.eclipse.core.resources.IFolder getScriptsFolder(
        org.jkiss.dbeaver.model.rcp.RCPProject project, boolean forceCreate) throws CoreException {
        org.eclipse.core.resources.IFolder folder = project.getRootResource().getFolder("Scripts");
        if (forceCreate && !folder.exists()) {
            folder.create(true, true, null);
        }
        return folder;
    }

    public static boolean isProblemMarker(IMarker marker) {
        try {
            return marker != null && marker.exists() && marker.isSubtypeOf(IMarker.PROBLEM);
        } catch (CoreException e) {
            return false;
        }
    }

    /**
     * The open SQL editors showing that resource.
     */
    public static EditorsCollection findResourceEditors(IResource resource) {
        EditorsCollection editors = new EditorsCollection();
        HostWorkbench workbench = HostWorkbench.getInstance();
        if (workbench != null && resource != null) {
            for (IEditorPart part : workbench.getEditors()) {
                if (part instanceof SQLEditor editor && resource.equals(ResourceUtil.getResource(editor.getEditorInput()))) {
                    editors.add(new Pair<>(workbench.getPage(), editor));
                }
            }
        }
        return editors;
    }

    public static class EditorsCollection extends ArrayList<Pair<IWorkbenchPage, SQLEditor>> {
        public List<Pair<IWorkbenchPage, SQLEditor>> findConnectedSqlEditors() {
            return stream().filter(p -> p.getSecond().getDataSource() != null).toList();
        }

        public List<Pair<IWorkbenchPage, SQLEditor>> findNotConnectedSqlEditors() {
            return stream().filter(p -> p.getSecond().getDataSource() == null).toList();
        }
    }

    /**
     * The resource of a script's problem markers: it stands for the script file (equal to it) but is no IFile,
     * so that revealing a marker activates the open editor rather than asking the workbench's editor registry.
     */
    static IResource createScriptResource(IFile file) {
        return proxy(IResource.class, (p, m, args) -> switch (m.getName()) {
            case "equals" -> p == args[0] || file.equals(args[0]);
            case "hashCode" -> file.hashCode();
            case "getName", "toString" -> file.getName();
            case "getFullPath", "getLocation", "getProject", "getParent" -> m.invoke(file);
            case "exists" -> true;
            case "getType" -> IResource.FILE;
            default -> null;
        });
    }

    /** A problem marker (severity error) on a range of a script. */
    static IMarker createProblemMarker(IResource resource, String message, int start, int end) {
        Map<String, Object> attributes = new HashMap<>(Map.of(
            IMarker.MESSAGE, message, IMarker.CHAR_START, start, IMarker.CHAR_END, end,
            IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
        boolean[] deleted = {false};
        return proxy(IMarker.class, (p, m, args) -> switch (m.getName()) {
            case "getResource" -> resource;
            case "getType" -> SQL_PROBLEM_MARKER;
            case "exists" -> !deleted[0];
            case "delete" -> {
                deleted[0] = true;
                yield null;
            }
            case "isSubtypeOf" -> SQL_PROBLEM_MARKER.equals(args[0]) || IMarker.PROBLEM.equals(args[0]);
            case "getAttributes" -> args == null ? attributes : null;
            case "getAttribute" -> args.length == 1 ? attributes.get(args[0]) : attributes.getOrDefault(args[0], args[1]);
            case "toString" -> "Problem marker: " + message;
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(SQLEditorUtils.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> switch (m.getName()) {
            case "equals" -> type == IMarker.class ? p == args[0] : handler.invoke(p, m, args);
            case "hashCode" -> type == IMarker.class ? System.identityHashCode(p) : handler.invoke(p, m, args);
            default -> {
                Object result = handler.invoke(p, m, args);
                yield result == null && m.getReturnType() == boolean.class ? Boolean.FALSE
                    : result == null && m.getReturnType() == int.class ? 0 : result;
            }
        });
    }
}
