package com.renritor.ui.ai.chat.model;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.MessageChunk;

/**
 * Represents a chat message entity.
 */
public record Message(
    //--------------------+
    // Chat message data. |
    //--------------------+-------------------------------------------------------------
    // | role     | The role that generated the message.                              |
    // | chunks   | An array that contains all the chunks of the message.             |
    // | time     | The time the message was created.                                 |
    //--------------------+-------------------------------------------------------------
    @NotNull MessageRole role,
    @NotNull MessageChunk[] chunks,
    @NotNull LocalDateTime time
) {
    /**
     * Stamps the message with the current local time at the moment of construction.
     */
    public Message(@NotNull MessageRole role, @NotNull MessageChunk[] chunks) {
        this(role, chunks, LocalDateTime.now());
    }

    /**
     * Joins the raw text of each chunk with a newline. For example, chunks "a" and "b" give
     * "a\nb", and an empty array gives "".
     */
    @NotNull
    public String toRawString() {
        return Arrays.stream(chunks)
            .map(MessageChunk::toRawString)
            .collect(Collectors.joining("\n"));
    }
}
