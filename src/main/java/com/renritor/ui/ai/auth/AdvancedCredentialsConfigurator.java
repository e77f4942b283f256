/*
 * Builds and drives the credentials part of an AI engine settings form: a read-only combo listing
 * the engine's credentials providers, and a titled group showing one configurator page per
 * provider. createComposite must run first, because it fills the combo and the two name-keyed maps
 * that loadSettings, the selection listener and drawConfiguratorComposite read. Pages are created
 * on first selection and cached by provider id. When another provider is picked they are hidden
 * rather than disposed, so switching back keeps entered values. loadSettings, saveSettings and
 * isComplete delegate to whichever page is current, while setEnabled disables the group's control
 * tree and later restores each control's earlier state.
 */
package com.renritor.ui.ai.auth;

import com.renritor.model.ai.auth.IAdvancedEngineProperties;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;
import org.jkiss.dbeaver.model.ai.registry.AICredentialsProviderRegistry;
import org.jkiss.dbeaver.model.ai.registry.DBACredentialsProviderDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIMessages;
import org.jkiss.dbeaver.ui.internal.UIMessages;

public class AdvancedCredentialsConfigurator<PROPS extends IAdvancedEngineProperties<?>> {

    private static final Log log = Log.getLog(AdvancedCredentialsConfigurator.class);
    /**
     * Maps each provider's auth type name, as shown in the combo, to its provider id; a later
     * provider with the same name replaces an earlier one.
     */
    private final Map<String, String> serviceNameMappings = new HashMap<>();
    /**
     * Caches created pages by provider id, so each configurator is built at most once per
     * composite.
     */
    private final Map<String, AuthProviderPage> authConfiguratorPageMapping = new HashMap<>();
    /**
     * Auth type name to descriptor, kept in registry order; findAuthProviderDescriptor scans these
     * values to match the stored provider.
     */
    Map<String, DBACredentialsProviderDescriptor> authProviderMap = new LinkedHashMap<>();

    private Combo authProviderCombo;
    /**
     * Page now shown in authGroup, or null before any page is drawn or when the selected provider
     * has no configurator.
     */
    private AuthProviderPage currentAuthProviderPage;
    /**
     * Descriptor of the selected provider; createAuthConfigurator reads it, so it must be set for
     * the same provider before drawConfiguratorComposite runs.
     */
    private DBACredentialsProviderDescriptor authProvider;
    private Composite authGroup;
    private String engineId;
    /**
     * Identity-keyed record of each control's enabled flag, taken when setEnabled(false) first
     * reached it; setEnabled(true) replays and then clears it.
     */
    private final Map<Control, Boolean> disabledControlStates = new IdentityHashMap<>();


    public void createComposite(
        @NotNull Composite parent,
        @NotNull String engineId
    ) {
        this.engineId = engineId;

        final Composite panel = new Composite(parent, SWT.NONE);
        // The panel spans three columns of the parent's grid, while it lays out its own children
        // in two columns without margins.
        GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(panel);
        GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(panel);

        final Composite serviceComposite = UIUtils.createComposite(panel, 2);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).span(2, 1).applyTo(serviceComposite);
        final List<DBACredentialsProviderDescriptor> authProviders = AICredentialsProviderRegistry.getInstance()
            .getEngineCredentialsProviders(engineId);

        authProviderCombo = UIUtils.createLabelCombo(
            serviceComposite,
            AIUIMessages.openai_configurator_login_method_label,
            SWT.DROP_DOWN | SWT.READ_ONLY
        );

        authGroup = UIUtils.createTitledComposite(panel, UIMessages.dialog_auth_code_title, 2, GridData.FILL_HORIZONTAL);

