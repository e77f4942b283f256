package com.renritor.model.ai.engine.ollama;

import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.utils.CommonUtils;

/**
 * Ollama settings: the server address (host name, with or without scheme and port) and model.
 */
public class OllamaProperties extends BaseAIEngineProperties {
    private String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /** The server address: "http://" is added when the host name has no scheme. */
    public String getServerUrl() {
        String host = CommonUtils.notEmpty(hostname).trim();
        return host.contains("://") ? host : "http://" + host;
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmptyTrimmed(hostname);
    }
}
