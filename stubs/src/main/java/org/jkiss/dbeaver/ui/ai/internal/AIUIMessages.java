// Stand-in for the host application: texts of the host's AI user interface.
package org.jkiss.dbeaver.ui.ai.internal;

/**
 * Fixed English texts here; the host loads these from localized message bundles.
 */
public class AIUIMessages {
    public static String ai_engine_configurator_temperature_default = "Provider default";
    public static String gpt_preference_page_selector_token = "API token:";
    public static String gpt_preference_page_text_temperature = "Temperature:";
    public static String openai_configurator_token_placeholder = "API token of the provider";
    public static String openai_configurator_temperature_tip = "Lower values give more focused answers, higher values more varied ones";
    public static String openai_configurator_login_method_label = "Login method:";
    public static String model_selector_token_required = "Enter the API token to load the models";
}
