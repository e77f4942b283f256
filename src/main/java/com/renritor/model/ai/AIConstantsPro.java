package com.renritor.model.ai;

import java.util.regex.Pattern;

/**
 * Constants of the AI features.
 */
public final class AIConstantsPro {

    /**
     * A toolbox id (the MCP server's key in the configuration): letters, digits, '_' and '-'.
     */
    public static final Pattern TOOLBOX_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    private AIConstantsPro() {
    }
}
