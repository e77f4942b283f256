/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.navigator;

import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.util.List;

/**
 * A node of the navigator tree.
 */
public abstract class DBNNode implements IAdaptable {
    private final DBNNode parentNode;

    protected DBNNode(@Nullable DBNNode parentNode) {
        this.parentNode = parentNode;
    }

    @Nullable
    public DBNNode getParentNode() {
        return parentNode;
    }

    @NotNull
    public abstract String getNodeName();

    /**
     * Child nodes; loading them may connect the node's connection.
     */
    @NotNull
    public abstract List<? extends DBNNode> getChildren();

    public boolean hasChildren() {
        return true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

    @Override
    public String toString() {
        return getNodeName();
    }
}
