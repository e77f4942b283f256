/*
 * Builds a preferences page where a user with configuration permission turns AI tool functions on
 * or off, manages external toolboxes reached over STDIO or HTTP, and picks which functions of each
 * toolbox are enabled and whether each one asks before running. Every edit goes into working
 * copies: externalToolboxes holds the toolbox list and toolboxFunctions holds per-toolbox settings
 * keyed by toolbox id, and only savePageState pushes them into the runtime settings and persists
 * them. The toolbox table drives the function tree: selecting a row sets selectedToolbox and
 * reloads the tree with that toolbox as input. Metadata for external toolboxes is fetched in
 * background jobs tracked by loadingToolboxIds, and each result comes back on the UI thread, where
 * the list entry is replaced and the table is rebuilt with the selection restored by id.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.AIBaseProFeatures;
import com.renritor.model.ai.registry.AIToolboxExternalDescriptor;
import com.renritor.model.ai.registry.AIToolboxExternalHttpDescriptor;
import com.renritor.model.ai.registry.AIToolboxExternalStdioDescriptor;
import com.renritor.model.ai.registry.mcp.McpClientFactory;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.ai.AIFunctionAllowMode;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionSettings;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionCategoryDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionInternalDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;
import org.jkiss.dbeaver.ui.internal.UIMessages;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.jkiss.utils.CommonUtils;

public class AIToolsPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {
    private static final Log log = Log.getLog(AIToolsPreferencePage.class);
    /**
     * Combo entries for the allow mode column; AllowModeEditingSupport maps index 0 to ASK and
     * index 1 to ALWAYS_ALLOW, so reordering this array would swap the meaning of the stored
     * choice.
     */
    private static final String[] ALLOW_MODE_LABELS = new String[]{
        AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_ask,
        AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_always_allow
    };

    public static final String PAGE_ID = "com.renritor.preferences.ai.tools";

    private final AIToolboxManager toolboxManager;
    /**
     * Toolbox looked up by the id "db" in the constructor; it is always listed first, always drawn
     * checked and grayed, and is the only toolbox whose functions are grouped under categories.
     * Parts of the function tree check it for null before grouping.
     */
    private final AIToolbox internalToolbox;
    /**
     * Working list of external toolboxes, in table order after the internal one. Entries are
     * replaced with set rather than changed in place when a dialog edit or a metadata load
     * finishes, so code holding an old instance must look it up again by toolbox id; the list is
     * written out only in savePageState.
     */
    private final List<EditableToolbox> externalToolboxes = new ArrayList<>();

    /**
     * Working copies of per-toolbox settings keyed by toolbox id; toolbox checkboxes, function
     * checkboxes and allow modes all edit these entries, and saveFunctionSettings copies them into
     * the runtime settings on OK or Apply. An entry follows its toolbox when the id changes in the
     * edit dialog and is dropped when the toolbox is deleted.
     */
    private final Map<String, AIFunctionSettings.ToolboxSettings> toolboxFunctions = new HashMap<>();
    /**
     * Ids of external toolboxes with a metadata job in flight. refreshToolboxMetadata uses the
     * result of add as a guard so a second request for the same id is ignored, and the id is
     * removed on the UI thread when the job's result is applied, also after a failed load.
     */
    private final Set<String> loadingToolboxIds = new HashSet<>();

    private Button functionsEnabledCheck;
    private Button encryptConfigCheck;
    private CheckboxTableViewer toolboxesViewer;
    private CheckboxTreeViewer functionsViewer;
    private Button editToolboxItem;
    private Button deleteToolboxItem;
    /**
     * Toolbox whose functions fill the tree, or null before the first refresh; since list entries
     * get replaced, refreshToolboxes re-resolves it by toolbox id rather than by identity.
     */
    private AIToolbox selectedToolbox;
    /**
     * Set by initializeState so the working copies are built and the background loads started only
     * once per page instance, even if createPreferenceContent runs again.
     */
    private boolean stateInitialized;

    /**
     * Resolves the assistant for the current workspace; both the toolbox manager and the internal
     * toolbox are fixed for the life of the page.
     */
    public AIToolsPreferencePage() {
        final AIAssistant assistant = AIAssistantRegistry.getInstance()
            .getAssistant(DBWorkbench.getPlatform().getWorkspace());
        this.toolboxManager = assistant.getToolboxManager();
        this.internalToolbox = toolboxManager.getToolbox("db");
    }

    @Override
    public void init(IWorkbench workbench) {

    }

    /**
     * The page element is the shared AI settings object; setElement ignores any element passed in.
     */
    @Override
    public IAdaptable getElement() {
        return AISettingsManager.getInstance().getSettings();
    }

    @Override
    public void setElement(IAdaptable iAdaptable) {

    }

    /**
     * Without the configuration realm permission only a message label is built and none of the
     * widget fields are set, which is why performOk, performApply and performDefaults check the
     * same permission before touching them.
     */
    @Override
    protected Control createPreferenceContent(final Composite parent) {
        if (!hasAccessToConfiguration()) {
            return UIUtils.createLabel(parent, UIMessages.preference_page_no_access);
        }

        final Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        functionsEnabledCheck = UIUtils.createCheckbox(
            composite,
            AIUIAdvancedMessages.ai_functions_preference_page_enable_functions_label,
            AIUIAdvancedMessages.ai_functions_preference_page_enable_functions_tip,
            false,
            1
        );
        // Toggling the master switch re-evaluates every row's status and greying, and turning it
        // on starts loads for enabled toolboxes that have no metadata yet.
        functionsEnabledCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateFunctionsActionEnablement()));

        // The encryption checkbox exists only in a non-distributed workbench; wherever it is read,
        // a null field counts as unchecked.
        if (!DBWorkbench.isDistributed()) {
            encryptConfigCheck = UIUtils.createCheckbox(
                composite,
                AIUIAdvancedMessages.ai_functions_preference_page_encrypt_config_label,
                AIUIAdvancedMessages.ai_functions_preference_page_encrypt_config_tip,
                false,
                1
            );
        }

        createHeader(composite);

        final CustomSashForm csf = new CustomSashForm(composite, SWT.VERTICAL);
        csf.setLayoutData(new GridData(GridData.FILL_BOTH));

        createToolboxSection(UIUtils.createPlaceholder(csf, 1));
        createFunctionsSection(UIUtils.createPlaceholder(csf, 1));

        // Gives the toolbox table about a third of the height and the function tree the rest.
        csf.setWeights(new int[]{35, 65});

        // Order matters: initializeState fills the toolbox list and working copies, loadState sets
        // the checkboxes from runtime settings, and refreshToolboxes can then fill the table and
        // select the first row, which in turn loads the function tree.
        try {
            initializeState();
            loadState();
            refreshToolboxes();
        } catch (final Exception e) {
            // A load failure leaves the controls in place and adds a label with the exception
            // message under them, so the page still opens.
            log.error("Error loading AI functions", e);
            UIUtils.createLabel(
                composite,
                NLS.bind(AIUIAdvancedMessages.ai_functions_preference_page_error_loading, e.getMessage())
            );
        }

        return composite;
    }

    /**
     * loadEditableToolboxes has to run first because copyCurrentFunctionSettings iterates the
     * displayed toolboxes, which include the external list. Loads started by loadEditableToolboxes
     * may already have created entries through getToolboxSettings; the copy step clears and
     * rebuilds them from the same runtime settings.
     */
    private void initializeState() {
        if (stateInitialized) {
            return;
        }
        loadEditableToolboxes();
        copyCurrentFunctionSettings();
        stateInitialized = true;
    }

    /**
     * Builds the title and the add, edit and delete buttons; edit and delete are kept in fields so
     * updateToolboxActionEnablement can enable them only for external toolboxes.
     */
    private void createHeader(final Composite parent) {
        final Composite headerComposite = UIUtils.createComposite(parent, 1);
        headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final Label titleLabel = UIUtils.createControlLabel(
            headerComposite,
            AIUIAdvancedMessages.ai_functions_preference_page_installed_tools_label
        );
        titleLabel.setFont(BaseThemeSettings.instance.baseFontBold);

        final Composite actionsComposite = UIUtils.createComposite(headerComposite, 4);
        actionsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        final Composite actionToolbar = UIUtils.createComposite(actionsComposite, 4);
        actionToolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        UIUtils.createPushButton(
            actionToolbar,
            AIUIAdvancedMessages.ai_functions_preference_page_add_toolbox_label,
            AIUIAdvancedMessages.ai_functions_preference_page_add_toolbox_label,
            UIIcon.ADD,
            SelectionListener.widgetSelectedAdapter(e -> addToolbox())
        );
        UIUtils.createLineSeparator(actionToolbar, SWT.VERTICAL);
        editToolboxItem = UIUtils.createPushButton(
            actionToolbar,
            null,
            AIUIAdvancedMessages.ai_functions_preference_page_edit_toolbox_label,
            UIIcon.EDIT,
            SelectionListener.widgetSelectedAdapter(e -> editSelectedToolbox())
        );
        deleteToolboxItem = UIUtils.createPushButton(
            actionToolbar,
            null,
            AIUIAdvancedMessages.ai_functions_preference_page_delete_toolbox_label,
            UIIcon.DELETE,
            SelectionListener.widgetSelectedAdapter(e -> deleteSelectedToolbox())
        );
    }

    private void createToolboxSection(final Composite parent) {
        toolboxesViewer = CheckboxTableViewer.newCheckList(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        toolboxesViewer.setContentProvider(ArrayContentProvider.getInstance());

        final Table table = toolboxesViewer.getTable();
        table.setLinesVisible(false);
        final GridData gd = new GridData(GridData.FILL_BOTH);
        // Asks for room for about six rows of text, measured from the table font.
        gd.heightHint = UIUtils.getFontHeight(table) * 6;
        table.setLayoutData(gd);

        createToolboxesColumns();
        // Tooltips for both columns come from the getToolTipText methods of their label providers.
        ColumnViewerToolTipSupport.enableFor(toolboxesViewer, ToolTip.NO_RECREATE);
        createToolboxContextMenu(table);

        // Any selection change, including the programmatic one in refreshToolboxes, points
        // selectedToolbox at the row and reloads the function tree; a non-toolbox element or an
        // empty selection sets it to null.
        ISelectionChangedListener selectionListener = event -> {
            final Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            selectedToolbox = element instanceof AIToolbox toolbox ? toolbox : null;
            refreshFunctions();
            updateToolboxActionEnablement();
        };
        toolboxesViewer.addSelectionChangedListener(selectionListener);

        // A right click selects the row under the pointer first, so the context menu, which is
        // built from selectedToolbox, acts on that row.
        table.addListener(SWT.MenuDetect, this::handleToolboxContextMenuDetect);

        // The internal toolbox is always drawn checked and grayed; other rows show the enabled
        // flag from their working copy, so a checkbox can be put back to the stored value by
        // refreshing the row.
        toolboxesViewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                return element == internalToolbox || getToolboxSettings((AIToolbox) element).isEnabled();
            }

            @Override
            public boolean isGrayed(Object element) {
                return element == internalToolbox;
            }
        });
        // The click has already changed the checkbox; setToolboxEnabled either stores the new
        // value or refreshes the row so the provider restores the old one.
        toolboxesViewer.addCheckStateListener(event -> {
            AIToolbox toolbox = (AIToolbox) event.getElement();
            setToolboxEnabled(toolbox, event.getChecked());
        });
    }

    /**
     * setRemoveAllWhenShown makes fillToolboxContextMenu rebuild the menu on every show, so its
     * items always follow the current selection.
     */
    private void createToolboxContextMenu(final Table table) {
        final MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this::fillToolboxContextMenu);
        table.setMenu(menuManager.createContextMenu(table));
    }

    private void handleToolboxContextMenuDetect(@NotNull final Event event) {
        final Table table = toolboxesViewer.getTable();
        // Menu-detect coordinates are in display space and are mapped to the table; a click below
        // the last row finds no item and leaves the selection as it was.
        final Point pt = table.toControl(new Point(event.x, event.y));
        final TableItem item = table.getItem(pt);
        if (item != null) {
            toolboxesViewer.setSelection(new StructuredSelection(item.getData()), true);
        }
    }

    /**
     * Adds edit, delete and refresh only for an external toolbox; for the internal row or no
     * selection the menu stays empty.
     */
    private void fillToolboxContextMenu(final IMenuManager manager) {
        if (!(selectedToolbox instanceof EditableToolbox)) {
            return;
        }

        manager.add(new Action(
            AIUIAdvancedMessages.ai_functions_preference_page_edit_label,
            DBeaverIcons.getImageDescriptor(UIIcon.EDIT)
        ) {
            @Override
            public void run() {
                editSelectedToolbox();
            }
        });
        manager.add(new Action(
            WorkbenchMessages.Workbench_delete,
            DBeaverIcons.getImageDescriptor(UIIcon.DELETE)
        ) {
            @Override
            public void run() {
                deleteSelectedToolbox();
            }
        });
        manager.add(new Separator());
        manager.add(new Action(
            AIUIAdvancedMessages.ai_functions_preference_page_refresh_label,
            DBeaverIcons.getImageDescriptor(UIIcon.REFRESH)
        ) {
            @Override
            public void run() {
                refreshSelectedToolbox();
            }
        });
    }

    private void createToolboxesColumns() {
        TableViewerColumn nameColumn = new TableViewerColumn(toolboxesViewer, SWT.LEFT);
        nameColumn.getColumn().setText(AIUIAdvancedMessages.ai_functions_preference_page_table_name_label);
        nameColumn.getColumn().setWidth(300);
        // Shows the display name, a suffix marking the internal toolbox and, once metadata is
        // there, enabled over visible function counts: a toolbox with five visible functions of
        // which three are enabled reads "name 3/5".
        nameColumn.setLabelProvider(new StyledCellLabelProvider(StyledCellLabelProvider.COLORS_ON_SELECTION) {
            @Override
            public void update(ViewerCell cell) {
                final Object element = cell.getElement();
                if (element instanceof AIToolbox toolbox) {
                    StyledString name = new StyledString(toolbox.getDisplayName());
                    if (toolbox == internalToolbox) {
                        name.append(" " + AIUIAdvancedMessages.ai_functions_preference_page_internal_toolbox_name, StyledString.QUALIFIER_STYLER);
                    }
                    if (isToolboxMetadataAvailable(toolbox)) {
                        name.append(
                            " " + getEnabledFunctionCount(toolbox)
                            + "/"
                            + getVisibleSupportedFunctions(toolbox).size(),
                            StyledString.QUALIFIER_STYLER
                        );
                    }
                    cell.setText(name.getString());
                    cell.setStyleRanges(name.getStyleRanges());
                    // Null restores the default foreground; greying follows the master checkbox
                    // rather than the stored setting, so it reacts before saving.
                    cell.setForeground(functionsEnabledCheck.getSelection() ? null : toolboxesViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                } else {
                    cell.setText("");
                    cell.setStyleRanges(null);
                }
            }

            @Override
            public String getToolTipText(Object element) {
                if (element == internalToolbox) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_internal_toolbox_tooltip;
                }
                if (element instanceof AIToolbox toolbox) {
                    return toolbox.getDescription();
                }
                return null;
            }
        });

        TableViewerColumn statusColumn = new TableViewerColumn(toolboxesViewer, SWT.LEFT);
        statusColumn.getColumn().setText(AIUIAdvancedMessages.ai_functions_preference_page_table_availability_label);
        statusColumn.getColumn().setWidth(180);
        // The first matching case wins: master switch off, toolbox unchecked (never for the
        // internal one), load in flight, save pending, load error or toolbox not accessible, no
        // visible tools, and only then available. For example, an unchecked toolbox whose load
        // failed still reads as not checked.
        statusColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                final AIToolbox toolbox = (AIToolbox) element;
                if (!functionsEnabledCheck.getSelection()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_tools_disabled_label;
                }
                if (toolbox != internalToolbox && !getToolboxSettings(toolbox).isEnabled()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_not_checked_label;
                }
                if (isToolboxLoading(toolbox)) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_loading_label;
                }
                if (isToolboxSavePending(toolbox)) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_pending_label;
                }
                if (isToolboxLoadError(toolbox) || !toolbox.isAccessible()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_unavailable_label;
                }
                if (getVisibleSupportedFunctions(toolbox).isEmpty()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_no_tools_label;
                }
                return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_available_label;
            }

            // Unlike the label, this tooltip returns the internal text before looking at the
            // master switch, and it shows the toolbox description once the toolbox is enabled.
            @Override
            public String getToolTipText(Object element) {
                if (element == internalToolbox) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_internal_toolbox_tooltip;
                }
                final AIToolbox toolbox = (AIToolbox) element;
                if (!functionsEnabledCheck.getSelection()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_tools_disabled_label;
                }
                if (!getToolboxSettings(toolbox).isEnabled()) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_toolbox_not_checked_tooltip;
                }
                return toolbox.getDescription();
            }
        });
    }

    /**
     * Builds the two-column tree: function names with icons, and an allow mode column edited
     * through a combo box.
     */
    private void createFunctionsSection(final Composite parent) {
        functionsViewer = new CheckboxTreeViewer(parent, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        final GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 50;

        final Tree tree = functionsViewer.getTree();
        tree.setLinesVisible(false);
        tree.setLayoutData(gd);

        TreeViewerColumn toolsColumn = new TreeViewerColumn(functionsViewer, SWT.LEFT);
        toolsColumn.getColumn().setText(AIUIAdvancedMessages.ai_functions_preference_page_functions_label);
        toolsColumn.getColumn().setWidth(350);
        toolsColumn.setLabelProvider(new FunctionsLabelProvider());

        TreeViewerColumn allowModeColumn = new TreeViewerColumn(functionsViewer, SWT.LEFT);
        allowModeColumn.getColumn().setText(AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_label);
        allowModeColumn.getColumn().setWidth(170);
        allowModeColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A row stands for one function or, for a category, all of its visible functions;
                // when those disagree the common mode is null and the cell reads as mixed, e.g.
                // one ASK and one ALWAYS_ALLOW function in a category. A row with no functions
                // also gets null and reads as mixed.
                final AIFunctionAllowMode mode = getCommonAllowMode(getFunctions(element));
                if (mode == null) {
                    return AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_mixed;
                }

                return switch (mode) {
                    case ASK -> AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_ask;
                    case ALWAYS_ALLOW -> AIUIAdvancedMessages.ai_functions_preference_page_allow_mode_always_allow;
                };
            }

            @Override
            public Color getForeground(Object element) {
                // Rows where every function skips confirmation, or that cover no function, are
                // greyed to match canEdit returning false for them.
                if (!isAllowModeEditable(element)) {
                    return functionsViewer.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
                }
                return super.getForeground(element);
            }
        });
        allowModeColumn.setEditingSupport(new AllowModeEditingSupport(functionsViewer));

        functionsViewer.setContentProvider(new FunctionsContentProvider());
        // Makes the viewer map elements to tree items through a hash table instead of searching
        // the items.
        functionsViewer.setUseHashlookup(true);
        functionsViewer.setCheckStateProvider(new FunctionsStateProvider());

        ColumnViewerToolTipSupport.enableFor(functionsViewer, ToolTip.NO_RECREATE);

        // A category check event is applied to each visible internal function of that category,
        // since categories only appear under the internal toolbox; both viewers are refreshed
        // afterwards so the category's check and grey state and the count in the toolbox table
        // follow.
        functionsViewer.addCheckStateListener(event -> {
            final Object element = event.getElement();
            final boolean checked = event.getChecked();
            if (element instanceof AIFunctionCategoryDescriptor cat) {
                // Apply the check state to all functions of that category
                for (final AIFunctionDescriptor fn : getVisibleSupportedFunctions(internalToolbox)) {
                    if (cat.getId().equals(fn.getCategoryId())) {
                        checkFunction(fn, checked);
                    }
                }
            } else if (element instanceof AIFunctionDescriptor fn) {
                checkFunction(fn, checked);
            }
            functionsViewer.refresh();
            toolboxesViewer.refresh();
        });
    }

    /**
     * If the master switch is off or the internal toolbox is clicked, the row is only refreshed,
     * which undoes the click on screen. A repeated value does nothing; otherwise the working copy
     * changes, the change is reported through the AI_MCP feature, and either the function tree or
     * only the control enablement is refreshed depending on whether the toolbox is the one shown.
     */
    private void setToolboxEnabled(AIToolbox toolbox, boolean enabled) {
        if (!functionsEnabledCheck.getSelection() || toolbox == internalToolbox) {
            toolboxesViewer.refresh(toolbox);
            return;
        }

        AIFunctionSettings.ToolboxSettings settings = getToolboxSettings(toolbox);
        if (settings.isEnabled() == enabled) {
            return;
        }
        settings.setEnabled(enabled);
        AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "updateState", "paramMCPEnabled", settings.isEnabled()));

        toolboxesViewer.refresh(toolbox);
        if (toolbox == selectedToolbox) {
            refreshFunctions();
        } else {
            updateControlEnablement();
        }

        // Enabling an external toolbox forces a new metadata load, so one that was disabled at
        // startup, and so skipped by scheduleToolboxMetadataLoading, gets its functions now.
        if (functionsEnabledCheck.getSelection() && enabled && toolbox instanceof EditableToolbox editableToolbox) {
            refreshToolboxMetadata(editableToolbox, true);
        }
    }

    /**
     * Rebuilds the external list from the stored configuration. Loads are keyed off the runtime
     * settings rather than the checkbox, because the checkbox is not yet set when initializeState
     * runs.
     */
    private void loadEditableToolboxes() {
        externalToolboxes.clear();
        externalToolboxes.addAll(McpConfigurationUtils.loadEditableToolboxes(toolboxManager, internalToolbox));
        if (toolboxManager.getFunctionSettings().isFunctionsEnabled()) {
            scheduleToolboxMetadataLoading();
        }
    }

    /**
     * Clearing the loading set first drops ids of earlier jobs; only enabled toolboxes with no
     * delegate yet are loaded, and without forcing, so a result arriving for an entry that
     * meanwhile got a delegate is discarded.
     */
    private void scheduleToolboxMetadataLoading() {
        loadingToolboxIds.clear();
        for (EditableToolbox toolbox : externalToolboxes) {
            if (getToolboxSettings(toolbox).isEnabled() && toolbox.getDelegate() == null) {
                refreshToolboxMetadata(toolbox, false);
            }
        }
    }

    /**
     * Only acts while the master switch is on. A toolbox with no working copy yet, such as a newly
     * added id, counts as enabled, so its metadata is fetched right away with a forced load.
     */
    private void refreshSelectedToolbox() {
        if (!functionsEnabledCheck.getSelection()) {
            return;
        }
        AIFunctionSettings.ToolboxSettings settings = toolboxFunctions.get(selectedToolbox.getToolboxId());
        if (settings == null || settings.isEnabled()) {
            if (selectedToolbox instanceof EditableToolbox editableToolbox) {
                refreshToolboxMetadata(editableToolbox, true);
            }
        }
    }

    /**
     * Returns at once if a load for this id is already running. Otherwise the id is marked as
     * loading and the viewers are refreshed so the status column shows it, then a job builds a
     * fresh runtime descriptor from the toolbox's configuration and initializes its metadata off
     * the UI thread. forceUpdate is passed through to decide whether the result may replace an
     * entry that changed meanwhile.
     */
    private void refreshToolboxMetadata(EditableToolbox toolbox, boolean forceUpdate) {
        if (!loadingToolboxIds.add(toolbox.getToolboxId())) {
            return;
        }
        if (toolboxesViewer != null && !toolboxesViewer.getControl().isDisposed()) {
            toolboxesViewer.refresh();
        }
        if (selectedToolbox != null && Objects.equals(selectedToolbox.getToolboxId(), toolbox.getToolboxId())) {
            refreshFunctions();
        }

        new AbstractJob("Load MCP metadata [" + toolbox.getToolboxId() + "]") {
            {
                // A system, non-user job runs without a progress dialog; failures surface in the
                // status column instead.
                setSystem(true);
                setUser(false);
            }

            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                // Exactly one of these two ends up set: the descriptor when its metadata
                // initialized, or an error text built from the descriptor's own message, the
                // exception message or, when that is empty, the toolbox id.
                AIToolbox resolvedToolbox = null;
                String loadError = null;
                try {
                    AIToolboxExternalDescriptor externalToolbox = createRuntimeToolbox(toolbox);
                    externalToolbox.initializeMetadata();
                    if (externalToolbox.isMetadataInitialized()) {
                        resolvedToolbox = externalToolbox;
                    } else {
                        loadError = NLS.bind(
                            AIUIAdvancedMessages.ai_functions_preference_page_toolbox_loading_error,
                            externalToolbox.getMetadataLoadError() != null ? externalToolbox.getMetadataLoadError() : toolbox.getToolboxId()
                        );
                    }
                } catch (Exception e) {
                    log.error("Error loading MCP metadata [" + toolbox.getToolboxId() + "]", e);
                    loadError = NLS.bind(
                        AIUIAdvancedMessages.ai_functions_preference_page_toolbox_loading_error,
                        CommonUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : toolbox.getToolboxId()
                    );
                }

                // Results go through the UI thread also on failure, so the loading id is cleared
                // either way; the job itself returns OK because errors are shown in the table.
                updateToolboxMetadataAsync(toolbox.getToolboxId(), resolvedToolbox, loadError, forceUpdate);
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /**
     * Each call builds a new descriptor from the toolbox's configuration map, with a new client
     * factory for the HTTP transport.
     */
    private AIToolboxExternalDescriptor createRuntimeToolbox(EditableToolbox toolbox) {
        return switch (toolbox.getTransport()) {
            case STDIO -> new AIToolboxExternalStdioDescriptor(
                toolboxManager,
                toolbox.getToolboxId(),
                toolbox.toConfigurationMap()
            );
            case HTTP -> new AIToolboxExternalHttpDescriptor(
                new McpClientFactory(),
                toolboxManager,
                toolbox.getToolboxId(),
                toolbox.toConfigurationMap()
            );
        };
    }

    /**
     * Runs on the UI thread, where the external list and the loading set are otherwise touched.
     * The loading id is removed before the disposal check, so it is cleared even when the page is
     * already closed. The entry is found by id because it may have been replaced or removed since
     * the job started.
     */
    private void updateToolboxMetadataAsync(
        String toolboxId,
        @Nullable AIToolbox resolvedToolbox,
        @Nullable String descriptionOverride,
        boolean forceUpdate
    ) {
        UIUtils.asyncExec(() -> {
            loadingToolboxIds.remove(toolboxId);
            if (toolboxesViewer == null || toolboxesViewer.getControl().isDisposed()) {
                return;
            }

            for (int i = 0; i < externalToolboxes.size(); i++) {
                EditableToolbox current = externalToolboxes.get(i);
                if (Objects.equals(current.getToolboxId(), toolboxId)) {
                    // A non-forced result is thrown away when the entry already has a delegate or
                    // is waiting for a save, so a startup load does not overwrite newer state; a
                    // forced result always replaces the entry, including with a failed load.
                    if ((!forceUpdate && current.getDelegate() != null)
                        || (!forceUpdate && Objects.equals(
                            current.getDescription(),
                            AIUIAdvancedMessages.ai_functions_preference_page_toolbox_pending_tooltip
                        ))
                    ) {
                        break;
                    }
                    EditableToolbox updatedToolbox = current.withDelegate(resolvedToolbox, descriptionOverride);
                    externalToolboxes.set(i, updatedToolbox);
                    break;
                }
            }
            // The table is rebuilt even when no entry matched, so the loading status disappears
            // from the row.
            refreshToolboxes();
        });
    }

    private boolean isToolboxLoading(AIToolbox toolbox) {
        return loadingToolboxIds.contains(toolbox.getToolboxId());
    }

    /**
     * A save-pending toolbox has no delegate and carries the pending tooltip text as its
     * description; that text is the only marker, so changing the message would change what this
     * check matches.
     */
    private boolean isToolboxSavePending(AIToolbox toolbox) {
        return toolbox instanceof EditableToolbox editableToolbox
            && editableToolbox.getDelegate() == null
            && Objects.equals(
            editableToolbox.getDescription(),
            AIUIAdvancedMessages.ai_functions_preference_page_toolbox_pending_tooltip
        );
    }

    /**
     * Any external toolbox without metadata that is neither loading nor pending counts as failed,
     * including one never loaded because it is disabled.
     */
    private boolean isToolboxLoadError(AIToolbox toolbox) {
        return toolbox instanceof EditableToolbox editableToolbox
            && editableToolbox.getDelegate() == null
            && !isToolboxLoading(toolbox)
            && !isToolboxSavePending(toolbox);
    }

    /**
     * Non-editable toolboxes, such as the internal one, always have their functions at hand;
     * external ones only after a delegate is set.
     */
    private boolean isToolboxMetadataAvailable(AIToolbox toolbox) {
        return !(toolbox instanceof EditableToolbox editableToolbox) || editableToolbox.getDelegate() != null;
    }

    /**
     * Fresh list each call with the internal toolbox first, so it is the first row and the default
     * selection.
     */
    private List<AIToolbox> getAllDisplayedToolboxes() {
        final List<AIToolbox> toolboxes = new ArrayList<>(externalToolboxes.size() + 1);
        toolboxes.add(internalToolbox);
        toolboxes.addAll(externalToolboxes);
        return toolboxes;
    }

    /**
     * The previous selection is remembered by id and restored after the new input is set; if its
     * toolbox is gone, as after a delete, the first row, the internal toolbox, is selected.
     * Restoring by id also picks up the replacement instance, e.g. after a metadata load swapped
     * the entry for one with a delegate.
     */
    private void refreshToolboxes() {
        final List<AIToolbox> toolboxes = getAllDisplayedToolboxes();
        final String selectedToolboxId = selectedToolbox == null ? null : selectedToolbox.getToolboxId();
        toolboxesViewer.setInput(toolboxes);
        if (!toolboxes.isEmpty()) {
            if (CommonUtils.isEmpty(selectedToolboxId) || toolboxes.stream().noneMatch(t -> Objects.equals(t.getToolboxId(), selectedToolboxId))) {
                selectedToolbox = toolboxes.getFirst();
            } else {
                selectedToolbox = toolboxes.stream().filter(t -> Objects.equals(t.getToolboxId(), selectedToolboxId)).findFirst().orElse(toolboxes.getFirst());
            }
            // Passing true scrolls the restored row into view.
            toolboxesViewer.setSelection(new StructuredSelection(selectedToolbox), true);
        } else {
            selectedToolbox = null;
        }
        refreshFunctions();
        updateToolboxActionEnablement();
    }

    /**
     * The tree input is the toolbox itself; the content provider turns it into categories or
     * functions, and expandAll opens every category.
     */
    private void refreshFunctions() {
        functionsViewer.setInput(selectedToolbox);
        functionsViewer.refresh();
        functionsViewer.expandAll();
        updateControlEnablement();
    }

    /**
     * Turning the master switch on starts forced loads for enabled external toolboxes that have no
     * metadata and no job running; then controls are re-enabled and every table label is updated,
     * since status text and greying depend on the switch.
     */
    private void updateFunctionsActionEnablement() {
        if (functionsEnabledCheck.getSelection()) {
            for (EditableToolbox toolbox : externalToolboxes) {
                if (toolbox.getDelegate() == null && getToolboxSettings(toolbox).isEnabled() && !loadingToolboxIds.contains(toolbox.getToolboxId())) {
                    refreshToolboxMetadata(toolbox, true);
                }
            }
        }
        updateControlEnablement();
        toolboxesViewer.refresh(true, true);
    }

    /**
     * The function tree is usable only when the master switch is on, a toolbox is selected and
     * enabled in its working copy, and its functions are known; the table follows the master
     * switch alone.
     */
    private void updateControlEnablement() {
        final boolean functionsEnabled = functionsEnabledCheck.getSelection();
        toolboxesViewer.getControl().setEnabled(functionsEnabled);
        final boolean toolboxEnabled = selectedToolbox != null && getToolboxSettings(selectedToolbox).isEnabled();
        functionsViewer.getControl().setEnabled(functionsEnabled && toolboxEnabled && isToolboxMetadataAvailable(selectedToolbox));
    }

    /**
     * Edit and delete apply only to external toolboxes; the null checks guard against calls when
     * the buttons were never created.
     */
    private void updateToolboxActionEnablement() {
        final boolean hasExternalSelection = selectedToolbox instanceof EditableToolbox;
        if (editToolboxItem != null) {
            editToolboxItem.setEnabled(hasExternalSelection);
        }
        if (deleteToolboxItem != null) {
            deleteToolboxItem.setEnabled(hasExternalSelection);
        }
    }

    /**
     * Cancelling the dialog changes nothing. A new toolbox is appended, selected and, while the
     * master switch is on, loaded at once; refreshToolboxes then shows it and reselects it by id.
     */
    private void addToolbox() {
        final EditableToolbox toolbox = openToolboxDialog(null);
        if (toolbox == null) {
            return;
        }
        AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "create"));
        externalToolboxes.add(toolbox);
        selectedToolbox = toolbox;
        refreshSelectedToolbox();
        refreshToolboxes();
    }

    /**
     * The dialog returns a new instance, which takes the old one's position. A changed id takes
     * the old working settings along, so enabled state and function choices survive a rename, and
     * the edited toolbox is then reloaded with force.
     */
    private void editSelectedToolbox() {
        if (!(selectedToolbox instanceof EditableToolbox editableToolbox)) {
            return;
        }

        final EditableToolbox updatedToolbox = openToolboxDialog(editableToolbox);
        if (updatedToolbox == null) {
            return;
        }

        final int index = externalToolboxes.indexOf(editableToolbox);
        // If the old entry is no longer found in the list, the edit is dropped.
        if (index < 0) {
            return;
        }

        if (!Objects.equals(editableToolbox.getToolboxId(), updatedToolbox.getToolboxId())) {
            AIFunctionSettings.ToolboxSettings oldSettings = toolboxFunctions.remove(editableToolbox.getToolboxId());
            if (oldSettings != null) {
                toolboxFunctions.put(updatedToolbox.getToolboxId(), oldSettings);
            }
        }
        externalToolboxes.set(index, updatedToolbox);
        selectedToolbox = updatedToolbox;
        refreshSelectedToolbox();
        refreshToolboxes();
    }

    /**
     * After confirmation the toolbox and its working settings are dropped; runtime settings and
     * stored configuration change only on save. Clearing the selection makes refreshToolboxes
     * select the first row.
     */
    private void deleteSelectedToolbox() {
        if (!(selectedToolbox instanceof EditableToolbox editableToolbox)) {
            return;
        }

        final String message = NLS.bind(
            AIUIAdvancedMessages.ai_functions_preference_page_delete_toolbox_message,
            editableToolbox.getToolboxId()
        );
        if (!UIUtils.confirmAction(
            getShell(),
            AIUIAdvancedMessages.ai_functions_preference_page_delete_toolbox_title,
            message
        )) {
            return;
        }

        AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "delete"));
        externalToolboxes.remove(editableToolbox);
        toolboxFunctions.remove(editableToolbox.getToolboxId());
        selectedToolbox = null;
        refreshToolboxes();
    }

    /**
     * Ids of every other external toolbox are passed as taken, leaving out the one being edited so
     * that keeping its id is allowed; null means the dialog was cancelled.
     */
    private EditableToolbox openToolboxDialog(@Nullable EditableToolbox sourceToolbox) {
        final Set<String> occupiedIds = new HashSet<>();
        for (EditableToolbox toolbox : externalToolboxes) {
            if (sourceToolbox != null && toolbox == sourceToolbox) {
                continue;
            }
            occupiedIds.add(toolbox.getToolboxId());
        }
        final McpConnectionDialog dialog = new McpConnectionDialog(getShell(), sourceToolbox, occupiedIds);
        if (dialog.open() != Window.OK) {
            return null;
        }
        return dialog.getResult();
    }

    /**
     * Settings are taken from the function's own toolbox, so category checks of internal functions
     * land on the internal toolbox's working copy.
     */
    private void checkFunction(final AIFunctionDescriptor fn, final boolean checked) {
        getToolboxSettings(fn.getToolbox()).setFunctionEnabled(fn, checked);
    }

    /**
     * The same permission gates building, saving and resetting the page.
     */
    private boolean hasAccessToConfiguration() {
        return DBWorkbench.getPlatform().getWorkspace().hasRealmPermission("configuration-manager");
    }

    /**
     * Reads the runtime settings, not the working copies, so the checkboxes show the saved state
     * when the page opens.
     */
    private void loadState() {
        final boolean functionsEnabled = toolboxManager.getFunctionSettings().isFunctionsEnabled();
        functionsEnabledCheck.setSelection(functionsEnabled);
        final boolean encrypted = toolboxManager.getFunctionSettings().isMcpConfigEncrypted();
        if (encryptConfigCheck != null) {
            encryptConfigCheck.setSelection(encrypted);
        }
        updateControlEnablement();
    }

    /**
     * Builds a new ToolboxSettings from each toolbox's runtime settings; page edits go to these
     * objects until saveFunctionSettings writes them back field by field.
     */
    private void copyCurrentFunctionSettings() {
        toolboxFunctions.clear();
        for (AIToolbox toolbox : getAllDisplayedToolboxes()) {
            toolboxFunctions.put(toolbox.getToolboxId(), new AIFunctionSettings.ToolboxSettings(toolboxManager.getFunctionSettings().getToolboxSettings(toolbox)));
        }
    }

    /**
     * Each displayed toolbox gets a ToolboxSettings from the no-argument constructor; toolboxes
     * seen later still get entries built from runtime settings through getToolboxSettings.
     */
    private void resetFunctionSettingsToDefaults() {
        toolboxFunctions.clear();
        for (AIToolbox toolbox : getAllDisplayedToolboxes()) {
            toolboxFunctions.put(toolbox.getToolboxId(), new AIFunctionSettings.ToolboxSettings());
        }
    }

    /**
     * Creates a working copy on first use for a toolbox id not seen yet, for example one added
     * through the dialog, and returns the same entry afterwards, so every caller edits one object
     * per id.
     */
    private AIFunctionSettings.ToolboxSettings getToolboxSettings(AIToolbox toolbox) {
        return toolboxFunctions.computeIfAbsent(
            toolbox.getToolboxId(),
            key -> new AIFunctionSettings.ToolboxSettings(toolboxManager.getFunctionSettings().getToolboxSettings(toolbox))
        );
    }

    /**
     * Counts visible functions whose working copy marks them enabled; e.g. five visible functions
     * with two disabled gives 3 for the "3/5" label.
     */
    private long getEnabledFunctionCount(AIToolbox toolbox) {
        return getVisibleSupportedFunctions(toolbox).stream()
            .filter(function -> getToolboxSettings(function.getToolbox()).isFunctionEnabled(function))
            .count();
    }

    /**
     * Only non-system functions offered for the TOOL purpose are shown, counted or changed through
     * a category; the tree, the counts and the category logic all use this list.
     */
    private List<AIFunctionDescriptor> getVisibleSupportedFunctions(AIToolbox toolbox) {
        return toolbox.getSupportedFunctions(AIFunctionPurpose.TOOL).stream()
            .filter(descriptor -> !descriptor.isSystem())
            .toList();
    }

    /**
     * Returning false keeps the preference dialog open, which happens without permission or when
     * saving throws.
     */
    @Override
    public boolean performOk() {
        if (!hasAccessToConfiguration()) {
            return false;
        }
        return savePageState();
    }

    /**
     * Apply saves the same way but ignores the result; a failure is only logged.
     */
    @Override
    protected void performApply() {
        if (hasAccessToConfiguration()) {
            savePageState();
        }
    }

    /**
     * Writes the encryption flag, the function settings and the external toolbox list, then
     * reports the change and persists the AI settings; the first exception stops the sequence, is
     * logged and turns into false, so later steps are skipped.
     */
    private boolean savePageState() {
        try {
            toolboxManager.getFunctionSettings().setMcpConfigEncrypted(encryptConfigCheck != null && encryptConfigCheck.getSelection());
            saveFunctionSettings();
            toolboxManager.saveToolboxSettings(externalToolboxes);
            AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "configChange"));
            AISettingsManager.getInstance().saveSettings();
            return true;
        } catch (Exception e) {
            log.error("Failed to save AI function settings", e);
            return false;
        }
    }

    /**
     * Copies the master switch, the encryption flag and each displayed toolbox's working copy into
     * the runtime settings, field by field, before saving them; toolboxes deleted on the page are
     * not visited, so their runtime entries stay as they were.
     */
    private void saveFunctionSettings() throws DBException {
        final boolean functionsEnabled = functionsEnabledCheck.getSelection();
        final boolean encryptConfig = encryptConfigCheck != null && encryptConfigCheck.getSelection();

        AIFunctionSettings runtimeSettings = toolboxManager.getFunctionSettings();
        runtimeSettings.setFunctionsEnabled(functionsEnabled);
        runtimeSettings.setMcpConfigEncrypted(encryptConfig);

        for (AIToolbox toolbox : getAllDisplayedToolboxes()) {
            AIFunctionSettings.ToolboxSettings source = getToolboxSettings(toolbox);
            AIFunctionSettings.ToolboxSettings target = runtimeSettings.getToolboxSettings(toolbox);
            target.setEnabled(source.isEnabled());
            target.setEnabledFunctions(source.getEnabledFunctions());
            target.setDisabledFunctions(source.getDisabledFunctions());
            target.setAlwaysAllowedFunctions(source.getAlwaysAllowedFunctions());
            target.setAskFunctions(source.getAskFunctions());
        }

        toolboxManager.saveFunctionSettings();
    }

    /**
     * Maps a tree row to the functions it controls: a function to itself, a category to the
     * visible internal functions with that category id, and anything else, such as a toolbox, to
     * an empty list.
     */
    private List<AIFunctionDescriptor> getFunctions(final Object element) {
        if (element instanceof AIFunctionDescriptor function) {
            return List.of(function);
        }
        if (element instanceof AIFunctionCategoryDescriptor category && internalToolbox != null) {
            return getVisibleSupportedFunctions(internalToolbox).stream()
                .filter(other -> Objects.equals(category.getId(), other.getCategoryId()))
                .toList();
        }
        return List.of();
    }

    /**
     * Editable when at least one function still asks for confirmation; for a category with only
     * confirmation-free functions, or an empty list, the cell cannot be edited.
     */
    private boolean isAllowModeEditable(final Object element) {
        return getFunctions(element).stream().anyMatch(function -> !function.isOmitConfirmation());
    }

    /**
     * Returns the mode shared by all functions, or null when they differ or the list is empty; for
     * ASK, ASK, ALWAYS_ALLOW it holds ASK after two functions and returns null at the third.
     */
    private AIFunctionAllowMode getCommonAllowMode(final List<AIFunctionDescriptor> functions) {
        AIFunctionAllowMode commonMode = null;
        for (AIFunctionDescriptor function : functions) {
            final AIFunctionAllowMode mode = getToolboxSettings(function.getToolbox()).getFunctionAllowMode(function);
            if (commonMode == null) {
                commonMode = mode;
            } else if (commonMode != mode) {
                return null;
            }
        }
        return commonMode;
    }

    /**
     * Resets only the page: the master switch goes on, encryption off, and every working copy is
     * replaced with defaults. Nothing reaches the runtime settings until OK or Apply.
     */
    @Override
    protected void performDefaults() {
        if (!hasAccessToConfiguration()) {
            return;
        }

        functionsEnabledCheck.setSelection(true);
        if (encryptConfigCheck != null) {
            encryptConfigCheck.setSelection(false);
        }
        resetFunctionSettingsToDefaults();
        toolboxesViewer.refresh();
        refreshFunctions();

        super.performDefaults();
    }

    /**
     * Serves the function tree with the selected toolbox as input: the internal toolbox yields its
     * categories that contain at least one visible function, each category yields its functions,
     * and an external toolbox yields a flat list of functions.
     */
    private class FunctionsContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(final Object o) {
            return getChildren(o);
        }

        @Override
        public Object[] getChildren(final Object element) {
            if (element instanceof AIToolbox toolbox) {
                if (toolbox == internalToolbox) {
                    // Filtering by hasFunctions hides empty categories, so every category row has
                    // at least one function for the checkbox and allow mode logic.
                    return toolboxManager.getAllCategories().stream().filter(this::hasFunctions).toArray();
                }
                return getVisibleSupportedFunctions(toolbox).toArray();
            } else if (element instanceof AIFunctionCategoryDescriptor category) {
                if (internalToolbox != null) {
                    return getVisibleSupportedFunctions(internalToolbox).stream()
                        .filter(function -> Objects.equals(category.getId(), function.getCategoryId()))
                        .toArray();
                }
            }
            return new Object[0];
        }

        @Override
        public Object getParent(final Object element) {
            // Parents are derived from selectedToolbox, so the answer holds only for elements of
            // the toolbox currently shown; an internal function whose category id matches no
            // category maps to null.
            if (element instanceof AIFunctionDescriptor descriptor) {
                if (selectedToolbox == internalToolbox && descriptor.getCategoryId() != null) {
                    return toolboxManager.getAllCategories().stream().filter(category -> Objects.equals(category.getId(), descriptor.getCategoryId())).findFirst().orElse(null);
                }
                return selectedToolbox;
            } else if (element instanceof AIFunctionCategoryDescriptor) {
                return internalToolbox;
            }
            return null;
        }

        @Override
        public boolean hasChildren(final Object o) {
            // The internal toolbox always reports children, even if every category turns out
            // empty.
            if (o instanceof AIToolbox toolbox) {
                return toolbox == internalToolbox || !getVisibleSupportedFunctions(toolbox).isEmpty();
            } else if (o instanceof AIFunctionCategoryDescriptor category) {
                return hasFunctions(category);
            }
            return false;
        }

        private boolean hasFunctions(AIFunctionCategoryDescriptor category) {
            return internalToolbox != null
                && getVisibleSupportedFunctions(internalToolbox).stream()
                .anyMatch(function -> Objects.equals(category.getId(), function.getCategoryId()));
        }
    }

    /**
     * Holds no page state: categories get a folder icon, information functions an info icon and
     * others an execute icon, and functions not enabled by default are shown in italics.
     */
    private static class FunctionsLabelProvider extends CellLabelProvider {
        @Override
        public void update(ViewerCell cell) {
            final Object element = cell.getElement();
            if (element instanceof AIFunctionCategoryDescriptor c) {
                cell.setText(c.getName());
                cell.setImage(DBeaverIcons.getImage(DBIcon.TREE_FOLDER));
            } else if (element instanceof AIFunctionDescriptor f) {
                cell.setText(f.getName());
                cell.setImage(DBeaverIcons.getImage(f.getType() == AIFunctionType.INFORMATION ? DBIcon.TREE_INFO : UIIcon.SQL_EXECUTE));
                cell.setFont(f.isEnabledByDefault() ? BaseThemeSettings.instance.baseFont : BaseThemeSettings.instance.baseFontItalic);
            }
        }

        /**
         * For internal functions a user-facing description is preferred when present; otherwise
         * the description written for the AI is shown.
         */
        @Override
        public String getToolTipText(Object element) {
            if (element instanceof AIFunctionCategoryDescriptor c) {
                return c.getDescription();
            } else if (element instanceof AIFunctionDescriptor f) {
                if (f instanceof AIFunctionInternalDescriptor internalDescriptor) {
                    String userDescription = internalDescriptor.getUserDescription();
                    if (userDescription != null) {
                        return userDescription;
                    }
                }
                return f.getAiDescription();
            }
            return null;
        }
    }

    /**
     * A category is checked only when it has at least one visible function and all of them are
     * enabled, and grayed when enabled and disabled ones are mixed: two enabled and one disabled
     * give unchecked and grayed, three enabled give checked and not grayed.
     */
    private class FunctionsStateProvider implements ICheckStateProvider {
        @Override
        public boolean isChecked(Object element) {
            if (element instanceof AIFunctionDescriptor d) {
                return getToolboxSettings(d.getToolbox()).isFunctionEnabled(d);
            } else if (element instanceof AIFunctionCategoryDescriptor c && internalToolbox != null) {
                boolean hasFunctions = false;
                for (AIFunctionDescriptor descriptor : getVisibleSupportedFunctions(internalToolbox)) {
                    if (Objects.equals(c.getId(), descriptor.getCategoryId())) {
                        hasFunctions = true;
                        if (!getToolboxSettings(internalToolbox).isFunctionEnabled(descriptor)) {
                            return false;
                        }
                    }
                }
                return hasFunctions;
            }
            return false;
        }

        @Override
        public boolean isGrayed(Object element) {
            if (element instanceof AIFunctionCategoryDescriptor c && internalToolbox != null) {
                // Stops as soon as both states have been seen in the category.
                boolean checked = false, unchecked = false;
                for (AIFunctionDescriptor descriptor : getVisibleSupportedFunctions(internalToolbox)) {
                    if (Objects.equals(c.getId(), descriptor.getCategoryId())) {
                        if (getToolboxSettings(internalToolbox).isFunctionEnabled(descriptor)) {
                            checked = true;
                        } else {
                            unchecked = true;
                        }
                        if (checked && unchecked) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * One read-only combo editor serves every row; choice 1 maps to ALWAYS_ALLOW and anything else
     * to ASK, and a mixed category opens on ASK.
     */
    private class AllowModeEditingSupport extends EditingSupport {
        private final ComboBoxCellEditor editor;

        AllowModeEditingSupport(final ColumnViewer viewer) {
            super(viewer);
            // Built on the page's functionsViewer tree, which is assigned before this editing
            // support is created in createFunctionsSection.
            editor = new ComboBoxCellEditor(functionsViewer.getTree(), ALLOW_MODE_LABELS, SWT.READ_ONLY);
        }

        @Override
        protected CellEditor getCellEditor(final Object element) {
            return editor;
        }

        @Override
        protected boolean canEdit(final Object element) {
            return isAllowModeEditable(element);
        }

        @Override
        protected Object getValue(final Object element) {
            return getCommonAllowMode(getFunctions(element)) == AIFunctionAllowMode.ALWAYS_ALLOW ? 1 : 0;
        }

        @Override
        protected void setValue(final Object element, final Object value) {
            // The chosen mode is written to every function the row covers, including ones that
            // skip confirmation; only the function tree is refreshed afterwards.
            if (value instanceof Integer index) {
                final List<AIFunctionDescriptor> functions = getFunctions(element);
                final AIFunctionAllowMode mode = index.intValue() == 1
                    ? AIFunctionAllowMode.ALWAYS_ALLOW
                    : AIFunctionAllowMode.ASK;
                for (AIFunctionDescriptor function : functions) {
                    getToolboxSettings(function.getToolbox()).setFunctionAllowMode(function, mode);
                }
                functionsViewer.refresh();
            }
        }
    }

}
