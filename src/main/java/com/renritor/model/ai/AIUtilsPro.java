package com.renritor.model.ai;

import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class AIUtilsPro {

    /**
     * Whether retrieval-augmented generation is on: the "ai.rag.enabled" AI setting that the formatting panel writes.
     */
    public static boolean isRagEnabled() {
        return CommonUtils.toBoolean(AISettingsManager.getInstance().getSettings().getProperty("ai.rag.enabled"));
    }

    /**
     * Whether replies are streamed to the chat as they arrive ("ai.chat.streaming" preference).
     */
    public static boolean useStreamMode() {
        return DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.chat.streaming");
    }
}
