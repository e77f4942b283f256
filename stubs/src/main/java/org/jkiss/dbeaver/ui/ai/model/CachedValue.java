// Stand-in for the host application: a value loaded on first use and reloaded on demand.
package org.jkiss.dbeaver.ui.ai.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CachedValue<T> {
    public interface Loader<T> {
        T load(@NotNull DBRProgressMonitor monitor) throws DBException;
    }

    private final Loader<T> loader;
    private T value;
    private boolean loaded;

    public CachedValue(@NotNull Loader<T> loader) {
        this.loader = loader;
    }

    public synchronized T get(@NotNull DBRProgressMonitor monitor, boolean forceRefresh) throws DBException {
        if (forceRefresh || !loaded) {
            loaded = false;
            value = loader.load(monitor);
            loaded = true;
        }
        return value;
    }
}
