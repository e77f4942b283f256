/*
 * Builds the chat and advanced formatting preference panels on one shared shell and checks what
 * they save, reload and reset. Default preferences are initialized once before any panel is
 * created. Private widgets are reached by field name through reflection and set as a user would;
 * saveSettings then writes them into the shared AISettings, and a new panel loading the same
 * settings shows what was stored. The formatting test installs a recording preference container on
 * the parent so its link can be checked without a preferences dialog.
 */
package com.renritor.ui.ai.format;

import com.renritor.model.ai.AIUtilsPro;
import com.renritor.ui.ai.initializer.AIPreferenceInitializer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.AISqlJoinRule;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.ui.ai.UITestUtils.collect;
import static org.junit.jupiter.api.Assertions.*;

class FormatSettingsTest {
    private static Shell shell;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before the initializer below first reaches the platform, so its store lives in a
        // temporary workspace.
        System.setProperty("host.workspace", Files.createTempDirectory("format-test").toString());
        shell = new Shell(Display.getDefault());
        shell.setLayout(new GridLayout(2, false));
        // Registers default preference values, which resetSettings later returns to.
        new AIPreferenceInitializer().initializeDefaultPreferences();
    }

    @AfterAll
    static void tearDown() {
        shell.dispose();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones;
        // the cast to T is unchecked, so a wrong type fails at the caller's assignment.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    void chatSettingsComeBackAndRestoreDefaultsKeepsTtl() throws Exception {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        AISettings settings = AISettingsManager.getInstance().getSettings();
        AIChatConfiguratorPro page = new AIChatConfiguratorPro();
        page.createControl(shell, null, () -> {});
        page.loadSettings(settings);
        Text ttl = field(page, "aiConversationTtlText");
        // Zero isn't kept: the field shows 7 right after being set to it.
        ttl.setText("0");
        assertEquals("7", ttl.getText());
        // Choosing the last join rule makes a change from the default visible after reload.
        ttl.setText("14");
        ((Button) field(page, "formatQueryCheck")).setSelection(true);
        ((Combo) field(page, "joinTypeCombo")).select(AISqlJoinRule.values().length - 1);
        page.saveSettings(settings);

        AIChatConfiguratorPro reopened = new AIChatConfiguratorPro();
        reopened.createControl(shell, null, () -> {});
        reopened.loadSettings(settings);
        assertEquals("14", ((Text) field(reopened, "aiConversationTtlText")).getText());
        assertTrue(((Button) field(reopened, "formatQueryCheck")).getSelection());
        assertEquals(AISqlJoinRule.values().length - 1, ((Combo) field(reopened, "joinTypeCombo")).getSelectionIndex());

        // Reset restores the query formatting and join rule defaults but keeps the conversation
        // lifetime at 14.
        reopened.resetSettings(settings);
        reopened.loadSettings(settings);
        assertEquals("14", ((Text) field(reopened, "aiConversationTtlText")).getText());
        assertFalse(store.getBoolean("ai.formatSqlQuery"));
        assertEquals(AISqlJoinRule.DEFAULT.ordinal(), ((Combo) field(reopened, "joinTypeCombo")).getSelectionIndex());
    }

    @Test
    void formattingClampsSamplesSavesRagAndLinkOpensToolsPage() throws Exception {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        List<Object> opened = new ArrayList<>();
        Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        // The proxy's openPage records the page id it receives and returns true; every other
        // method returns false.
        parent.setData(IWorkbenchPreferenceContainer.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IWorkbenchPreferenceContainer.class}, (p, m, a) -> m.getName().equals("openPage") && opened.add(a[0])));
        AdvancedFormattingConfigurator page = new AdvancedFormattingConfigurator();
        page.createControl(parent, null, () -> {});
        AISettings settings = AISettingsManager.getInstance().getSettings();
        page.loadSettings(settings);
        ((Button) field(page, "sendForeignKeysCheck")).setSelection(true);
        ((Text) field(page, "maxSampleRowsCountText")).setText("200");
        // 500 sample rows exceed the maximum of 200 set just above.
        Text samples = field(page, "sampleRowsCountText");
        samples.setText("500");
        ((Button) field(page, "ragEnabledButton")).setSelection(true);
        page.saveSettings(settings);
        // The panel saves into settings, then the manager persists them to the store read below.
        AISettingsManager.getInstance().saveSettings(settings);

        // Saving clamps the sample count to the maximum, both in the field and in the stored
        // value.
        assertEquals("200", samples.getText());
        assertEquals(200, store.getInt("ai.sampleRowsCount"));
        assertTrue(store.getBoolean("ai.useForeignKeys"));
        assertTrue(AIUtilsPro.isRagEnabled());

        // Clicking the first link asks the recorded container to open the AI tools preference
        // page.
        collect(parent, Link.class).getFirst().notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        assertEquals(List.of("com.renritor.preferences.ai.tools"), opened);
    }
}
