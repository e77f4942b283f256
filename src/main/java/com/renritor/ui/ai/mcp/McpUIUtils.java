package com.renritor.ui.ai.mcp;

import org.eclipse.core.runtime.Platform;

public final class McpUIUtils {
    public static final String MODEL_BUNDLE_ID = "com.renritor.model.ai.mcp";
    private McpUIUtils() {

    }
    /**
     * True when a bundle with this id is installed (Platform.getBundle returns null otherwise), or
     * when the MCP model classes ship inside this plug-in, as they do in this build.
     */
    public static boolean isAvailable() {
        return Platform.getBundle(MODEL_BUNDLE_ID) != null
            || McpUIUtils.class.getClassLoader().getResource("com/renritor/model/ai/mcp/McpEmbeddedHttpServer.class") != null;
    }
}
