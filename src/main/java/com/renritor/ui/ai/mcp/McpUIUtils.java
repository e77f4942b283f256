package com.renritor.ui.ai.mcp;

import org.eclipse.core.runtime.Platform;

public final class McpUIUtils {
    public static final String MODEL_BUNDLE_ID = "com.renritor.model.ai.mcp";
    private McpUIUtils() {

    }
    /**
     * True only when a bundle with this id is installed. Platform.getBundle returns null
     * otherwise.
     */
    public static boolean isAvailable() {
        return Platform.getBundle(MODEL_BUNDLE_ID) != null;
    }
}
