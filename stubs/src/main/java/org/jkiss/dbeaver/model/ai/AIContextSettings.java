/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

/**
 * Which metadata AI requests may use: whether sending it is confirmed, the scope, and the object ids of a
 * custom scope.
 */
public abstract class AIContextSettings {
    protected boolean metaTransferConfirmed;
    protected AIDatabaseScope scope;
    protected String[] customObjectIds;

    public boolean isMetaTransferConfirmed() {
        return metaTransferConfirmed;
    }

    public void setMetaTransferConfirmed(boolean metaTransferConfirmed) {
        this.metaTransferConfirmed = metaTransferConfirmed;
    }

    @Nullable
    public AIDatabaseScope getScope() {
        return scope;
    }

    public void setScope(@Nullable AIDatabaseScope scope) {
        this.scope = scope;
    }

    @Nullable
    public String[] getCustomObjectIds() {
        return customObjectIds;
    }

    public void setCustomObjectIds(@Nullable String[] customObjectIds) {
        this.customObjectIds = customObjectIds;
    }

    public abstract void saveSettings() throws DBException;
}
