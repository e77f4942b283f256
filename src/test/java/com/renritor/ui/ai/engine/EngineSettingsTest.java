/*
 * Exercises the engine panels of the AI configuration page, one engine id per test, against a
 * local model service that lists three models and answers chats. openPage makes an engine active
 * and rebuilds the page on the test's shell. Helpers then find controls by their label text, type
 * into them, fill model combos through Refresh and call performOk. Each test reopens the page to
 * check that the saved values come back, then calls chat, which sends a system and a user message
 * through the active completion engine. The service and an unreachable address are created once
 * and shared by every test.
 */
package com.renritor.ui.ai.engine;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAIChatRole;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.ai.preferences.PrefPageAIConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import services.standin.ModelServiceServer;

import static com.renritor.ui.ai.UITestUtils.collect;
import static com.renritor.ui.ai.UITestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Each engine's panel on the host's AI configuration page, against the model service stand-in.
 */
class EngineSettingsTest {
    /**
     * Models the service offers; chat selectors here list only the first two and the embedding
     * selector only the last, while some engines list all three.
     */
    private static final List<String> MODELS = List.of("chat-small", "chat-large", "text-embedding-small");
    private static Display display;
    private static ModelServiceServer server;
    /**
     * Address of a port that was free when probed and whose socket is closed before any test runs,
     * used as an endpoint nothing answers.
     */
    private static String downAddress;
    private Shell shell;
    private PrefPageAIConfiguration page;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("host.workspace", Files.createTempDirectory("engines-test").toString());
        display = Display.getDefault();
        server = new ModelServiceServer(0, MODELS);
        // Port 0 picks a free port, and try-with-resources releases it as soon as its number is
        // read.
        try (ServerSocket socket = new ServerSocket(0)) {
            downAddress = "http://127.0.0.1:" + socket.getLocalPort();
        }
        AISettingsManager.getInstance().getSettings().setProperty("ai.rag.enabled", true);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void openShell() {
        // Each test builds its page on a new shell, disposed after the test together with every
        // control on it.
        shell = new Shell(display);
    }

    @AfterEach
    void closeShell() {
        shell.dispose();
    }

    @Test
    void openAi() throws Exception {
        openPage("openai");
        // The page is invalid without a token; the base URL then points at the unreachable address
        // to show how Refresh reports failure.
        assertFalse(page.isValid(), "no token");
        type("API token", "sk-test");
        type("Base URL", downAddress + "/v1");
        assertTrue(page.isValid());
        // Refresh at index 0 belongs to the chat model selector; against the unreachable URL its
        // status says it cannot reach the service and the combo stays empty.
        click("Refresh", 0);
        assertTrue(status(0).contains("Cannot reach"), status(0));
        assertEquals(List.of(), items("Model"));

        // Against the live service the chat selector lists only the two chat models, and the
        // second Refresh fills the embedding selector with the embedding model alone.
        type("Base URL", server.getAddress() + "/v1");
        click("Refresh", 0);
        assertEquals(List.of("chat-small", "chat-large"), items("Model"));
        select("Model", "chat-large");
        click("Refresh", 1);
        assertEquals(List.of("text-embedding-small"), items("Embedding model"));
        select("Embedding model", "text-embedding-small");
        type("Embedding dimension", "512");
        assertTrue(page.performOk());

        // Reopening after performOk shows whether each value was stored.
        openPage("openai");
        assertEquals("sk-test", text("API token"));
        assertEquals("chat-large", combo("Model").getText());
        assertEquals("text-embedding-small", combo("Embedding model").getText());
        assertEquals("512", text("Embedding dimension"));
        // The reply names the saved model and counts both messages that chat sends.
        assertEquals("chat-large read 2 message(s); the last one says: hello", chat());
    }

