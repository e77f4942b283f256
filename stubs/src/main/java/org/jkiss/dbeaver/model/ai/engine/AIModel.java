// Stand-in for the host application: a model offered by an AI provider.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.util.Set;

public record AIModel(@NotNull String name, @Nullable Integer contextWindowSize, @NotNull Set<AIModelFeature> features) {
    /** A model whose name tells whether it makes embeddings or answers chats. */
    public static AIModel of(@NotNull String name, @Nullable Integer contextWindowSize) {
        return new AIModel(name, contextWindowSize, Set.of(name.contains("embed") ? AIModelFeature.EMBEDDING : AIModelFeature.CHAT));
    }
}
