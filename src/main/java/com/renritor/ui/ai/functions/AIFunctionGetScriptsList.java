/*
 * Lists the SQL scripts in the project's scripts folder as sorted project-relative paths,
 * optionally limited to scripts bound to the current connection. loadScriptEntries finds the
 * project and walks the scripts folder recursively. It collects .sql files into a TreeSet ordered
 * by path without regard to case. When filtering is requested and a current connection exists, it
 * keeps only entries whose data source matches that connection. getScriptsList reduces the entries
 * to their identifiers, and buildListResult formats them as a bulleted list or a single "none
 * found" line.
 */
package com.renritor.ui.ai.functions;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;
import org.jkiss.utils.CommonUtils;

public class AIFunctionGetScriptsList implements AIFunction {

    private static final String PARAM_ACTIVE_CONNECTION_ONLY = "activeConnectionOnly";
    /**
     * This comparator also serves as the TreeSet's equality. Two paths differing only in case,
     * such as "A.sql" and "a.sql", count as one entry, and only the first one added is kept.
     */
    private static final Comparator<ScriptEntry> SCRIPT_ENTRY_COMPARATOR = Comparator.comparing(
        ScriptEntry::identifier,
        String.CASE_INSENSITIVE_ORDER
    );

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        // The filter flag defaults to false when the parameter is absent, so all scripts are
        // listed.
        return new AIFunctionResult(
            AIFunctionType.INFORMATION,
            getScriptsList(context, JSONUtils.getBoolean(parameters, PARAM_ACTIVE_CONNECTION_ONLY, false))
        );
    }

    private static String getScriptsList(@NotNull AIFunctionContext context, boolean activeConnectionOnly) throws DBException {
        final List<String> identifiers = loadScriptEntries(context, activeConnectionOnly).stream()
            .map(ScriptEntry::identifier)
            .toList();
        return buildListResult(identifiers);
    }

    private static Set<ScriptEntry> loadScriptEntries(@NotNull AIFunctionContext context, boolean activeConnectionOnly) throws DBException {
        final RCPProject project = AIFunctionUtils.getProject(context);
        final Set<ScriptEntry> scriptEntries = new TreeSet<>(SCRIPT_ENTRY_COMPARATOR);
        try {
            // A CoreException from locating the scripts folder is wrapped with its own message.
            // Errors during scanning are wrapped inside collectProjectScripts.
            collectProjectScripts(SQLEditorUtils.getScriptsFolder(project, false), scriptEntries);
        } catch (CoreException e) {
            throw new DBException("Error while loading scripts from default folder", e);
        }

        // With the flag set but no current connection, the full unfiltered set is returned.
        if (activeConnectionOnly) {
            final DBPDataSourceContainer currentDataSource = AIFunctionUtils.getCurrentDataSourceContainer(context);
            if (currentDataSource != null) {
                // The filtered result goes into a new TreeSet with the same comparator, so the
                // case-insensitive path order is kept.
                return scriptEntries.stream()
                    .filter(entry -> CommonUtils.equalObjects(entry.dataSource(), currentDataSource))
                    .collect(Collectors.toCollection(() -> new TreeSet<>(SCRIPT_ENTRY_COMPARATOR)));
            }
        }

        return scriptEntries;
    }

    @NotNull
    private static String buildListResult(@NotNull List<String> items) {
        // An empty list yields one line instead of a bare header.
        if (items.isEmpty()) {
            return "Scripts: none found";
        }
        // Example: identifiers ["a.sql", "Sub/b.sql"] give "Scripts:\n  - a.sql\n  - Sub/b.sql\n".
        final StringBuilder result = new StringBuilder("Scripts").append(":\n");
        for (String item : items) {
            result.append("  - ").append(item).append('\n');
        }
        return result.toString();
    }

    private static void collectProjectScripts(@NotNull IContainer container, @NotNull Set<ScriptEntry> result) throws DBException {
        try {
            // The walk is depth-first and descends only into IFolder members. Non-SQL files are
            // skipped.
            for (IResource member : container.members()) {
                if (member instanceof IFolder folder) {
                    collectProjectScripts(folder, result);
                } else if (member instanceof IFile file && isScriptFile(file)) {
                    result.add(new ScriptEntry(
                        file.getProjectRelativePath().toString(),
                        file,
                        EditorUtils.getFileDataSource(file)
                    ));
                }
            }
        } catch (CoreException e) {
            // A failure to read the members of any folder aborts the whole scan.
            throw new DBException("Error while scanning project scripts", e);
        }
    }

    private static boolean isScriptFile(@NotNull IFile file) {
        final String extension = file.getFileExtension();
        return extension != null && extension.equalsIgnoreCase("sql");
    }

    /**
     * identifier holds the project-relative path used for sorting and output. dataSource is null
     * when the file has no associated connection.
     */
    private record ScriptEntry(
        @NotNull String identifier,
        @NotNull IFile workspaceFile,
        @Nullable DBPDataSourceContainer dataSource
    ) {
    }

}
