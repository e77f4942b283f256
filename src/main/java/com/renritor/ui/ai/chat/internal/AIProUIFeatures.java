/*
 * Declares the AI chat UI feature categories, feature identifiers and parameter key names, and
 * builds the parameter map sent with a feature event. Callers pass a data source container, which
 * may be null, plus any extra entries; the shared base parameters get this module's streaming and
 * RAG flags added.
 */
package com.renritor.ui.ai.chat.internal;

import com.renritor.model.ai.AIUtilsPro;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIBaseFeatures;
import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

public interface AIProUIFeatures {
    /**
     * Keys for the parameter map; the streaming and RAG keys are filled in by
     * buildFeatureParameters below.
     */
    public static final String PARAM_STREAMING = "streaming";
    public static final String PARAM_RAG = "rag";
    public static final String PARAM_ERROR_CODE = "errorCode";
    public static final String PARAM_OBJECT_TYPE = "objectType";

    // AI chat features
    public static final DBRFeature CATEGORY_AI_CHAT = DBRFeature.createCategory("AI Chat", "AI Chat features");
    /**
     * Further parameter keys that callers can place in additionalInfo.
     */
    public static final String PARAM_FILE_TYPE = "fileType";
    public static final String ATTACHMENT_HANDLER_ID = "handlerID";
    public static final String ATTACHMENT_INTERACTION_NAME = "interactionName";


    // categories
    public static final DBRFeature CATEGORY_AI_METADATA_DESCRIPTION = DBRFeature.createCategory(
            "AI Metadata description features", "AI Metadata description features");
    /**
     * Each category groups the features created with it below.
     */
    public static final DBRFeature CATEGORY_AI_SQL_SUGGESTION = DBRFeature.createCategory("AI SQL suggestion",
            "AI SQL suggestion features");

    // AI feature
    public static final DBRFeature AI_CHAT = DBRFeature.createFeature(CATEGORY_AI_CHAT, "Show AI Chat");
    /**
     * Features are tied to one of the categories above when created, so moving one means changing
     * its category argument.
     */
    public static final DBRFeature AI_ERROR_FIX = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "Generate AI Error fix");
    public static final DBRFeature AI_EXPLAIN_SQL = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "Generate AI Explain SQL");
    public static final DBRFeature AI_SQL_SUGGESTION = DBRFeature.createFeature(CATEGORY_AI_SQL_SUGGESTION,
            "Generate AI SQL suggestion");
    public static final DBRFeature AI_METADATA_DESCRIPTION = DBRFeature.createFeature(
            CATEGORY_AI_METADATA_DESCRIPTION, "Generate AI Metadata description");
    public static final DBRFeature AI_SPEECH_RECOGNITION = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "Generate text from speech");
    public static final DBRFeature AI_CHAT_DROP_EVENT = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "AI Drop event");
    public static final DBRFeature AI_CHAT_OPEN_AS_EVENT = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "Open File with specific handler");
    public static final DBRFeature AI_CHAT_ATTACHMENT_INTERACT = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "AI Chat attachment interaction");
    public static final DBRFeature SEND_PROMPT_EVENT = DBRFeature.createFeature(CATEGORY_AI_CHAT,
            "Send user prompt event");


    @NotNull
    public static Map<String, Object> buildFeatureParameters(@Nullable DBPDataSourceContainer container) {
        // Delegates with an empty map, so only base parameters plus the streaming and RAG flags
        // are produced.
        return buildFeatureParameters(container, Map.of());
    }

    @NotNull
    public static Map<String, Object> buildFeatureParameters(@Nullable DBPDataSourceContainer container, @NotNull Map<String, Object> additionalInfo) {
        // The put calls below need the returned map to be mutable.
        Map<String, Object> baseParameters = AIBaseFeatures.buildFeatureParameters(container, additionalInfo);
        // put replaces any value already under these keys, so both flags hold what AIUtilsPro
        // reports at the moment of the call.
        baseParameters.put(PARAM_STREAMING, AIUtilsPro.useStreamMode());
        baseParameters.put(PARAM_RAG, AIUtilsPro.isRagEnabled());
        return baseParameters;
    }
}
