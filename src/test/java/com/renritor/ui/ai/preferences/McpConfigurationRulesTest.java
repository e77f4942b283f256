/*
 * Checks how McpConfigurationUtils.parseToolboxJson turns JSON text into an EditableToolbox, how
 * renderToolboxJson writes it back, and which error text each rejected input gives. The parser
 * accepts one server either wrapped under mcpServers or given as a bare name-to-server map, and
 * the server's key becomes the toolbox id. With the last argument true it validates and throws a
 * DBException whose message equals one of the AIUIAdvancedMessages texts. With false it returns a
 * toolbox even when required fields are missing.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.registry.McpTransport;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Parse, render and validate rules of McpConfigurationUtils and EditableToolbox.
 */
class McpConfigurationRulesTest {

    @Test
    void wrappedAndBareServerMapsParseAndRenderRoundTrips() throws DBException {
        EditableToolbox stdio = McpConfigurationUtils.parseToolboxJson(
            "{\"mcpServers\": {\"files\": {\"command\": \"npx\", \"args\": [\"-y\", \"fs\"], \"env\": {\"A\": \"1\"}, \"cwd\": \"/tmp\"}}}",
            null, null, true);
        // No "type": a command-based server.
        assertEquals(McpTransport.STDIO, stdio.getTransport());
        // The key under mcpServers, not any field inside the server object, supplies the id.
        assertEquals("files", stdio.getToolboxId());
        // The args array comes back as a list in its JSON order.
        assertEquals(List.of("-y", "fs"), stdio.getArgumentsValue());

        // The rendered text is parsed again with the same flags, so the round trip goes through
        // the renderer's own output.
        EditableToolbox reparsed = McpConfigurationUtils.parseToolboxJson(McpConfigurationUtils.renderToolboxJson(stdio), null, null, true);
        // The round trip compares configuration maps, not JSON text, so key order and layout in
        // the rendered string do not matter.
        assertEquals(stdio.toConfigurationMap(), reparsed.toConfigurationMap());

        // The same parser takes the bare form here, with "web" as the server name and no
        // mcpServers wrapper.
        EditableToolbox http = McpConfigurationUtils.parseToolboxJson(
            "{\"web\": {\"type\": \"http\", \"url\": \"http://localhost:1/mcp\", \"command\": \"ignored\", \"headers\": {\"X\": \"y\"}}}",
            null, null, true);
        // HTTP writes only url and headers; the stray command is dropped.
        assertEquals(Map.of("type", "http", "url", "http://localhost:1/mcp", "headers", Map.of("X", "y")), http.toConfigurationMap());
    }

    /**
     * Each pair is an input text and the exact message the parser must throw for it.
     */
    static Stream<Arguments> invalidConfigurations() {
        // The cases run from blank text, cut-off JSON and a server entry that is not an object,
        // through two servers and bad names, to a missing url or command. The 81-character name is
        // one over the 80 limit, and that limit is bound into the expected text with NLS.bind.
        return Stream.of(
            Arguments.of("  ", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_empty_json_message),
            Arguments.of("{\"a\": ", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_invalid_json_message_generic),
            Arguments.of("{\"a\": \"not an object\"}", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_invalid_json_message_generic),
            Arguments.of("{\"mcpServers\": {\"a\": {}, \"b\": {}}}", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_single_server_message),
            Arguments.of("{\"a b\": {\"type\": \"http\", \"url\": \"u\"}}", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_format_message),
            Arguments.of("{\"" + "n".repeat(81) + "\": {\"type\": \"http\", \"url\": \"u\"}}",
                NLS.bind(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_length_message, 80)),
            Arguments.of("{\"a\": {\"type\": \"http\"}}", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_url_required_message),
            Arguments.of("{\"a\": {\"type\": \"stdio\", \"url\": \"u\"}}", AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_command_required_message)
        );
    }

    @ParameterizedTest
    @MethodSource("invalidConfigurations")
    void invalidConfigurationGivesItsMessage(String json, String message) {
        // assertThrows hands back the exception so that its message can be compared.
        DBException error = assertThrows(DBException.class, () -> McpConfigurationUtils.parseToolboxJson(json, null, null, true));
        assertEquals(message, error.getMessage());
    }

    @Test
    void parsingWithoutValidationKeepsIncompleteInput() throws DBException {
        // Validation is off, so an http server without a url still parses, and the third argument
        // becomes the description.
        EditableToolbox toolbox = McpConfigurationUtils.parseToolboxJson("{\"a\": {\"type\": \"http\"}}", null, "pending", false);
        // The missing url reads back as an empty string rather than null.
        assertEquals("", toolbox.getUrlValue());
        // Without a delegate: enabled but not accessible, no functions, and calls fail.
        assertTrue(toolbox.isEnabled());
        assertFalse(toolbox.isAccessible());
        assertEquals("pending", toolbox.getDescription());
        assertThrows(DBException.class, () -> toolbox.callFunction(new org.jkiss.dbeaver.model.ai.AIFunctionContext(null), null, Map.of()));
    }
}
