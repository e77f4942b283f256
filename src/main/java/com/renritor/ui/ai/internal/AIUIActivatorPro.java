/*
 * Registers the bundle as an AI settings listener while it is active, so that every AI settings
 * change refreshes the chat toggle contribution. start creates a preference store for the bundle
 * and then subscribes to the shared settings manager, and stop unsubscribes it.
 */
package com.renritor.ui.ai.internal;

import org.eclipse.core.runtime.Plugin;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.registry.AISettingsEventListener;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.ui.ai.chat.AIChatUtils;
import org.osgi.framework.BundleContext;

public class AIUIActivatorPro extends Plugin implements AISettingsEventListener {

    public AIUIActivatorPro() {
        // do nothing
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The created store is not kept in a field.
        new BundlePreferenceStore(getBundle());

        AISettingsManager.getInstance().addChangedListener(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);

        AISettingsManager.getInstance().removeChangedListener(this);
    }

    @Override
    public void onSettingsUpdate(@NotNull AISettingsManager registry) {
        // Update chat button
        AIChatUtils.updateChatToggleContribution();
    }
}
