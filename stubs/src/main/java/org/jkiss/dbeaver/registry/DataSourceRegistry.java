/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.rcp.RCPProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The connections of a project, read from data-sources.json in the project folder. A new project gets a copy of the
 * sample model shipped with the stand-in (host-model.json).
 */
public class DataSourceRegistry implements DBPDataSourceRegistry {
    public static final String CONFIG_FILE = "data-sources.json";

    private final RCPProject project;
    private final List<DataSourceDescriptor> dataSources = new ArrayList<>();

    public DataSourceRegistry(RCPProject project) {
        this.project = project;
        // The stub reads data-sources.json straight from the project folder, while the host keeps
        // this file in the project's .dbeaver metadata folder.
        Path file = project.getAbsolutePath().resolve(CONFIG_FILE);
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (InputStream in = DataSourceRegistry.class.getResourceAsStream("/host-model.json")) {
                    Files.copy(in, file);
                }
            }
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("connections")) {
                dataSources.add(new DataSourceDescriptor(this, element.getAsJsonObject()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read connections of project " + project.getName(), e);
        }
    }

    public RCPProject getProject() {
        return project;
    }

    @Override
    public List<DataSourceDescriptor> getDataSources() {
        return dataSources;
    }

    @Override
    public DBPDataSourceContainer getDataSource(String id) {
        return dataSources.stream().filter(ds -> ds.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public DBPDataSourceContainer findDataSourceByName(String name) {
        return dataSources.stream().filter(ds -> ds.getName().equals(name)).findFirst().orElse(null);
    }
}