    @Test
    void azure() throws Exception {
        openPage("azure-openai");
        type("API token", "azure-key");
        type(AIUIAdvancedMessages.ai_mcp_server_connection_endpoint, server.getAddress());
        // An empty deployment makes the page invalid; the labels here come from the message bundle
        // rather than literal text.
        type(AIUIAdvancedMessages.azure_ai_deployment, "");
        assertFalse(page.isValid(), "no deployment");
        type(AIUIAdvancedMessages.azure_ai_deployment, "my-deployment");
        type(AIUIAdvancedMessages.azure_ai_embedding_deployment, "my-embeddings");
        type(AIUIAdvancedMessages.azure_ai_embedding_dimension, "256");
        assertTrue(page.isValid());
        assertTrue(page.performOk());

        openPage("azure-openai");
        assertEquals("my-deployment", text(AIUIAdvancedMessages.azure_ai_deployment));
        assertEquals("my-embeddings", text(AIUIAdvancedMessages.azure_ai_embedding_deployment));
        assertEquals("256", text(AIUIAdvancedMessages.azure_ai_embedding_dimension));
        assertEquals("my-deployment read 2 message(s); the last one says: hello", chat());

        // Once the unreachable endpoint is saved, the next chat fails with DBException.
        type(AIUIAdvancedMessages.ai_mcp_server_connection_endpoint, downAddress);
        assertTrue(page.performOk());
        assertThrows(DBException.class, this::chat);
    }

    @Test
    void copilot() throws Exception {
        openPage("copilot");
        assertFalse(page.isValid(), "not signed in");
        // The endpoint is set before signIn so the sign-in flow goes to the service.
        type(AIUIAdvancedMessages.copilot_preference_page_endpoint_label, server.getAddress());
        signIn();
        assertTrue(page.isValid());
        click("Refresh", 0);
        assertEquals(List.of("chat-small", "chat-large"), items("Model"));
        select("Model", "chat-small");
        click("Refresh", 1);
        select("Embedding model", "text-embedding-small");
        assertTrue(page.performOk());

        openPage("copilot");
        assertEquals(server.getAddress(), text(AIUIAdvancedMessages.copilot_preference_page_endpoint_label));
        assertEquals("chat-small", combo("Model").getText());
        assertEquals("text-embedding-small", combo("Embedding model").getText());
        assertEquals("chat-small read 2 message(s); the last one says: hello", chat());
    }

    @Test
    void deepSeek() throws Exception {
        openPage("deepseek");
        assertFalse(page.isValid());
        type("API token", "ds-key");
        type("Base URL", server.getAddress());
        click("Refresh", 0);
        select("Model", "chat-small");
        assertTrue(page.performOk());

        openPage("deepseek");
        assertEquals(server.getAddress(), text("Base URL"));
        assertEquals("chat-small", combo("Model").getText());
        assertEquals("chat-small read 2 message(s); the last one says: hello", chat());
    }

    @Test
    void gemini() throws Exception {
        // The service address comes from a system property, set before the page opens.
        System.setProperty("ai.gemini.baseUrl", server.getAddress() + "/v1beta/");
        openPage("gemini");
        type(AIUIAdvancedMessages.gemini_preference_page_token, "g-key");
        click("Refresh", 0);
        // This engine's refresh lists all three models, and the page stays invalid until one is
        // chosen.
        assertEquals(MODELS, items(AIUIAdvancedMessages.gemini_preference_page_model));
        assertFalse(page.isValid(), "no model");
        select(AIUIAdvancedMessages.gemini_preference_page_model, "chat-large");
        assertTrue(page.isValid());
        assertTrue(page.performOk());

        openPage("gemini");
        assertEquals("g-key", text(AIUIAdvancedMessages.gemini_preference_page_token));
        assertEquals("chat-large", combo(AIUIAdvancedMessages.gemini_preference_page_model).getText());
        // Only one message is counted here, where the other engines' chats count two.
        assertEquals("chat-large read 1 message(s); the last one says: hello", chat());
    }

    @Test
    void grok() throws Exception {
        // Both the service and sign-in addresses come from system properties, set before the page
        // opens.
        System.setProperty("ai.grok.baseUrl", server.getAddress() + "/v1/");
        System.setProperty("ai.grok.authUrl", server.getAddress());
        openPage("grok");
        type("API token", "xai-key");
        click("Refresh", 0);
        select("Model", "chat-large");
        assertTrue(page.isValid());

        Combo login = combo("Login method");
        // Combo.select fires no selection event in SWT, so one is sent by hand; the page then
        // switches to login index 1, which is invalid until signIn completes.
        login.select(1);
        login.notifyListeners(SWT.Selection, new Event());
        assertFalse(page.isValid(), "account not signed in");
        signIn();
        assertTrue(page.isValid());
        assertTrue(page.performOk());

        openPage("grok");
        assertEquals(1, combo("Login method").getSelectionIndex());
        assertEquals("chat-large", combo("Model").getText());
        assertEquals("chat-large read 2 message(s); the last one says: hello", chat());
    }

