package com.renritor.model.ai.prompt;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Only the text to insert is kept of the engine's reply.
 */
class AIPromptSqlCompletionTest {

    @Test
    void replyIsCutToTheInsertedText() {
        assertEquals("FROM customers", AIPromptSqlCompletion.cleanReply("```sql\nSELECT * <CURSOR>FROM customers\n```", "SELECT * "));
        assertEquals(" name FROM t", AIPromptSqlCompletion.cleanReply(" name FROM t", "SELECT"));
    }
}
