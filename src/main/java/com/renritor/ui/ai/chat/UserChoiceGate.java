package com.renritor.ui.ai.chat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Latches the user's answer to a pending choice prompt.
 */
final class UserChoiceGate {

    /**
     * ArrayBlockingQueue rejects null, so a cancellation is queued as this marker and await turns
     * it back into null. An answer equal to this text also reads as cancelled.
     */
    private static final String NO_ANSWER = "<empty>";

    private final Map<String, BlockingQueue<String>> waiters = new ConcurrentHashMap<>();

    /**
     * Registers a gate under {@code promptId} and blocks until the user answers it.
     *
     * @return the selected value, or {@code null} when the choice was cancelled
     */
    @Nullable
    String await(@NotNull String promptId) throws InterruptedException {
        // Capacity 1: the first answer is kept and later offers are dropped. Reusing a promptId
        // replaces the earlier queue.
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        waiters.put(promptId, queue);
        try {
            String value = queue.take();
            return NO_ANSWER.equals(value) ? null : value;
        } finally {
            // Removed even on interrupt, so later answers for this id are ignored.
            waiters.remove(promptId);
        }
    }

    void answer(@NotNull String promptId, @Nullable String value) {
        BlockingQueue<String> queue = waiters.get(promptId);
        if (queue != null) {
            queue.offer(value == null ? NO_ANSWER : value);
        }
    }

    /**
     * Cancels every pending choice. Unblocks all waiters with no selection.
     *
     * @return the ids that were cancelled.
     */
    @NotNull
    Set<String> cancelAll() {
        // Copied because await removes entries while they are being answered.
        Set<String> released = new HashSet<>(waiters.keySet());
        for (String promptId : released) {
            answer(promptId, null);
        }
        return released;
    }
}
