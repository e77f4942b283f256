/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.impl.preferences.SimplePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.*;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection of the stand-in model. Connecting builds its schemas, tables and columns from the model file;
 * no database is contacted.
 */
public class DataSourceDescriptor implements DBPDataSourceContainer {
    private final DataSourceRegistry registry;
    private final JsonObject config;
    private DataSource dataSource;
    private DBPPreferenceStore preferenceStore;

    public DataSourceDescriptor(DataSourceRegistry registry, JsonObject config) {
        this.registry = registry;
        this.config = config;
        if (config.has("connected") && config.get("connected").getAsBoolean()) {
            dataSource = new DataSource();
        }
    }

    private String attr(String name) {
        return config.has(name) ? config.get(name).getAsString() : "";
    }

    @Override
    public String getId() {
        return attr("id");
    }

    @Override
    public String getName() {
        return attr("name");
    }

    @Override
    public String getDescription() {
        return attr("description");
    }

    @Override
    public String getDriverName() {
        return attr("driver");
    }

    @Override
    public DBPProject getProject() {
        return registry.getProject();
    }

    @Override
    public boolean isConnected() {
        return dataSource != null;
    }

    /**
     * This stub ignores the monitor and the initialize and reflect flags; connecting only builds
     * the model from the configuration, with no driver, progress or failure.
     */
    @Override
    public boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) {
        if (dataSource != null) {
            return false;
        }
        dataSource = new DataSource();
        return true;
    }

    @Override
    public boolean disconnect(DBRProgressMonitor monitor) {
        boolean wasConnected = dataSource != null;
        dataSource = null;
        return wasConnected;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public synchronized DBPPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            DBPPreferenceStore global = DBWorkbench.getPlatform().getPreferenceStore();
            preferenceStore = new SimplePreferenceStore(
                getProject().getAbsolutePath().resolve(".settings").resolve(getId() + ".properties")) {
                @Override
                public String getDefaultString(String name) {
                    return global.getString(name);
                }
            };
        }
        return preferenceStore;
    }

    @Override
    public String toString() {
        return getName();
    }

    private class DataSource implements DBPDataSource {
        private final List<DBSSchema> schemas = new ArrayList<>();

        DataSource() {
            if (config.has("schemas")) {
                for (JsonElement s : config.getAsJsonArray("schemas")) {
                    JsonObject so = s.getAsJsonObject();
                    DBSSchema schema = new DBSSchema(this, so.get("name").getAsString(), text(so, "description"));
                    for (JsonElement t : so.getAsJsonArray("tables")) {
                        JsonObject to = t.getAsJsonObject();
                        DBSEntity table = new DBSEntity(schema, to.get("name").getAsString(), text(to, "description"));
                        for (JsonElement c : to.getAsJsonArray("columns")) {
                            JsonObject co = c.getAsJsonObject();
                            table.getAttributes().add(new DBSEntityAttribute(
                                table, co.get("name").getAsString(), text(co, "type"), text(co, "description")));
                        }
                        schema.getTables().add(table);
                    }
                    schemas.add(schema);
                }
            }
        }

        private static String text(JsonObject object, String name) {
            return object.has(name) ? object.get(name).getAsString() : null;
        }

        @Override
        public DBPDataSourceContainer getContainer() {
            return DataSourceDescriptor.this;
        }

        @Override
        public List<DBSSchema> getSchemas() {
            return schemas;
        }

        @Override
        public String getName() {
            return DataSourceDescriptor.this.getName();
        }

        @Override
        public String getDescription() {
            return DataSourceDescriptor.this.getDescription();
        }

        @Override
        public DBSObject getParentObject() {
            return null;
        }

        @Override
        public DBPDataSource getDataSource() {
            // A data source closed by disconnect no longer serves its objects.
            return DataSourceDescriptor.this.dataSource == this ? this : null;
        }
    }
}
