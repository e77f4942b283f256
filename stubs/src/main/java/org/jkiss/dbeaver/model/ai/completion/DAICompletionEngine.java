// Stand-in for the host application: an AI engine that lists its models and answers a chat.
package org.jkiss.dbeaver.model.ai.completion;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.List;

public interface DAICompletionEngine extends AutoCloseable {
    /** Models the provider offers, asked from its API. */
    @NotNull
    List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException;

    /** Sends the messages and returns the assistant's answer. */
    @NotNull
    String chat(@NotNull DBRProgressMonitor monitor, @NotNull List<DAIChatMessage> messages) throws DBException;

    @Override
    default void close() {
    }
}
