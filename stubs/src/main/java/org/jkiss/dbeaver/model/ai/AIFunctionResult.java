/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;

/**
 * What a function returns: its type, the text for the AI/user and, for actions, a callback the UI may run again (a link in the chat).
 */
public class AIFunctionResult {
    private final AIFunctionType type;
    private final Object value;
    private final DBRRunnableWithReturn<?> callback;

    public AIFunctionResult(@NotNull AIFunctionType type, @Nullable Object value) {
        this(type, value, null);
    }

    public AIFunctionResult(@NotNull AIFunctionType type, @Nullable Object value, @Nullable DBRRunnableWithReturn<?> callback) {
        this.type = type;
        this.value = value;
        this.callback = callback;
    }

    @NotNull
    public AIFunctionType getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Nullable
    public DBRRunnableWithReturn<?> getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
