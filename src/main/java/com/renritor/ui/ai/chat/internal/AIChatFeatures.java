/*
 * Declares the AI Chat feature category and, under it, the feature for showing the AI chat.
 */
package com.renritor.ui.ai.chat.internal;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

public interface AIChatFeatures {

    DBRFeature CATEGORY_AI_CHAT = DBRFeature.createCategory(
        "AI Chat",
        "AI Chat features"
    );

    DBRFeature AI_CHAT = DBRFeature.createFeature(
        CATEGORY_AI_CHAT,
        "Show AI Chat"
    );
}
