/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A navigator node standing for a database object.
 */
public abstract class DBNDatabaseNode extends DBNNode {

    protected DBNDatabaseNode(@Nullable DBNNode parentNode) {
        super(parentNode);
    }

    /**
     * The object of this node; null for a connection that is not connected.
     */
    @Nullable
    public abstract DBSObject getObject();

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        Object object = getObject();
        return adapter.isInstance(object) ? adapter.cast(object) : super.getAdapter(adapter);
    }
}
