// Stand-in for the host application: roles of chat messages sent to an AI engine.
package org.jkiss.dbeaver.model.ai.completion;

public enum DAIChatRole {
    SYSTEM, USER, ASSISTANT
}
