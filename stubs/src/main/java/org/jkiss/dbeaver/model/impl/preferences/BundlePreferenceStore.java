/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl.preferences;

import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.osgi.framework.Bundle;

/**
 * The preferences of one bundle. This stand-in keeps every bundle's preferences in the platform's store.
 */
public class BundlePreferenceStore extends SimplePreferenceStore {
    private final Bundle bundle;

    public BundlePreferenceStore(Bundle bundle) {
        super(null);
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getString(String name) {
        return DBWorkbench.getPlatform().getPreferenceStore().getString(name);
    }

    @Override
    public void setValue(String name, Object value) {
        DBWorkbench.getPlatform().getPreferenceStore().setValue(name, value);
    }
}
