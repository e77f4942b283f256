/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public interface DBPPlatform {

    DBPPreferenceStore getPreferenceStore();

    DBPWorkspace getWorkspace();
}
