/*
 * Exercises the credentials-provider selector against registries the test fills itself: two
 * providers for one engine, both mapped to the SecretPage configurator, and a third provider for
 * another engine with no page. A single test walks through default selection, loading stored
 * settings, switching pages, saving, enabling and disabling, and the provider without a page. The
 * order matters because later steps count and reuse pages created earlier, tracked through the
 * shared static list.
 */
package com.renritor.ui.ai.auth;

import com.renritor.model.ai.auth.IAdvancedEngineProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.AICredentialsProviderRegistry;
import org.jkiss.dbeaver.model.ai.registry.DBACredentialsProviderDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.junit.jupiter.api.Test;

import static com.renritor.ui.ai.UITestUtils.collect;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The credentials-provider selector with two registered providers and their pages.
 */
class AdvancedCredentialsConfiguratorTest {

    /**
     * The provider classes exist so their class names can key descriptors and configurator
     * mappings; the strings they return are never checked.
     */
    public static class KeyProvider implements AICredentialsProvider<String> {
        @Override
        public String getCredentials(DBRProgressMonitor monitor) {
            return "key";
        }
    }

    public static class VaultProvider implements AICredentialsProvider<String> {
        @Override
        public String getCredentials(DBRProgressMonitor monitor) {
            return "vault";
        }
    }

    public static class PlainProvider implements AICredentialsProvider<String> {
        @Override
        public String getCredentials(DBRProgressMonitor monitor) {
            return "plain";
        }
    }

    /**
     * Engine properties holding a provider instance and a secret that pages read and write;
     * validity is always true, so completeness depends only on the pages.
     */
    public static class Props extends BaseAIEngineProperties implements IAdvancedEngineProperties<AICredentialsProvider<?>> {
        AICredentialsProvider<?> provider;
        String secret = "";

        Props(AICredentialsProvider<?> provider) {
            this.provider = provider;
        }

        @Override
        public AICredentialsProvider<?> getCredentialsProvider() {
            return provider;
        }

        @Override
        public boolean isValidConfiguration() {
            return true;
        }
    }

    /** A provider page with one secret field (and, for the vault, a field it keeps disabled). */
    public static class SecretPage implements AIAuthProviderConfigurator<Props> {
        /**
         * Static and never cleared, so its last element is the most recently constructed page; the
         * test reads it to tell a new page from a reused one.
         */
        static final List<SecretPage> created = new ArrayList<>();
        Text secret;
        Text locked;
        String engineId;

        public SecretPage() {
            created.add(this);
        }

        @Override
        public void createControl(Composite parent, DBACredentialsProviderDescriptor provider, Runnable listener) {
            secret = new Text(parent, SWT.BORDER);
            locked = new Text(parent, SWT.BORDER);
            // Only the vault page disables this field, which gives the test a control whose state
            // the selector's enable toggling is expected to leave alone.
            locked.setEnabled(!provider.getId().equals("vault"));
        }

        @Override
        public void loadEngineSpecificParameters(String engineId) {
            this.engineId = engineId;
        }

        @Override
        public void loadSettings(Props props) {
            secret.setText(props.secret);
        }

        @Override
        public void saveSettings(Props props) {
            props.secret = secret.getText();
        }

        @Override
        public void resetSettings(Props props) {
        }

        /**
         * A page counts as complete once its secret field holds any text.
         */
        @Override
        public boolean isComplete() {
            return !secret.getText().isEmpty();
        }
    }

