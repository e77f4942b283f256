package com.renritor.model.ai.engine.grok;

import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.ai.engine.openai.DeviceCodeAuthenticator;

/**
 * Signs in to an xAI account with the device-code flow at the xAI auth address.
 */
public class GrokAccountAuthenticator extends DeviceCodeAuthenticator {
    public static final String CLIENT_ID = "renritor-ai";

    public GrokAccountAuthenticator(int timeout) {
        super(
            AIHttpUtils.join(System.getProperty("ai.grok.authUrl", GrokProperties.DEFAULT_AUTH_URL), "oauth2/device/code"),
            AIHttpUtils.join(System.getProperty("ai.grok.authUrl", GrokProperties.DEFAULT_AUTH_URL), "oauth2/token"),
            CLIENT_ID,
            timeout
        );
    }
}
