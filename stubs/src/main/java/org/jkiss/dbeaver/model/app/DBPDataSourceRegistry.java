/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

import java.util.List;

public interface DBPDataSourceRegistry {

    List<? extends DBPDataSourceContainer> getDataSources();

    DBPDataSourceContainer getDataSource(String id);

    DBPDataSourceContainer findDataSourceByName(String name);
}
