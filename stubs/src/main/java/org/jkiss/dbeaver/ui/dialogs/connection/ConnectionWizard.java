/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.dialogs.connection;

import org.eclipse.jface.wizard.Wizard;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * The wizard that creates or edits a connection; its pages may be the connection's property pages.
 */
public abstract class ConnectionWizard extends Wizard {

    /**
     * The connection being edited (for a new connection, the one being created).
     */
    public abstract DBPDataSourceContainer getOriginalDataSource();
}
