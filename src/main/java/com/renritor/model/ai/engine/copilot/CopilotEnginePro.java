package com.renritor.model.ai.engine.copilot;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotCompletionEngine;

/**
 * Copilot engine that takes its sessions from the auth address of the settings.
 */
public class CopilotEnginePro extends CopilotCompletionEngine<CopilotPropertiesPro> {
    public CopilotEnginePro(@NotNull CopilotPropertiesPro properties) {
        super(properties);
    }

    @NotNull
    @Override
    protected String getAuthUrl() {
        return properties.getEffectiveBaseAuthUrl();
    }
}
