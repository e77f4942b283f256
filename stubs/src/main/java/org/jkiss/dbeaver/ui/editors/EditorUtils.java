/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.core.resources.IFile;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Binds script files to connections: the binding is kept per project in .settings/resources.properties
 * (project-relative path = connection id).
 */
public final class EditorUtils {
    private static final String BINDINGS_FILE = ".settings/resources.properties";

    private EditorUtils() {
    }

    @Nullable
    public static DBPDataSourceContainer getFileDataSource(@NotNull IFile file) {
        RCPProject project = findProject(file);
        if (project == null) {
            return null;
        }
        String id = load(project).getProperty(file.getProjectRelativePath().toString());
        return id == null ? null : project.getDataSourceRegistry().getDataSource(id);
    }

    public static void setFileDataSource(@NotNull IFile file, @Nullable DBPDataSourceContainer dataSource) {
        RCPProject project = findProject(file);
        if (project == null) {
            return;
        }
        Properties bindings = load(project);
        String key = file.getProjectRelativePath().toString();
        if (dataSource == null) {
            bindings.remove(key);
        } else {
            bindings.setProperty(key, dataSource.getId());
        }
        Path path = project.getAbsolutePath().resolve(BINDINGS_FILE);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                bindings.store(writer, "Connections of the project's scripts");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + path, e);
        }
    }

    @Nullable
    private static RCPProject findProject(@NotNull IFile file) {
        return DBWorkbench.getPlatform().getWorkspace().getProjects().stream()
            .filter(p -> p.getName().equals(file.getProject().getName())).findFirst().orElse(null);
    }

    private static Properties load(@NotNull RCPProject project) {
        Properties bindings = new Properties();
        Path path = project.getAbsolutePath().resolve(BINDINGS_FILE);
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                bindings.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
        return bindings;
    }
}
