package com.renritor.model.ai;

/**
 * How generated queries join tables. Stored by constant name under "ai.joinRule", the same names the
 * chat settings panel reads.
 */
public enum AICompletionJoinRule {
    DEFAULT("Default"),
    JOIN("Use JOIN"),
    SUB_QUERY("Use sub-queries");

    private final String title;

    AICompletionJoinRule(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
