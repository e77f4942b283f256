/*
 * Returns the text of one SQL script from the current project, addressed by a project-relative
 * identifier. callFunction checks the parameter, and getScriptSource then resolves it to a
 * workspace file. Resolution normalizes slashes, finds the project through AIFunctionUtils, looks
 * the path up under the project's root resource and requires a .sql extension. The file is read as
 * UTF-8 and prefixed with its project-relative path. A missing parameter, missing root resource,
 * unmatched or non-SQL file, read error or empty content each ends in a DBException with its own
 * message.
 */
package com.renritor.ui.ai.functions;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

public class AIFunctionGetScript implements AIFunction {

    /**
     * Key of the required parameter in the caller's map.
     */
    private static final String SCRIPT_IDENTIFIER = "identifier";

    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        final String scriptIdentifier = JSONUtils.getString(parameters, SCRIPT_IDENTIFIER);
        if (CommonUtils.isEmpty(scriptIdentifier)) {
            throw new DBException("Script identifier parameter is required");
        }
        return new AIFunctionResult(AIFunctionType.INFORMATION, getScriptSource(context, scriptIdentifier));
    }

    private static String getScriptSource(@NotNull AIFunctionContext context, @NotNull String scriptIdentifier) throws DBException {
        final IFile scriptFile = resolveScriptFile(context, scriptIdentifier);
        final String source = readScriptSource(scriptFile);
        // An empty script is reported as an error rather than returned as a header with no body.
        if (CommonUtils.isEmpty(source)) {
            throw new DBException("Script '" + scriptFile.getProjectRelativePath() + "' is empty");
        }
        // Result looks like "Name: Scripts/a.sql", a blank line, then the full script text.
        return "Name: " + scriptFile.getProjectRelativePath() + "\n\n" + source;
    }

    private static String readScriptSource(@NotNull IFile file) throws DBException {
        // Contents are always decoded as UTF-8, and try-with-resources closes the stream. Any
        // exception, including I/O errors, is wrapped with the file name.
        try (Reader reader = new InputStreamReader(file.getContents(), StandardCharsets.UTF_8)) {
            return IOUtils.readToString(reader);
        } catch (Exception e) {
            throw new DBException("Error while reading script '" + file.getName() + "'", e);
        }
    }

    @NotNull
    private static IFile resolveScriptFile(@NotNull AIFunctionContext context, @NotNull String scriptIdentifier) throws DBException {
        final String normalizedIdentifier = normalizeScriptIdentifier(scriptIdentifier);
        final RCPProject project = AIFunctionUtils.getProject(context);
        if (project.getRootResource() == null) {
            throw new DBException("Project '" + project.getName() + "' does not have a valid root resource");
        }
        // findMember gives null when nothing matches. Null and folders both fall through to the
        // not-found error.
        final IResource resource = project.getRootResource().findMember(normalizedIdentifier);
        if (resource instanceof IFile file) {
            validateScriptFile(file, normalizedIdentifier);
            return file;
        }
        throw new DBException("Script '" + normalizedIdentifier + "' was not found. Use the exact identifier returned by listScriptNames");
    }

    private static String normalizeScriptIdentifier(@NotNull String scriptIdentifier) {
        // Example: " \Scripts\a.sql " is trimmed, its backslashes become "/Scripts/a.sql", and the
        // loop strips leading slashes to give "Scripts/a.sql". Any number of leading slashes is
        // removed, so "//x.sql" becomes "x.sql".
        String normalizedIdentifier = scriptIdentifier.trim().replace('\\', '/');
        while (normalizedIdentifier.startsWith("/")) {
            normalizedIdentifier = normalizedIdentifier.substring(1);
        }
        return normalizedIdentifier;
    }

    private static void validateScriptFile(@NotNull IFile file, @NotNull String scriptIdentifier) throws DBException {
        final String extension = file.getFileExtension();
        // The comparison ignores case, so "A.SQL" passes. A file with no extension gives null and
        // is rejected, the same rule isScriptFile applies when listing.
        if (extension == null || !extension.equalsIgnoreCase("sql")) {
            throw new DBException("Script '" + scriptIdentifier + "' is not a SQL script");
        }
    }

}
