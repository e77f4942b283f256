// Stand-in for the host application: the system prompt a chat conversation starts with.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface AIPromptGenerator {
    /** Builds the system prompt sent ahead of the conversation's messages. */
    @NotNull
    String generatePrompt(@NotNull DBRProgressMonitor monitor) throws DBException;
}