    @Test
    void choosesProviderPagesAndKeepsThem() throws Exception {
        // The key descriptor passes true as its last argument and the vault descriptor false; the
        // test then expects "API key" as the initial selection.
        AICredentialsProviderRegistry.getInstance().addProvider(
            new DBACredentialsProviderDescriptor("key", "test-engine", "API key", KeyProvider.class.getName(), true));
        AICredentialsProviderRegistry.getInstance().addProvider(
            new DBACredentialsProviderDescriptor("vault", "test-engine", "Vault", VaultProvider.class.getName(), false));
        // Both providers map to the same page class, so each provider that is shown gets its own
        // SecretPage instance.
        for (Class<?> c : List.of(KeyProvider.class, VaultProvider.class)) {
            UIPropertyConfiguratorRegistry.getInstance().addDescriptor(
                new UIPropertyConfiguratorDescriptor(c.getName(), SecretPage.class.getName()));
        }
        Shell window = new Shell(Display.getDefault());
        // The configurator lives in a child shell; disposing the parent window in finally disposes
        // this dialog and all its controls too.
        Shell dialog = new Shell(window);
        try {
            AdvancedCredentialsConfigurator<Props> configurator = new AdvancedCredentialsConfigurator<>();
            configurator.createComposite(dialog, "test-engine");
            Combo combo = collect(dialog, Combo.class).getFirst();
            assertEquals(List.of("API key", "Vault"), List.of(combo.getItems()));
            assertEquals("API key", combo.getText());
            // The combo already shows the default provider, but no page exists yet, so the
            // selector is not complete.
            assertFalse(configurator.isComplete(), "no page yet");

            Props stored = new Props(new VaultProvider());
            stored.secret = "s1";
            // The stored provider is a VaultProvider, so loading switches the combo to Vault,
            // creates that page, passes it the engine id and then fills in the secret "s1".
            configurator.loadSettings(stored);
            assertEquals("Vault", combo.getText());
            SecretPage vault = SecretPage.created.getLast();
            assertEquals("s1", vault.secret.getText());
            assertEquals("test-engine", vault.engineId);
            assertTrue(configurator.isComplete());

            // select() alone does not notify listeners, so the Selection event is fired by hand
            // for the configurator to react.
            combo.select(0);
            combo.notifyListeners(SWT.Selection, new Event());
            SecretPage key = SecretPage.created.getLast();
            assertNotSame(vault, key);
            assertFalse(configurator.isComplete(), "key page is empty");
            // Switching to the key page hides the vault page's container rather than disposing it,
            // which is why it can be shown again later.
            assertFalse(vault.secret.getParent().isVisible());

            combo.select(1);
            combo.notifyListeners(SWT.Selection, new Event());
            // Returning to Vault reuses the earlier page, so only the key and vault pages have
            // ever been constructed.
            assertEquals(2, SecretPage.created.size(), "vault page reused");
            vault.secret.setText("s2");
            Props saved = new Props(new VaultProvider());
            // Saving goes through the page currently shown, so the edited "s2" ends up in the new
            // properties.
            configurator.saveSettings(saved);
            assertEquals("s2", saved.secret);

            // Disabling the selector disables the page's secret field; re-enabling restores it but
            // leaves the locked field as the page set it.
            configurator.setEnabled(false);
            assertFalse(vault.secret.getEnabled());
            configurator.setEnabled(true);
            assertTrue(vault.secret.getEnabled());
            assertFalse(vault.locked.getEnabled(), "stays as the page left it");

            // An engine without a default provider, whose one provider has no page: nothing to show, no failure.
            AICredentialsProviderRegistry.getInstance().addProvider(
                new DBACredentialsProviderDescriptor("plain", "bare-engine", "Plain", PlainProvider.class.getName(), false));
            // The second configurator is built in the same dialog, so its combo is the last one in
            // tree order.
            AdvancedCredentialsConfigurator<Props> bare = new AdvancedCredentialsConfigurator<>();
            bare.createComposite(dialog, "bare-engine");
            bare.loadSettings(stored);
            Combo bareCombo = collect(dialog, Combo.class).getLast();
            // The stored vault provider is not among bare-engine's providers, so loading selects
            // nothing and the index stays at -1.
            assertEquals(-1, bareCombo.getSelectionIndex());
            bareCombo.select(0);
            bareCombo.notifyListeners(SWT.Selection, new Event());
            // Choosing Plain finds no page mapped to its class, so nothing is shown, completeness
            // stays false and no exception escapes.
            assertFalse(bare.isComplete());
        } finally {
            window.dispose();
        }
    }
}
