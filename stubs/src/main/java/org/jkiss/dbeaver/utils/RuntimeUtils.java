/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.Adapters;

public class RuntimeUtils {

    /** The object itself when it has the type, else its adapter to it, else null. */
    public static <T> T getObjectAdapter(Object adapter, Class<T> objectType) {
        return adapter == null ? null : Adapters.adapt(adapter, objectType);
    }
}