    @Test
    void ollama() throws Exception {
        openPage("ollama");
        type(AIUIAdvancedMessages.ollama_preference_page_hostname, server.getAddress().substring("http://".length()));
        click("Refresh", 0);
        assertEquals(MODELS, items(AIUIAdvancedMessages.ollama_preference_page_model));
        select(AIUIAdvancedMessages.ollama_preference_page_model, "chat-small");
        // A chosen model is not enough: the context size must be filled in too.
        assertFalse(page.isValid(), "no context size");
        type(AIUIAdvancedMessages.ollama_preference_page_context_size, "4096");
        assertTrue(page.isValid());
        assertTrue(page.performOk());

        openPage("ollama");
        assertEquals("4096", text(AIUIAdvancedMessages.ollama_preference_page_context_size));
        assertEquals("chat-small", combo(AIUIAdvancedMessages.ollama_preference_page_model).getText());
        assertEquals("chat-small read 2 message(s); the last one says: hello", chat());
    }

    private void openPage(String engineId) {
        // Disposes the page from the previous open before building another on the same shell.
        if (page != null) {
            page.dispose();
        }
        // The active engine is set before the page is created, so the page shows that engine's
        // panel.
        AISettingsManager.getInstance().getSettings().setActiveEngine(engineId);
        page = new PrefPageAIConfiguration();
        page.createControl(shell);
    }

    private String chat() throws DBException {
        return AIEngineRegistry.getInstance().getActiveCompletionEngine().chat(new VoidProgressMonitor(), List.of(
            new DAIChatMessage(DAIChatRole.SYSTEM, "You answer questions."), new DAIChatMessage(DAIChatRole.USER, "hello")));
    }

    /** Presses "Sign in", confirms the code at the address shown as a user would, waits for "Signed in". */
    private void signIn() throws Exception {
        click("Sign in", 0);
        waitFor(() -> !find(c -> c instanceof Label l && l.getText().startsWith("Open ")).isEmpty());
        Label prompt = (Label) find(c -> c instanceof Label l && l.getText().startsWith("Open ")).getFirst();
        String url = prompt.getText().replaceFirst("^Open (\\S+) and enter.*", "$1");
        // A plain GET to that address acts as the user's confirmation.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        waitFor(() -> !find(c -> c instanceof Label l && l.getText().equals("Signed in")).isEmpty());
    }

    private List<Control> find(java.util.function.Predicate<Control> test) {
        // Searches every control that collect finds under the page's control, in the order collect
        // returns them.
        return collect(page.getControl(), Control.class).stream().filter(test).toList();
    }

    /** The control right after the label of that text. */
    private Control field(String label) {
        // Labels end with a colon, which is added when missing, so "Model" matches the label
        // "Model:".
        String name = label.endsWith(":") ? label : label + ":";
        Control l = find(c -> c instanceof Label x && x.getText().equals(name)).getFirst();
        Control[] siblings = l.getParent().getChildren();
        // A missing label makes getFirst throw NoSuchElementException; the field must be the
        // label's next sibling in its parent.
        return siblings[List.of(siblings).indexOf(l) + 1];
    }

    private String text(String label) {
        return ((Text) field(label)).getText();
    }

    private Combo combo(String label) {
        return (Combo) field(label);
    }

    /**
     * Text.setText fires a Modify event, which is what lets isValid reflect the typed value.
     */
    private void type(String label, String value) {
        ((Text) field(label)).setText(value);
    }

    private void select(String label, String model) {
        // Sets the combo text directly; the value doesn't have to be one of its items.
        combo(label).setText(model);
    }

    private List<String> items(String label) {
        return List.of(combo(label).getItems());
    }

    private void click(String text, int index) {
        // notifyListeners runs the button's selection handlers as a click would; index picks among
        // buttons with the same text, such as the second Refresh.
        find(c -> c instanceof Button b && b.getText().equals(text)).get(index).notifyListeners(SWT.Selection, new Event());
    }

    /** Status line of the index-th model selector. */
    private String status(int index) {
        // The status label is the next sibling after the index-th Refresh button in its parent.
        Button refresh = (Button) find(c -> c instanceof Button b && b.getText().equals("Refresh")).get(index);
        Control[] siblings = refresh.getParent().getChildren();
        return ((Label) siblings[List.of(siblings).indexOf(refresh) + 1]).getText();
    }
}
