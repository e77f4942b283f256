// Stand-in for the host application: settings of the Copilot engine (the account's access token).
package org.jkiss.dbeaver.model.ai.engine.copilot;

import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.utils.CommonUtils;

public class CopilotProperties extends BaseAIEngineProperties {
    private String token;

    /** Access token of the signed-in account. */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(token);
    }
}
