/*
 * Exposes localized UI strings as public static fields that Eclipse NLS fills from a properties
 * bundle during class initialization. The static block passes BUNDLE_NAME and this class to
 * NLS.initializeMessages. That call matches each field name to a bundle key of the same name and
 * assigns the value. Callers read the fields directly, and each value stays fixed once loaded.
 * Fields are grouped by key prefix only as a convention, because NLS treats every field on its own
 * and ignores their order.
 */
package com.renritor.ui.ai.messages;

import org.eclipse.osgi.util.NLS;

/**
 * No instance is ever created; all state lives in the static fields, which are set once per class
 * loader when the class is initialized.
 */
public class AIUIAdvancedMessages extends NLS {

    /**
     * NLS resolves this dot-separated base name to a .properties resource on the class path and
     * tries locale-specific variants before the base file. Because it is a compile-time constant,
     * reading it from another class does not run the static block.
     */
    static final String BUNDLE_NAME = "com.renritor.ui.ai.messages.AIUIAdvancedMessages";

    /**
     * Each field must stay public, static and non-final so NLS can assign it. A field without a
     * matching key gets a placeholder text naming the missing key instead of null. Renaming a
     * field therefore means renaming its key in the base bundle and in every locale variant.
     */
    public static String ai_assistant_title;
    public static String ai_execution_context_unavailable;
    public static String ai_chat_open_error;
    public static String ai_explain_query_title;
    public static String ai_metadata_description_title;
    /**
     * The two ai_explain_and_fix fields here and the three further down come from the same bundle;
     * splitting them has no effect on loading.
     */
    public static String ai_explain_and_fix_title;
    public static String ai_explain_and_fix_context_error;

    /**
     * These are keys with the gpt_preference_page_advanced prefix. Each label and tip pair needs
     * two separate keys, so a missing tip yields the placeholder rather than empty text.
     */
    public static String gpt_preference_page_advanced_completion_group;
    public static String gpt_preference_page_advanced_completion_foreign_label;
    public static String gpt_preference_page_advanced_completion_foreign_tip;
    /**
     * The bundle key must spell constrains exactly as this field does, because matching is by
     * exact name.
     */
    public static String gpt_preference_page_advanced_completion_constrains_label;
    public static String gpt_preference_page_advanced_completion_constrains_tip;
    public static String gpt_preference_page_advanced_completion_enable_ai_suggestion_label;
    public static String gpt_preference_page_advanced_completion_enable_ai_suggestion_tip;
    public static String gpt_preference_page_advanced_format_query_label;
    public static String gpt_preference_page_advanced_format_query_tip;
    public static String gpt_preference_page_advanced_format_join_label;
    public static String gpt_preference_page_advanced_format_join_tip;
    public static String gpt_preference_page_advanced_sample_data_group;
    public static String gpt_preference_page_advanced_completion_function_link;
    public static String gpt_preference_page_advanced_completion_function_info;
    /**
     * Each row-count field and max row-count field has its own label and tip, four keys in all.
     */
    public static String gpt_preference_page_advanced_format_sample_data_row_count_label;
    public static String gpt_preference_page_advanced_format_sample_data_row_count_tip;
    public static String gpt_preference_page_advanced_format_max_sample_data_row_count_label;
    public static String gpt_preference_page_advanced_format_max_sample_data_row_count_tip;
    public static String gpt_preference_page_advanced_storage_group;
    public static String gpt_preference_page_advanced_storage_conversation_ttl_label;
    public static String gpt_preference_page_advanced_storage_conversation_ttl_tip;

    /**
     * The gemini, ollama, anthropic and azure_ai groups follow the same rule: the prefix only
     * groups names, and each field is looked up independently.
     */
    public static String gemini_preference_page_token_info;
    public static String gemini_preference_page_token;
    public static String gemini_preference_page_model;
    public static String gemini_preference_page_token_message;
    public static String gemini_preference_page_text_temperature;
    public static String gemini_preference_page_text_temperature_info;

    /**
     * ollama_preference_page_hostname_required is a separate key from the hostname label, so it
     * can be translated independently.
     */
    public static String ollama_preference_page_hostname;
    public static String ollama_preference_page_hostname_required;
    public static String ollama_preference_page_model;
    public static String ollama_preference_page_context_size;
    public static String ollama_preference_page_temperature;
    public static String ollama_preference_page_temperature_info;

    public static String anthropic_preference_page_use_env;
    public static String anthropic_preference_page_use_env_tip;

