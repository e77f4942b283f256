package com.renritor.model.ai;

/**
 * How generated queries join tables. Stored by constant name under "ai.joinRule", the same names the
 * chat settings panel reads.
 */
public enum AICompletionJoinRule {
    DEFAULT,
    JOIN,
    SUB_QUERY
}
