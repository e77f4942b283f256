package com.renritor.ui.ai.chat.model;

import com.renritor.ui.ai.chat.internal.AIChatIcons;
import com.renritor.ui.ai.chat.internal.AIChatMessages;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBIcon;

/**
 * Indicates who created the message within the model.
 */
public enum MessageRole {
    //------------+
    // User role. |
    //------------+-------------------------------------------
    // | Indicates the message created by the user.      |
    //------------+-------------------------------------------
    USER(
        AIChatMessages.ai_chat_message_role_user_label,
        AIChatIcons.USER
    ),
    //-----------------+
    // AI model role.  |
    //-----------------+----------------------------------------------------------
    // | Indicates the message created by the artificial intelligence model.   |
    //-----------------+----------------------------------------------------------
    ASSISTANT(
        AIChatMessages.ai_chat_message_role_assistant_label,
        AIChatIcons.ASSISTANT
    );
    //---------+
    // Label.  |
    //---------+----------------------------------------------------------------------------------------------
    // | Label of the message roles presented to the user.                                                 |
    //---------+----------------------------------------------------------------------------------------------
    private final String label;
    //--------+
    // Icon.  |
    //--------+-------------------------------------------------------------------------------------------------
    // | An icon of the message roles presented to the user.                                               |
    //--------+-------------------------------------------------------------------------------------------------
    private final DBIcon icon;

    /**
     * Each constant has a fixed label and icon. The CSS handler's switches over roles have no
     * default, so adding a constant means adding a case there as well.
     */
    MessageRole(@NotNull String label, @NotNull DBIcon icon) {
        this.label = label;
        this.icon = icon;
    }

    /**
     * Holds the AIChatMessages value read when this enum was first initialized. Later changes to
     * that field are not picked up.
     */
    @NotNull
    public String getLabel() {
        return label;
    }

    /**
     * The icon shown next to messages of this role.
     */
    @NotNull
    public DBIcon getIcon() {
        return icon;
    }
}
