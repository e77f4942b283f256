// Stand-in for the host application: who wrote a chat message.
package org.jkiss.dbeaver.model.ai;

public enum AIMessageType {
    SYSTEM, USER, ASSISTANT, FUNCTION, ERROR
}
