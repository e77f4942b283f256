// Stand-in for the host application: signs a user in to an AI provider account (device sign-in).
package org.jkiss.dbeaver.model.ai.engine.openai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.function.BiConsumer;

public interface AIAccountAuthenticator {
    /**
     * Starts the sign-in, hands the address to open and the code to enter to the prompt, waits
     * until the user confirms and returns the account's access token.
     */
    @NotNull
    String signIn(@NotNull DBRProgressMonitor monitor, @NotNull BiConsumer<String, String> prompt) throws DBException;
}