    /**
     * Each azure_ai deployment, embedding deployment and embedding dimension field pairs with a
     * _message field, which needs its own key.
     */
    public static String azure_ai_deployment;
    public static String azure_ai_deployment_message;
    public static String azure_ai_embedding_deployment;
    public static String azure_ai_embedding_deployment_message;
    public static String azure_ai_embedding_dimension;
    public static String azure_ai_embedding_dimension_message;

    /**
     * If a value contains {0}-style arguments, callers fill them with NLS.bind; loading stores the
     * text unchanged.
     */
    public static String ai_settings_load_error;
    public static String ai_auth_settings_load_error;

    /**
     * The locale in effect when this class is first initialized decides which bundle variant fills
     * these fields; later locale changes do not reload them.
     */
    public static String ai_popup_description_title;
    public static String ai_description_not_available_message;
    public static String ai_description_error_generating_message;
    public static String ai_description_not_connected_message;
    public static String ai_token_not_specified_message;
    public static String ai_configuration_invalid_message;
    public static String ai_suggestion_failed_message;
    public static String ai_suggestion_no_active_connection_message;

    /**
     * The completion scope group contains a title, a label and a tip under one prefix, with three
     * keys.
     */
    public static String gpt_preference_page_advanced_completion_scope_group;
    public static String gpt_preference_page_advanced_completion_scope_rag_enabled;
    public static String gpt_preference_page_advanced_completion_scope_rag_enabled_tip;

    /**
     * Field order does not matter to NLS, so these fields load the same way as the two
     * ai_explain_and_fix fields above.
     */
    public static String ai_explain_and_fix_description;
    public static String ai_explain_and_fix_proposal_title;
    public static String ai_explain_and_fix_marker_resolution_label;

    // Copilot - endpoint configuration
    public static String copilot_preference_page_endpoint_label;
    /**
     * Each copilot endpoint field gets its value from the bundle key that has the same name.
     */
    public static String copilot_preference_page_endpoint_tooltip;
    public static String copilot_preference_page_endpoint_message;

