// Stand-in for the host application: gives the credentials an AI engine authenticates with.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface AICredentialsProvider<CREDENTIALS> {
    @NotNull
    CREDENTIALS getCredentials(@NotNull DBRProgressMonitor monitor) throws DBException;
}
