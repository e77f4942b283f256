// Stand-in for the outside account sign-in services (xAI account, Copilot's account): a device-code sign-in.
// POST .../device/code gives a device code and a user code; opening the verification address
// (GET /device?code=USER) confirms it; POST .../access_token or .../oauth2/token then gives the account token.
package services.standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInStandIn {
    private final Map<String, String> userCodes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> confirmed = new ConcurrentHashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /** Whether the token came from a confirmed sign-in. */
    public boolean isIssued(String token) {
        return issuedTokens.contains(token);
    }

    /** Answers a sign-in request, or returns null when the path is none of the sign-in's. */
    JsonObject handle(String method, String path, String query, JsonObject body, String baseAddress) {
        JsonObject reply = new JsonObject();
        if (method.equals("POST") && path.endsWith("/device/code")) {
            String deviceCode = UUID.randomUUID().toString();
            String userCode = deviceCode.substring(0, 4).toUpperCase() + "-" + deviceCode.substring(4, 8).toUpperCase();
            userCodes.put(userCode, deviceCode);
            confirmed.put(deviceCode, false);
            reply.addProperty("device_code", deviceCode);
            reply.addProperty("user_code", userCode);
            reply.addProperty("verification_uri", baseAddress + "/device?code=" + userCode);
            reply.addProperty("expires_in", 300);
            reply.addProperty("interval", 1);
            return reply;
        }
        if (method.equals("GET") && path.equals("/device")) {
            String userCode = query == null ? "" : query.replaceFirst("^code=", "");
            String deviceCode = userCodes.remove(userCode);
            if (deviceCode == null) {
                reply.addProperty("error", "unknown code " + userCode);
            } else {
                confirmed.put(deviceCode, true);
                reply.addProperty("message", "Signed in, you may close this page");
            }
            return reply;
        }
        if (method.equals("POST") && (path.endsWith("/access_token") || path.endsWith("/oauth2/token"))) {
            String deviceCode = body != null && body.has("device_code") ? body.get("device_code").getAsString() : "";
            Boolean ok = confirmed.get(deviceCode);
            if (ok == null) {
                reply.addProperty("error", "expired_token");
            } else if (!ok) {
                reply.addProperty("error", "authorization_pending");
            } else {
                confirmed.remove(deviceCode);
                String token = "account-" + UUID.randomUUID();
                issuedTokens.add(token);
                reply.addProperty("access_token", token);
                reply.addProperty("token_type", "bearer");
            }
            return reply;
        }
        return null;
    }
}
