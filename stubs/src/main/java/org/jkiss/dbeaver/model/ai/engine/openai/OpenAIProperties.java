// Stand-in for the host application: settings of an OpenAI-style engine (token or account, base URL, model)
// and the URLs/headers of its request form.
package org.jkiss.dbeaver.model.ai.engine.openai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.utils.CommonUtils;

import java.util.Map;

public class OpenAIProperties extends BaseAIEngineProperties {
    public static final String AUTH_API_TOKEN = "apiToken";

    private String token;
    private String baseUrl;
    private String authentication = AUTH_API_TOKEN;
    private String accountToken;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public boolean isAccountAuthentication() {
        return authentication != null && !AUTH_API_TOKEN.equals(authentication);
    }

    /** Token received by the account sign-in. */
    public String getAccountToken() {
        return accountToken;
    }

    public void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    public void useAccountCredentialsFrom(@Nullable OpenAIProperties other) {
        if (other != null) {
            this.accountToken = other.accountToken;
        }
    }

    @NotNull
    protected String getDefaultBaseUrl() {
        return "https://api.openai.com/v1/";
    }

    @NotNull
    protected String[] getTokenVariables() {
        return new String[]{"OPENAI_API_KEY"};
    }

    @NotNull
    protected String[] getBaseUrlVariables() {
        return new String[]{"OPENAI_BASE_URL"};
    }

    public String getEffectiveToken() {
        return resolve(token, getTokenVariables());
    }

    @NotNull
    public String getEffectiveBaseUrl() {
        return CommonUtils.toString(resolve(baseUrl, getBaseUrlVariables()), getDefaultBaseUrl());
    }

    @Override
    public boolean isValidConfiguration() {
        return isAccountAuthentication() ? !CommonUtils.isEmpty(accountToken) : !CommonUtils.isEmpty(getEffectiveToken());
    }

    @NotNull
    public String getModelsUrl() {
        return AIHttpUtils.join(getEffectiveBaseUrl(), "models");
    }

    @NotNull
    public String getChatUrl() {
        return AIHttpUtils.join(getEffectiveBaseUrl(), "chat/completions");
    }

    @NotNull
    public Map<String, String> getRequestHeaders() {
        return Map.of("Authorization", "Bearer " + (isAccountAuthentication() ? accountToken : getEffectiveToken()));
    }
}
