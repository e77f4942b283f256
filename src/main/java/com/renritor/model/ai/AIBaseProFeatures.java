/*
 * Defines an AI category for usage statistics and, nested under it, the feature that counts
 * external MCP toolboxes.
 */
package com.renritor.model.ai;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

/**
 * Usage-statistics features of the AI plug-in.
 */
public interface AIBaseProFeatures {

    DBRFeature CATEGORY_AI_PRO = DBRFeature.createCategory("AI", "AI features");

    DBRFeature AI_MCP = DBRFeature.createFeature(CATEGORY_AI_PRO, "External MCP toolboxes");
}
