/*
 * Drives the AI SQL-editor commands end to end against a local model-service server whose replies
 * echo what it received. Each test gets a fresh workspace and platform, with the OpenAI engine
 * pointed at that server. It opens an editor on a named connection with the given text and caret,
 * then runs commands through the host workbench. Results are read from the chat view's active
 * conversation, the editor's suggestion painter, or the host's list of shown messages.
 */
package com.renritor.ui.ai.commands;

import com.renritor.ui.ai.initializer.AIPreferenceInitializer;
import com.renritor.model.ai.prompt.AIPromptExplainSqlQuery;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMarkerResolutionGenerator2;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.ai.registry.AIEngineDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIEngineRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.handlers.SQLEditorHandlerOpenEditor;
import org.jkiss.dbeaver.ui.editors.sql.handlers.SQLNavigatorContext;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import services.standin.ModelServiceServer;

import java.nio.file.Path;
import java.util.List;

import static com.renritor.ui.ai.UITestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL editor commands run as the host runs them: by command id with the active editor in the
 * context, the marker resolution and quick assist taken from plugin.xml; the engine is the model service stand-in.
 */
class SQLEditorCommandsTest {
    private static ModelServiceServer server;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("host.headless", "true");
        // Port 0 lets the server choose a free port, and getAddress supplies the real one later;
        // one server, serving only test-model, is shared by all tests.
        server = new ModelServiceServer(0, List.of("test-model"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void setUp(@TempDir Path workspace) throws Exception {
        // The workspace property must be set before the reset so the reset platform uses this
        // test's temporary directory; preferences and engine settings are then rebuilt on top of
        // it.
        System.setProperty("host.workspace", workspace.toString());
        HostPlatform.reset();
        new AIPreferenceInitializer().initializeDefaultPreferences();
        AIEngineDescriptor openai = AIEngineRegistry.getInstance().getEngineDescriptor("openai");
        OpenAIProperties properties = (OpenAIProperties) openai.createPropertiesInstance();
        properties.setToken("test-token");
        // The base URL, token and model send every OpenAI request of the test to the local server.
        properties.setBaseUrl(server.getAddress() + "/v1/");
        properties.setModel("test-model");
        openai.saveProperties(properties);
        // The workbench is created once and reused by later tests, because the check skips
        // creation when one already exists.
        if (HostWorkbench.getInstance() == null) {
            new HostWorkbench(Display.getDefault());
        }
    }

    private static SQLEditor open(String connectionId, String text, int caret) throws Exception {
        // The new editor is bound to the connection looked up by id in the active project; its
        // text and caret are set only after it has opened.
        SQLEditorHandlerOpenEditor.openNewEditor(new SQLNavigatorContext(
            DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry().getDataSource(connectionId), null), null);
        SQLEditor editor = (SQLEditor) HostWorkbench.getInstance().getActiveEditor();
        editor.getDocument().set(text);
        editor.getViewer().setSelectedRange(caret, 0);
        return editor;
    }

    private static AIChatConversation conversation() {
        AIChatView view = (AIChatView) HostWorkbench.getInstance().findView(AIChatView.VIEW_ID);
        // Returns null while the chat view has never been opened.
        return view == null ? null : view.getChat().getChatSession().getActiveConversation();
    }

    /** The conversation the chat shows, once the engine's reply (an echo of the last message) has arrived. */
    private static AIChatConversation answered(String title, String asked) throws InterruptedException {
        AIChatConversation conversation = conversation();
        assertEquals(title, conversation.getTitle());
        assertInstanceOf(AIPromptExplainSqlQuery.class, conversation.getPrompt());
        // Two messages are the user prompt and the engine's reply; the reply is expected to begin
        // with "test-model read".
        waitFor(() -> conversation.getMessages().size() == 2);
        assertTrue(conversation.getMessages().get(0).getContent().contains(asked));
        assertTrue(conversation.getMessages().get(1).getContent().startsWith("test-model read"), conversation.getMessages().get(1).getContent());
        return conversation;
    }

    private static MarkerAnnotation problemAt(SQLEditor editor) throws InterruptedException {
        waitFor(() -> editor.getViewer().getAnnotationModel().getAnnotationIterator().hasNext());
        // Waits until the annotation model holds an annotation, then takes the first one as a
        // marker annotation.
        return (MarkerAnnotation) editor.getViewer().getAnnotationModel().getAnnotationIterator().next();
    }

    private static String lastMessage() {
        return HostPlatform.getInstance().getShownMessages().getLast();
    }

    @Test
    void explainQuery() throws Exception {
        // "SELECT 1;" ends at offset 9 and the next statement starts at 12, so caret 11 sits in
        // blank lines; the first command finds no query and the active conversation stays the
        // same.
        SQLEditor editor = open("sales-db", "SELECT 1;\n\n\nSELECT * FROM customers WHERE id = 1", 11);
        AIChatConversation before = conversation();
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.explainQuery");
        assertSame(before, conversation());

        // Offset 20 falls inside the second statement, so this run produces the explain
        // conversation.
        editor.getViewer().setSelectedRange(20, 0);
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.explainQuery");
        answered("Explain query 'SELECT * FROM customers WHERE id = 1'", "```sql\nSELECT * FROM customers WHERE id = 1\n```");
    }

    @Test
    void suggestionKey() throws Exception {
        // hr-db has no active connection, so the command only shows a failure message.
        open("hr-db", "SELECT * FROM ", 14);
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.suggestText");
        assertEquals("AI suggestion failed: There is no active connection for this editor", lastMessage());

        SQLEditor editor = open("sales-db", "SELECT * FROM ", 14);
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.suggestText");
        // The running suggestion job is kept in the text widget's data under the handler class
        // name plus ".activeJob"; running the command again is expected to end this first job.
        Job first = (Job) editor.getViewer().getTextWidget().getData(SQLEditorHandlerSuggestTextKey.class.getName() + ".activeJob");
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.suggestText");
        waitFor(() -> editor.getSuggestionTextPainter().getHint() != null && first.getState() == Job.NONE);
        // A job cancelled before it ran has no result.
        assertTrue(first.getResult() == null || first.getResult().getSeverity() == IStatus.CANCEL, String.valueOf(first.getResult()));
        // Offset 14 is the end of "SELECT * FROM ", where the caret was placed.
        assertEquals(14, editor.getSuggestionTextPainter().getHintOffset());
        assertTrue(editor.getSuggestionTextPainter().getHint().endsWith("the last one says: SELECT * FROM"));
    }

    @Test
    void ghostTextKey() throws Exception {
        // The first statement spans offsets 0 to 38 and the second starts at 40, so caret 47 lies
        // between the two spaces after SELECT.
        SQLEditor editor = open("sales-db", "SELECT id, total FROM orders WHERE tot;\nSELECT  FROM customers", 47);
        HostWorkbench.getInstance().executeCommand("com.renritor.ui.ai.command.ghostText");
        waitFor(() -> editor.getSuggestionTextPainter().getHint() != null);
        assertTrue(editor.getSuggestionTextPainter().getHint().startsWith("test-model read 2 message(s)"));
        // The cursor mark stands at the caret within the second statement.
        assertEquals("SELECT <CURSOR> FROM customers", server.getLastMessage());
    }

    @Test
    void explainAndFixFromMarker() throws Exception {
        SQLEditor editor = open("sales-db", "SELECT 1;\nSELECT * FROM payments", 0);
        IMarker marker = problemAt(editor).getMarker();
        // The resolution generator is created the way plugin.xml declares it, from the class
        // attribute of the first markerResolution element.
        IMarkerResolutionGenerator2 generator = (IMarkerResolutionGenerator2) PluginXml.create(
            PluginXml.elements("org.eclipse.ui.ide.markerResolution").getFirst(), "class");
        assertTrue(generator.hasResolutions(marker));
        // The first resolution opens the explain-and-fix chat for the marked statement, using the
        // problem text as the error.
        generator.getResolutions(marker)[0].run(marker);
        answered("Explain and fix 'SELECT * FROM payments'", "fails with the error:\nTable 'payments' not found in Sales");

        // After the editor is closed, the marker no longer leads to an SQL editor with a
        // connection, so the resolution only reports a message.
        HostWorkbench.getInstance().closeEditor(editor);
        generator.getResolutions(marker)[0].run(marker);
        assertEquals("Explain and fix with AI: The error is not in an SQL editor bound to a connection", lastMessage());
    }

    @Test
    void explainAndFixQuickAssist() throws Exception {
        SQLEditor editor = open("sales-db", "SELECT * FROM payments", 16);
        problemAt(editor);
        IQuickAssistProcessor processor = (IQuickAssistProcessor) PluginXml.create(
            PluginXml.elements(SQLEditor.QUICK_ASSIST_POINT).getFirst(), "class");
        // Offset 3 lies in the keyword SELECT and yields no proposals, while 16 lies inside
        // "payments", which starts at 14.
        assertEquals(0, processor.computeQuickAssistProposals(new TextInvocationContext(editor.getViewer(), 3, 0)).length);
        TextInvocationContext context = new TextInvocationContext(editor.getViewer(), 16, 0);
        assertTrue(processor.canAssist(context));
        ICompletionProposal[] proposals = processor.computeQuickAssistProposals(context);
        assertEquals("Explain and fix with AI: Table 'payments' not found in Sales", proposals[0].getDisplayString());
        // Applying the proposal opens the same kind of explain-and-fix conversation as the marker
        // resolution.
        proposals[0].apply(editor.getDocument());
        answered("Explain and fix 'SELECT * FROM payments'", "SELECT * FROM payments");
    }
}
