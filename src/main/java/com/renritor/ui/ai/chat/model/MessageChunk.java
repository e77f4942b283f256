/*
 * Splits a chat message into sealed text or code chunks, each of which renders back to its raw
 * source through toRawString.
 */
package com.renritor.ui.ai.chat.model;

import org.jkiss.code.NotNull;

public sealed interface MessageChunk
    permits MessageChunk.Text, MessageChunk.Code {

  @NotNull
  String toRawString();

  record Text(@NotNull String text) implements MessageChunk {
    @Override
    public @NotNull String toRawString() {
      return text;
    }
  }

  record Code(@NotNull String text, @NotNull String language) implements MessageChunk {
    @Override
    public @NotNull String toRawString() {
      // Fences the code with triple backticks and the language tag, so language "sql" with text
      // "a" gives three lines: ```sql, a, ```.
      return "```" + language + "\n" + text + "\n```";
    }
  }
}
