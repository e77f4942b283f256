/*
 * Holds one chat's state as a record: the message history, the current prompt and an optional data
 * source container.
 */
package com.renritor.ui.ai.chat.model;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;

public record Conversation(
    @NotNull List<DAIChatMessage> messages,
    @NotNull String prompt,
    @Nullable DBPDataSourceContainer container) {

  public Conversation(
      @NotNull List<DAIChatMessage> messages,
      @NotNull String prompt,
      @Nullable DBPDataSourceContainer container) {
    // Reassigning the parameter means an unmodifiable copy is stored, so later changes to the
    // caller's list are not seen; a null element throws.
    messages = List.copyOf(messages);
    this.container = container;
    this.messages = messages;
    this.prompt = prompt;
  }
}
