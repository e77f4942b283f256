// Stand-in for the host application: one chat message sent to an AI engine.
package org.jkiss.dbeaver.model.ai.completion;

import org.jkiss.code.NotNull;

public record DAIChatMessage(@NotNull DAIChatRole role, @NotNull String content) {
    public static DAIChatMessage systemMessage(@NotNull String content) {
        return new DAIChatMessage(DAIChatRole.SYSTEM, content);
    }

    public static DAIChatMessage userMessage(@NotNull String content) {
        return new DAIChatMessage(DAIChatRole.USER, content);
    }
}
