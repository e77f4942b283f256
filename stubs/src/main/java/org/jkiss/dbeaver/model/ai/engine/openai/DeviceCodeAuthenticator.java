// Stand-in for the host application: the device-code account sign-in (ask a code, let the user confirm it
// in a browser, poll for the access token) that the host's account logins share.
package org.jkiss.dbeaver.model.ai.engine.openai;

import com.google.gson.JsonObject;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.Map;
import java.util.function.BiConsumer;

public class DeviceCodeAuthenticator implements AIAccountAuthenticator {
    private final String codeUrl;
    private final String tokenUrl;
    private final String clientId;
    private final int timeout;

    public DeviceCodeAuthenticator(@NotNull String codeUrl, @NotNull String tokenUrl, @NotNull String clientId, int timeout) {
        this.codeUrl = codeUrl;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.timeout = timeout;
    }

    @NotNull
    @Override
    public String signIn(@NotNull DBRProgressMonitor monitor, @NotNull BiConsumer<String, String> prompt) throws DBException {
        JsonObject request = new JsonObject();
        request.addProperty("client_id", clientId);
        JsonObject code = AIHttpUtils.request(codeUrl, Map.of(), request, timeout);
        String deviceCode = code.get("device_code").getAsString();
        long interval = code.has("interval") ? code.get("interval").getAsLong() : 5;
        long deadline = System.currentTimeMillis() + 1000L * (code.has("expires_in") ? code.get("expires_in").getAsLong() : 300);
        prompt.accept(code.get("verification_uri").getAsString(), code.get("user_code").getAsString());
        request.addProperty("device_code", deviceCode);
        request.addProperty("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
        while (System.currentTimeMillis() < deadline && !monitor.isCanceled()) {
            try {
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            JsonObject reply = AIHttpUtils.request(tokenUrl, Map.of(), request, timeout);
            if (reply.has("access_token")) {
                return reply.get("access_token").getAsString();
            }
            String error = reply.has("error") ? reply.get("error").getAsString() : "no token";
            if (error.equals("slow_down")) {
                interval++;
            } else if (!error.equals("authorization_pending")) {
                throw new DBException("Sign-in refused: " + error);
            }
        }
        throw new DBException("Sign-in was not confirmed in time");
    }
}
