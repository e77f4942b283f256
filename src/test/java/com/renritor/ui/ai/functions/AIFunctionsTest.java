/*
 * Calls the host's AI functions by id through the internal toolbox, over a fresh temporary
 * workspace and its "sales-db" connection. call looks each function up by id and runs it with an
 * AIFunctionContext for the given connection, which may be null. script writes files under the
 * project's Scripts folder for the script functions to find. Editor and view functions need a
 * workbench on the default display, which workbench() creates when none exists, and runEvents
 * drains queued UI work before a test looks at the active editor.
 */
package com.renritor.ui.ai.functions;

import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.entity.EntityEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.host.HostPlatform;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The AI functions called by id through the internal toolbox, as the host's assistant and the MCP server call them.
 */
class AIFunctionsTest {
    @TempDir
    Path workspace;
    private RCPProject project;
    private DBPDataSourceContainer sales;

    @BeforeEach
    void setUp() {
        // Set before HostPlatform.reset so the rebuilt platform uses this test's temporary
        // workspace.
        System.setProperty("host.workspace", workspace.toString());
        HostPlatform.reset();
        project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        sales = project.getDataSourceRegistry().getDataSource("sales-db");
    }

    private AIFunctionResult call(String id, DBPDataSourceContainer connection, Map<String, Object> args) throws DBException {
        AIToolbox toolbox = AIToolboxManager.getInstance().getToolbox(AIToolboxManager.INTERNAL_TOOLBOX_ID);
        // Arguments are passed as given, so an omitted key lets the function report a missing
        // parameter.
        return toolbox.callFunction(new AIFunctionContext(connection), toolbox.getFunctionById(id), args);
    }

    private Path script(String name, String text) throws Exception {
        Path file = project.getAbsolutePath().resolve("Scripts").resolve(name);
        // Creates any missing folders on the way, such as Scripts/sub for "sub/A.sql".
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static HostWorkbench workbench() {
        Display display = Display.getDefault();
        HostWorkbench workbench = HostWorkbench.getInstance();
        return workbench != null ? workbench : new HostWorkbench(display);
    }

    private static void runEvents() {
        while (Display.getDefault().readAndDispatch()) {
            // run the queued UI work
        }
    }

    @Test
    void listScriptNames() throws Exception {
        Files.createDirectories(project.getAbsolutePath().resolve("Scripts"));
        // An existing but empty Scripts folder gives the none-found text.
        assertEquals("Scripts: none found", call("listScriptNames", null, Map.of()).getValue());
        script("b.sql", "select 2");
        script("sub/A.sql", "select 1");
        script("sub/a.sql", "select 1");
        script("notes.txt", "-");
        // Binds b.sql to the connection, which the activeConnectionOnly call below filters on.
        EditorUtils.setFileDataSource(project.getRootResource().getFile("Scripts/b.sql"), sales);
        // Only .sql files are listed, with paths relative to the project; activeConnectionOnly
        // keeps just b.sql.
        assertEquals("Scripts:\n  - Scripts/b.sql\n  - Scripts/sub/A.sql\n", call("listScriptNames", sales, Map.of()).getValue());
        assertEquals("Scripts:\n  - Scripts/b.sql\n", call("listScriptNames", sales, Map.of("activeConnectionOnly", true)).getValue());
    }

    @Test
    void getScript() throws Exception {
        script("a.sql", "select 1");
        script("empty.sql", "");
        script("notes.txt", "-");
        // A leading space, backslashes and a doubled leading slash in the identifier all resolve
        // to the same script.
        assertEquals("Name: Scripts/a.sql\n\nselect 1", call("getScript", null, Map.of("identifier", " \\Scripts\\a.sql")).getValue());
        assertEquals("Name: Scripts/a.sql\n\nselect 1", call("getScript", null, Map.of("identifier", "//Scripts/a.sql")).getValue());
        // A missing identifier, a folder, a non-SQL file and an empty script each fail with
        // DBException and their own message.
        assertEquals("Script identifier parameter is required", assertThrows(DBException.class, () -> call("getScript", null, Map.of())).getMessage());
        assertTrue(assertThrows(DBException.class, () -> call("getScript", null, Map.of("identifier", "Scripts"))).getMessage().contains("was not found"));
        assertTrue(assertThrows(DBException.class, () -> call("getScript", null, Map.of("identifier", "Scripts/notes.txt"))).getMessage().contains("is not a SQL script"));
        assertTrue(assertThrows(DBException.class, () -> call("getScript", null, Map.of("identifier", "Scripts/empty.sql"))).getMessage().contains("is empty"));
    }

    @Test
    void openEntityEditor() throws Exception {
        HostWorkbench workbench = workbench();
        assertEquals("Open editor for orders", call("openEntityEditor", sales, Map.of("objectName", "orders")).getValue());
        // The editor opens through queued UI work, so events are run before the active editor is
        // checked.
        runEvents();
        assertEquals("orders", ((EntityEditor) workbench.getActiveEditor()).getDatabaseObject().getName());
        assertThrows(DBException.class, () -> call("openEntityEditor", sales, Map.of("objectName", "")));
    }

    @Test
    void openSqlEditor() throws Exception {
        HostWorkbench workbench = workbench();
        // A new editor gets the SQL text, binds to the connection and is saved as
        // Scripts/Script.sql.
        call("openSqlEditor", sales, Map.of("sqlText", "select * from orders"));
        runEvents();
        SQLEditor editor = (SQLEditor) workbench.getActiveEditor();
        assertEquals("select * from orders", editor.getDocument().get());
        assertEquals(sales, editor.getDataSourceContainer());
        assertEquals("select * from orders", Files.readString(project.getAbsolutePath().resolve("Scripts/Script.sql")));
        workbench.closeEditor(editor);
        // With newEditor false, once the editor is closed, the recent script reopens with its
        // text.
        assertEquals("Open recent SQL Editor", call("openSqlEditor", sales, Map.of("newEditor", false)).getValue());
        runEvents();
        assertEquals("select * from orders", ((SQLEditor) workbench.getActiveEditor()).getDocument().get());
    }

    @Test
    void openView() throws Exception {
        HostWorkbench workbench = workbench();
        String viewId = "org.jkiss.dbeaver.core.databaseNavigator";
        // The view id resolves to its display name in the result.
        assertEquals("Open view Database Navigator", call("openView", null, Map.of("viewId", viewId)).getValue());
        assertNotNull(workbench.findView(viewId));
        assertEquals("Can't found any view for ID 'no.such.view'",
            assertThrows(DBException.class, () -> call("openView", null, Map.of("viewId", "no.such.view"))).getMessage());
    }

    @Test
    void getOpenViewsAndEditorsNeedsRunningWorkbench() {
        workbench();
        // Workbench.getInstance() is null outside a running Eclipse workbench: the call stops there.
        assertThrows(NullPointerException.class, () -> call("getOpenViewsAndEditors", null, Map.of()));
    }
}
