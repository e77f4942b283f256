/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.handlers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.ide.ResourceUtil;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.rcp.RCPResources;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorInput;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens scripts of the project's scripts folder in the SQL editor, bound to the context's connection. An open
 * script editor shows what is written to its file.
 */
public class SQLEditorHandlerOpenEditor {

    static {
        RCPResources.addContentListener(file -> {
            SQLEditor editor = findEditor(file);
            if (editor != null && editor.getDocument() != null) {
                editor.getDocument().set(readText(file));
            }
        });
    }

    /**
     * Creates a new empty script (Script.sql, Script-1.sql, ...) bound to the context's connection and opens it.
     */
    public static IFile openNewEditor(@NotNull SQLNavigatorContext context, @Nullable ISelection selection) throws CoreException {
        IFolder folder = SQLEditorUtils.getScriptsFolder((RCPProject) context.getProject(), true);
        IFile file = folder.getFile("Script.sql");
        for (int i = 1; file.exists(); i++) {
            file = folder.getFile("Script-" + i + ".sql");
        }
        file.create(new byte[0], true, false, null);
        EditorUtils.setFileDataSource(file, context.getDataSourceContainer());
        openEditor(file, context);
        return file;
    }

    /**
     * Opens the most recently changed script of the context's connection (of any script without one), or a new one.
     */
    public static void openRecentScript(@Nullable IWorkbenchWindow window, @NotNull SQLNavigatorContext context, @Nullable ISelection selection) throws CoreException {
        List<IFile> scripts = new ArrayList<>();
        collectScripts(SQLEditorUtils.getScriptsFolder((RCPProject) context.getProject(), true), scripts);
        IFile recent = null;
        for (IFile script : scripts) {
            if ((context.getDataSourceContainer() == null || CommonUtils.equalObjects(EditorUtils.getFileDataSource(script), context.getDataSourceContainer()))
                && (recent == null || lastModified(script) > lastModified(recent))) {
                recent = script;
            }
        }
        if (recent == null) {
            openNewEditor(context, selection);
            return;
        }
        SQLEditor editor = findEditor(recent);
        if (editor != null) {
            HostWorkbench.getInstance().activate(editor);
        } else {
            openEditor(recent, context);
        }
    }

    private static void openEditor(IFile file, SQLNavigatorContext context) {
        // The editor is constructed here and then filled from the file by this code; in Eclipse,
        // IWorkbenchPage.openEditor creates the editor part from an editor id, and a text editor
        // reads its document from its input through its document provider.
        SQLEditor editor = new SQLEditor();
        HostWorkbench.getInstance().openEditor(editor, new SQLEditorInput(file, context.getDataSourceContainer()));
        editor.getDocument().set(readText(file));
    }

    private static void collectScripts(IFolder folder, List<IFile> result) throws CoreException {
        for (IResource member : folder.members()) {
            if (member instanceof IFolder child) {
                collectScripts(child, result);
            } else if (member instanceof IFile file && "sql".equalsIgnoreCase(file.getFileExtension())) {
                result.add(file);
            }
        }
    }

    private static long lastModified(IFile file) {
        try {
            return Files.getLastModifiedTime(Path.of(file.getLocation().toOSString())).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Nullable
    private static SQLEditor findEditor(IFile file) {
        HostWorkbench workbench = HostWorkbench.getInstance();
        if (workbench != null) {
            for (IEditorPart part : workbench.getEditors()) {
                if (part instanceof SQLEditor editor && file.equals(ResourceUtil.getResource(editor.getEditorInput()))) {
                    return editor;
                }
            }
        }
        return null;
    }

    private static String readText(IFile file) {
        try (InputStream in = file.getContents()) {
            // The bytes are always decoded as UTF-8 here; an Eclipse text editor's document
            // provider decodes a workspace file with that file's charset (IFile.getCharset).
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | CoreException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
