/*
 * Holds the localized UI strings for the AI preference pages as public static fields. When the
 * class first loads, the static block has NLS fill each field from the properties bundle named by
 * BUNDLE_NAME, matching field names to keys.
 */
package com.renritor.ui.ai.openai;

import org.eclipse.osgi.util.NLS;

public class AIUIAdvancedMessages extends NLS {
    /**
     * Base name of the properties files; NLS picks the locale-specific variant from this name.
     */
    static final String BUNDLE_NAME = "com.renritor.ui.ai.openai.AIUIAdvancedMessages"; //$NON-NLS-1$

    /**
     * Private, so the class is used only through its static fields.
     */
    private AIUIAdvancedMessages() {
        // Do not instantiate
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, AIUIAdvancedMessages.class);
    }
    
    //AI Completions
    public static String gpt_preference_page_advanced_completion_foreign_label;
    /**
     * Each field name must equal a key in the bundle; NLS gives a field with no key a placeholder
     * message instead of its text.
     */
    public static String gpt_preference_page_advanced_completion_foreign_tip;
    public static String gpt_preference_page_advanced_completion_constrains_label;
    public static String gpt_preference_page_advanced_completion_constrains_tip;
    public static String gpt_preference_page_advanced_completion_send_previous_chat_answers_label;
    public static String gpt_preference_page_advanced_completion_send_previous_chat_answers_tip;
    
    public static String gpt_preference_page_advanced_format_group;
    public static String gpt_preference_page_advanced_format_query_label;
    public static String gpt_preference_page_advanced_format_query_tip;
    public static String gpt_preference_page_advanced_format_join_label;
    public static String gpt_preference_page_advanced_format_join_tip;
    
    public static String gemini_preference_page_token_info;
    public static String gemini_preference_page_token;
    public static String gemini_preference_page_token_message;
    public static String gemini_preference_page_text_temperature;
    public static String gemini_preference_page_text_temperature_info;
    public static String gemini_preference_page_text_debug;
    public static String gemini_preference_page_text_debug_tip;
    
    /**
     * These Ollama entries supply the labels, hints and tooltips that the Ollama settings panel
     * reads.
     */
    public static String ollama_preference_page_hostname;
    public static String ollama_preference_page_temperature;
    public static String ollama_preference_page_temperature_info;
    public static String ollama_preference_page_context_size;
    public static String ollama_preference_page_model;
    public static String ollama_preference_page_text_debug;
    public static String ollama_preference_page_text_debug_tip;

}