    // AI Functions / MCP Toolbox preference page
    public static String ai_functions_preference_page_enable_functions_label;
    /**
     * This is the largest group, the ai_functions_preference_page fields. It holds texts for the
     * page itself, for toolbox states and for the connection dialog. Adding a field here without
     * adding its key gives a placeholder at runtime instead of a compile or load failure.
     */
    public static String ai_functions_preference_page_enable_functions_tip;
    public static String ai_functions_preference_page_installed_tools_label;
    public static String ai_functions_preference_page_error_loading;
    public static String ai_functions_preference_page_functions_label;
    public static String ai_functions_preference_page_table_availability_label;
    public static String ai_functions_preference_page_table_name_label;
    public static String ai_functions_preference_page_allow_mode_label;
    /**
     * The three allow_mode variants, ask, always_allow and mixed, each need their own key.
     */
    public static String ai_functions_preference_page_allow_mode_ask;
    public static String ai_functions_preference_page_allow_mode_always_allow;
    public static String ai_functions_preference_page_allow_mode_mixed;
    public static String ai_functions_preference_page_add_toolbox_label;
    public static String ai_functions_preference_page_edit_toolbox_label;
    public static String ai_functions_preference_page_edit_label;
    public static String ai_functions_preference_page_refresh_label;
    public static String ai_functions_preference_page_delete_toolbox_label;
    public static String ai_functions_preference_page_internal_toolbox_name;
    public static String ai_functions_preference_page_internal_toolbox_tooltip;
    /**
     * Toolbox state fields mostly come as a _label and _tooltip pair; a pair can be incomplete,
     * and each field still loads on its own.
     */
    public static String ai_functions_preference_page_tools_disabled_label;
    public static String ai_functions_preference_page_toolbox_not_checked_label;
    public static String ai_functions_preference_page_toolbox_not_checked_tooltip;
    public static String ai_functions_preference_page_toolbox_available_label;
    public static String ai_functions_preference_page_toolbox_unavailable_label;
    public static String ai_functions_preference_page_toolbox_pending_label;
    public static String ai_functions_preference_page_toolbox_no_tools_label;
    public static String ai_functions_preference_page_toolbox_disabled_tooltip;
    public static String ai_functions_preference_page_toolbox_available_tooltip;
    public static String ai_functions_preference_page_toolbox_loading_label;
    public static String ai_functions_preference_page_toolbox_loading_tooltip;
    public static String ai_functions_preference_page_toolbox_loading_error;
    public static String ai_functions_preference_page_toolbox_pending_tooltip;
    public static String ai_functions_preference_page_delete_toolbox_title;
    public static String ai_functions_preference_page_delete_toolbox_message;
    /**
     * connection_dialog fields hold the dialog's titles, its apply button, its mode and transport
     * choices, and its input labels.
     */
    public static String ai_functions_preference_page_connection_dialog_new_title;
    public static String ai_functions_preference_page_connection_dialog_edit_title;
    public static String ai_functions_preference_page_connection_dialog_apply_button;
    public static String ai_functions_preference_page_connection_dialog_mode_label;
    public static String ai_functions_preference_page_connection_dialog_mode_fields_label;
    public static String ai_functions_preference_page_connection_dialog_mode_json_label;
    public static String ai_functions_preference_page_connection_dialog_configuration_label;
    public static String ai_functions_preference_page_connection_dialog_transport_label;
    public static String ai_functions_preference_page_connection_dialog_transport_http_label;
    public static String ai_functions_preference_page_connection_dialog_transport_stdio_label;
    public static String ai_functions_preference_page_connection_dialog_name_label;
    public static String ai_functions_preference_page_connection_dialog_server_url_label;
    public static String ai_functions_preference_page_connection_dialog_http_headers_label;
    public static String ai_functions_preference_page_connection_dialog_command_label;
    public static String ai_functions_preference_page_connection_dialog_arguments_label;
    public static String ai_functions_preference_page_connection_dialog_environment_label;
    public static String ai_functions_preference_page_connection_dialog_working_directory_label;
    public static String ai_functions_preference_page_connection_dialog_documentation_label;
    public static String ai_functions_preference_page_connection_dialog_key_column_label;
    public static String ai_functions_preference_page_connection_dialog_value_column_label;
    /**
     * The dialog's error titles and messages use separate keys, so each title and message can be
     * translated independently.
     */
    public static String ai_functions_preference_page_connection_dialog_json_error_title;
    public static String ai_functions_preference_page_connection_dialog_validation_error_title;
    public static String ai_functions_preference_page_connection_dialog_duplicate_name_title;
    public static String ai_functions_preference_page_connection_dialog_duplicate_name_message;
    public static String ai_functions_preference_page_connection_dialog_empty_json_message;
    public static String ai_functions_preference_page_connection_dialog_invalid_json_message_generic;
    public static String ai_functions_preference_page_connection_dialog_single_server_message;
    public static String ai_functions_preference_page_connection_dialog_name_required_message;
    public static String ai_functions_preference_page_connection_dialog_name_format_message;
    public static String ai_functions_preference_page_connection_dialog_name_length_message;
    public static String ai_functions_preference_page_connection_dialog_url_required_message;
    public static String ai_functions_preference_page_connection_dialog_command_required_message;
    public static String ai_functions_preference_page_connection_dialog_key_required_message;
    /**
     * The encrypt_config label and tip close the ai_functions group.
     */
    public static String ai_functions_preference_page_encrypt_config_label;
    public static String ai_functions_preference_page_encrypt_config_tip;

    /**
     * The ai_mcp_server fields fall into three groups: the enable_connection pair, the server
     * preferences group and the connection group.
     */
    public static String ai_mcp_server_enable_connection_label;
    public static String ai_mcp_server_enable_connection_tip;

    public static String ai_mcp_server_preferences_group_server;
    public static String ai_mcp_server_preferences_enable_server;
    public static String ai_mcp_server_preferences_enable_server_tip;
    public static String ai_mcp_server_preferences_port;
    public static String ai_mcp_server_preferences_port_tip;
    public static String ai_mcp_server_preferences_info;
    /**
     * The preferences group keeps its error title and error message as separate keys.
     */
    public static String ai_mcp_server_preferences_error_title;
    public static String ai_mcp_server_preferences_error_message;

    public static String ai_mcp_server_connection_group_server;
    public static String ai_mcp_server_connection_server_running;
    public static String ai_mcp_server_connection_server_disabled;
    public static String ai_mcp_server_connection_server_preferences;
    public static String ai_mcp_server_connection_endpoint;
    public static String ai_mcp_server_connection_endpoint_tip;
    /**
     * Snippet fields come as a general snippets label plus client, file and command variants, each
     * with its own key.
     */
    public static String ai_mcp_server_connection_snippets;
    public static String ai_mcp_server_connection_snippet_client;
    public static String ai_mcp_server_connection_snippet_file;
    public static String ai_mcp_server_connection_snippet_command;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, AIUIAdvancedMessages.class);
    }

    /**
     * Making the constructor private stops anything from creating an instance. Class
     * initialization is thread-safe in the JVM, so every thread sees the loaded values once the
     * static block finishes.
     */
    private AIUIAdvancedMessages() {
    }
}