        // If several providers are marked default, the last one wins. If none is, nothing is
        // selected and authProvider stays null until loadSettings finds one or the user selects one.
        int defaultAuthProviderSelection = -1;
        for (int i = 0; i < authProviders.size(); i++) {
            final DBACredentialsProviderDescriptor dbaAuthProviderDescriptor = authProviders.get(i);
            authProviderCombo.add(dbaAuthProviderDescriptor.getAuthTypeName());
            final String authTypeName = dbaAuthProviderDescriptor.getAuthTypeName();
            serviceNameMappings.put(dbaAuthProviderDescriptor.getAuthTypeName(), dbaAuthProviderDescriptor.getId());
            authProviderMap.put(authTypeName, dbaAuthProviderDescriptor);
            if (dbaAuthProviderDescriptor.isDefault()) {
                defaultAuthProviderSelection = i;
                authProvider = dbaAuthProviderDescriptor;
            }

        }
        // The listener is added only after this selection, so choosing the default draws no page;
        // its page appears later through loadSettings or a user selection.
        if (authProviderCombo.getSelectionIndex() == -1 && defaultAuthProviderSelection != -1) {
            authProviderCombo.select(defaultAuthProviderSelection);
        }
        authProviderCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Resolves the chosen text to an id and fetches the descriptor from the registry,
            // setting authProvider before drawConfiguratorComposite reads it through
            // createAuthConfigurator.
            String id = serviceNameMappings.get(authProviderCombo.getText());
            authProvider = AICredentialsProviderRegistry.getInstance().getCredentialsProviderByID(id);
            drawConfiguratorComposite(id, authGroup, engineId);
            // The newly shown page may differ in height from the previous one, so the dialog is
            // resized.
            UIUtils.updateDialogSize(authGroup);
        }));
    }

    public void loadSettings(
        @NotNull PROPS properties
    ) throws DBException {
        // Picks the provider whose object class equals the stored provider's class exactly; a
        // subclass does not match. With no match, the default chosen in createComposite stays;
        // with no default either, no page is shown until the user selects a provider.
        findAuthProviderDescriptor(properties);
        if (authProvider == null) {
            return;
        }

        // Selects the first combo entry whose mapped id equals the provider's id; with no match
        // the combo keeps its current selection.
        for (int i = 0; i < authProviderCombo.getItems().length; i++) {
            if (Objects.equals(serviceNameMappings.get(authProviderCombo.getItems()[i]), authProvider.getId())) {
                authProviderCombo.select(i);
                break;
            }
        }

        drawConfiguratorComposite(authProvider.getId(), authGroup, engineId);
        // Lays out the shell's parent and all its descendants so the page just drawn gets its
        // size.
        authGroup.getShell().getParent().layout(true, true);

        try {
            if (currentAuthProviderPage != null) {
                currentAuthProviderPage.loadSettings(properties);
            }
        } catch (DBException e) {
            // A failure while loading the page is shown in an error dialog instead of being passed
            // to the caller, and the page stays visible.
            DBWorkbench.getPlatformUI().showError(
                AIUIAdvancedMessages.ai_settings_load_error,
                AIUIAdvancedMessages.ai_auth_settings_load_error,
                e
            );
        }
    }

    public void setEnabled(boolean enabled) {
        // The combo is toggled directly and is never recorded; only authGroup and its descendants
        // go through disabledControlStates.
        this.authProviderCombo.setEnabled(enabled);

        if (enabled) {
            // Each recorded control gets back the state it had before disabling, so a control that
            // was already disabled stays disabled; disposed controls are skipped.
            disabledControlStates.forEach((control, wasEnabled) -> {
                if (!control.isDisposed()) {
                    control.setEnabled(wasEnabled);
                }
            });
            disabledControlStates.clear();
            // authGroup itself is forced enabled after the replay, whatever state was recorded for
            // it.
            authGroup.setEnabled(true);
        } else {
            // Recurses through authGroup, recording and disabling every control, including those
            // on hidden pages.
            disableControl(authGroup);
        }
    }

    private void disableControl(@NotNull Control control) {
        if (control.isDisposed()) {
            return;
        }

        // putIfAbsent keeps the first recorded state, so a second setEnabled(false) does not
        // replace a recorded true with the false set by the first call.
        disabledControlStates.putIfAbsent(control, control.getEnabled());
        control.setEnabled(false);

        // Recursion reaches nested composites, so fields deep inside each page are disabled and
        // recorded too.
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                disableControl(child);
            }
        }
    }

    public void saveSettings(
        @NotNull PROPS properties
    ) {
        // Without a page (none drawn yet, or the provider has no configurator) nothing is saved.
        if (currentAuthProviderPage != null) {
            currentAuthProviderPage.saveSettings(properties);
        }
    }

    public boolean isComplete() {
        // False whenever no page is current, for example before any provider is selected or when
        // the selected one has no configurator.
        return currentAuthProviderPage != null && currentAuthProviderPage.configurator.isComplete();
    }

    @Nullable
    private AIAuthProviderConfigurator<PROPS> createAuthConfigurator() {
        // Looks up the UI configurator registered under the implementation name of the selected
        // provider's engine object type; authProvider must not be null here.
        final UIPropertyConfiguratorDescriptor authDescriptor = UIPropertyConfiguratorRegistry.getInstance()
            .getDescriptor(authProvider.getEngineObjectType().getImplName());
        if (authDescriptor != null) {
            try {
                // The cast is unchecked; a creation failure is logged and yields null, which
                // drawConfiguratorComposite treats as having no page.
                return (AIAuthProviderConfigurator<PROPS>) authDescriptor.createConfigurator();
            } catch (DBException e) {
                log.error(e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void findAuthProviderDescriptor(@NotNull PROPS properties) throws DBException {
        final AICredentialsProvider<?> provider = properties.getCredentialsProvider();
        // When several descriptors share the stored provider's class, the first in combo order is
        // taken.
        authProviderMap.values()
            .stream()
            .filter(x -> Objects.equals(x.getEngineObjectType().getObjectClass(), provider.getClass()))
            .findFirst()
            .ifPresent(x -> authProvider = x);
    }

    private void drawConfiguratorComposite(
        @NotNull String id,
        @NotNull Composite authGroup,
        @NotNull String engineId
    ) {
        // The previous page is hidden first, so only one page is visible and takes space at a
        // time.
        if (currentAuthProviderPage != null) {
            currentAuthProviderPage.updateVisibility(false);
        }

        // A cached page is reused and just shown again, keeping its controls and entered values.
        currentAuthProviderPage = authConfiguratorPageMapping.get(id);
        if (currentAuthProviderPage == null) {

            AIAuthProviderConfigurator<PROPS> engineConfigurator = createAuthConfigurator();

            // Without a configurator the provider gets no page and the settings stay incomplete.
            if (engineConfigurator == null) {
                log.error("Engine configurator not found for " + authProvider.getId());
                return;
            }
            currentAuthProviderPage = new AuthProviderPage(engineConfigurator);
            // Builds the page's controls and loads the engine-specific parameters; this runs only
            // once per provider id, since later selections take the cached page.
            currentAuthProviderPage.createControl(authGroup, authProvider, engineId);
            authConfiguratorPageMapping.put(id, currentAuthProviderPage);
        } else {
            currentAuthProviderPage.updateVisibility(true);
        }
    }

    /**
     * Pairs one configurator with the composite that holds its controls; composite is set only by
     * createControl, so updateVisibility needs it to have run.
     */
    private class AuthProviderPage {
        private final AIAuthProviderConfigurator<PROPS> configurator;
        private Composite composite;

        AuthProviderPage(@NotNull AIAuthProviderConfigurator<PROPS> configurator) {
            this.configurator = configurator;
        }

        private void createControl(
            @NotNull Composite parent,
            @NotNull DBACredentialsProviderDescriptor provider,
            @NotNull String engineId
        ) {
            composite = UIUtils.createComposite(parent, 1);
            composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // An empty change callback is passed, so edits inside the configurator send no notice
            // to this class.
            configurator.createControl(composite, provider, () -> {
            });

            // Runs after the controls exist, so the configurator can adjust them for this engine.
            configurator.loadEngineSpecificParameters(engineId);
        }

        private void updateVisibility(boolean visible) {
            composite.setVisible(visible);
            GridData gridData = (GridData) composite.getLayoutData();
            // Setting exclude drops a hidden composite from the grid layout so it takes no space;
            // the following deep relayout applies the change.
            gridData.exclude = !visible;
            composite.getParent().layout(true, true);
        }

        private void loadSettings(@NotNull PROPS settings) throws DBException {
            configurator.loadSettings(settings);
        }

        private void saveSettings(@NotNull PROPS settings) {
            configurator.saveSettings(settings);
        }
    }
}
