/*
 * Declares shared constants for the AI UI: four feature descriptors, each named by its own string,
 * two parameter keys, four MCP action or change names, and one MCP state key.
 */
package com.renritor.ui.ai;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

public interface AIProUIFeatures {
    DBRFeature AI_ERROR_FIX = new DBRFeature("AI_ERROR_FIX");
    DBRFeature AI_EXPLAIN_SQL = new DBRFeature("AI_EXPLAIN_SQL");
    DBRFeature AI_SQL_SUGGESTION = new DBRFeature("AI_SQL_SUGGESTION");
    DBRFeature AI_METADATA_DESCRIPTION = new DBRFeature("AI_METADATA_DESCRIPTION");

    String PARAM_ERROR_CODE = "errorCode";
    String PARAM_OBJECT_TYPE = "objectType";

    String MCP_ACTION_CREATE = "create";
    String MCP_ACTION_UPDATE_STATE = "updateState";
    String MCP_ACTION_DELETE = "delete";
    String MCP_CONFIG_CHANGE = "configChange";

    String MCP_STATE_ENABLED = "paramMCPEnabled";
}
