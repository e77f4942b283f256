// Stand-in for the host application: what a provider's model can be used for.
package org.jkiss.dbeaver.model.ai.engine;

public enum AIModelFeature {
    CHAT, EMBEDDING
}
