/*
 * Edits one MCP toolbox connection in a modal dialog that offers two editors stacked in a
 * StackLayout: a form and raw JSON text. createDialogArea builds both editors, loads the starting
 * toolbox into the form and shows the form. Switching modes converts through EditableToolbox
 * without validation: form to rendered JSON, or parsed JSON back into the form, and the dialog
 * stays in the old mode if that fails. The form rebuilds its transport-specific widgets whenever
 * HTTP or stdio is picked, keeping typed text in String fields and table rows in lists that the
 * viewers edit in place. OK builds from the shown mode with validation, rejects ids in occupiedIds
 * and stores the result for getResult.
 */
package com.renritor.ui.ai.preferences;

import com.renritor.model.ai.registry.McpTransport;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.TextWithOpenFile;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * Dialog for editing a single MCP toolbox connection.
 */
final class McpConnectionDialog extends BaseDialog {

    /**
     * Width floor passed to Shell.setMinimumSize, while the 640 default only raises the first
     * computed width. The 80-pixel table height is used by the HTTP headers table, and the
     * 110-pixel height by the stdio arguments and environment tables.
     */
    private static final int DIALOG_MIN_WIDTH = 480;
    private static final int DIALOG_DEFAULT_WIDTH = 640;
    private static final int TEXT_FIELD_WIDTH_HINT = 320;
    private static final int COMPACT_TABLE_HEIGHT = 80;
    private static final int DEFAULT_TABLE_HEIGHT = 110;
    private static final int KEY_COLUMN_WIDTH = 140;
    private static final int VALUE_COLUMN_WIDTH = 180;
    private static final int SINGLE_VALUE_COLUMN_WIDTH = 320;

    /**
     * Starting state for the form. Its delegate and description are carried into every toolbox
     * built from the form or parsed from JSON.
     */
    private final EditableToolbox initialToolbox;
    /**
     * Ids that the confirmed toolbox must not use. okPressed compares them exactly against the
     * trimmed name.
     */
    private final Set<String> occupiedIds;

    /**
     * Stays null until okPressed succeeds, so a cancelled dialog reports null through getResult.
     */
    private EditableToolbox resultToolbox;

    private Button fieldsModeButton;
    private Button jsonModeButton;

    private Button httpTransportButton;
    private Button stdioTransportButton;
    private Text nameText;
    private Text urlText;
    private Text commandText;
    private TextWithOpenFile workingDirectoryText;
    private StyledText jsonText;
    private Composite modePanel;
    private StackLayout modeLayout;
    private Composite fieldsPanel;
    private Composite jsonPanel;
    private Composite transportPanel;
    /**
     * Decides which transport's widgets exist and which values syncCurrentTransportState copies.
     * loadToolboxIntoFields replaces this HTTP default before any widgets are built.
     */
    private McpTransport currentTransport = McpTransport.HTTP;
    /**
     * These widget references are nulled and recreated on every transport change, so they are null
     * for the transport that is not shown.
     */
    private TableViewer headersViewer;
    private TableViewer argumentsViewer;
    private TableViewer environmentViewer;

    /**
     * Text of the URL, command and working-directory fields, kept outside the widgets so it
     * survives when those widgets are disposed on a transport switch. For example, a URL typed
     * under HTTP is still there after a trip to stdio and back.
     */
    private String urlValue = "";
    private String commandValue = "";
    private String workingDirectoryValue = "";
    /**
     * Row models shared with the table viewers through setInput. They are created once and later
     * changed only with clear, addAll, set, add and remove, so each rebuilt viewer sees the same
     * list instance.
     */
    private List<Map.Entry<String, String>> headerEntries;
    private List<String> argumentEntries;
    private List<Map.Entry<String, String>> environmentEntries;

    /**
     * Creates the dialog.
     */
    McpConnectionDialog(Shell parentShell, @Nullable EditableToolbox sourceToolbox, @NotNull Set<String> occupiedIds) {
        // A null source selects the "new" title and an empty toolbox from fromToolbox(null).
        // Otherwise the dialog works on the result of sourceToolbox.copy() instead of the passed
        // object.
        super(parentShell, sourceToolbox == null
            ? AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_new_title
            : AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_edit_title, DBIcon.TREE_FOLDER);
        this.initialToolbox = sourceToolbox == null
            ? EditableToolbox.fromToolbox(null)
            : sourceToolbox.copy();
        this.occupiedIds = occupiedIds;
    }

    @Nullable
    EditableToolbox getResult() {
        return resultToolbox;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        // The order below matters: the mode panels create the entry lists and transport radios
        // that loadToolboxIntoFields fills, and switchToFieldsMode then gives the StackLayout its
        // first top control.
        Composite composite = super.createDialogArea(parent);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createModeSelector(composite);
        createModePanels(composite);
        loadToolboxIntoFields(initialToolbox);
        switchToFieldsMode();
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        createButton(
            parent,
            IDialogConstants.OK_ID,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_apply_button,
            true);
    }

    @Override
    protected Point getInitialSize() {
        // The preferred size of the built content, widened to at least 640. For example, a
        // computed width of 520 becomes 640, while a width of 700 is kept.
        Point initialSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        initialSize.x = Math.max(initialSize.x, DIALOG_DEFAULT_WIDTH);
        return initialSize;
    }

    @Override
    public void create() {
        // The shell only exists after super.create(), and forceResize then grows it to at least
        // the computed minimum.
        super.create();
        updateDialogMinimumSize(true);
    }

    private void createModeSelector(@NotNull Composite parent) {
        Composite row = UIUtils.createComposite(parent, 3);
        row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        UIUtils.createControlLabel(row,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_mode_label);

        Composite buttons = UIUtils.createComposite(row, 2);
        buttons.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

        fieldsModeButton = UIUtils.createRadioButton(
            buttons,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_mode_fields_label,
            null,
            null);
        // SWT sends selection events to the radio being cleared as well as to the one being set,
        // so the getSelection check lets only the newly chosen button act.
        fieldsModeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (fieldsModeButton.getSelection()) {
                switchToFieldsMode();
            }
        }));

        jsonModeButton = UIUtils.createRadioButton(
            buttons,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_mode_json_label,
            null,
            null);
        jsonModeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (jsonModeButton.getSelection()) {
                switchToJsonMode();
            }
        }));
    }

    /**
     * Both panels sit in one StackLayout and keep their widgets while hidden. Only topControl
     * decides which one shows, which is also how isJsonModeActive and isFieldsModeActive tell the
     * mode.
     */
    private void createModePanels(@NotNull Composite parent) {
        modePanel = new Composite(parent, SWT.NONE);
        modeLayout = new StackLayout();
        modePanel.setLayout(modeLayout);
        modePanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        fieldsPanel = UIUtils.createComposite(modePanel, 1);
        fieldsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        createFieldsPanel(fieldsPanel);

        jsonPanel = UIUtils.createComposite(modePanel, 1);
        jsonPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        createJsonPanel(jsonPanel);
    }

    /**
     * The name field built here is temporary: recreateTransportFields, which runs from
     * loadToolboxIntoFields, disposes everything in transportPanel and rebuilds the name field
     * together with the transport fields.
     */
    private void createFieldsPanel(@NotNull Composite parent) {
        Composite configurationPanel = UIUtils.createComposite(parent, 1);
        configurationPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite headerRow = UIUtils.createComposite(configurationPanel, 2);
        headerRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label titleLabel = new Label(headerRow, SWT.NONE);
        titleLabel.setText(AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_configuration_label);
        titleLabel.setFont(BaseThemeSettings.instance.baseFontBold);
        titleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        Composite transportSelector = UIUtils.createComposite(headerRow, 3);
        transportSelector.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        UIUtils.createControlLabel(transportSelector,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_transport_label);

        httpTransportButton = UIUtils.createRadioButton(
            transportSelector,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_transport_http_label,
            null,
            null);
        httpTransportButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (httpTransportButton.getSelection()) {
                switchTransport(McpTransport.HTTP);
            }
        }));

        stdioTransportButton = UIUtils.createRadioButton(
            transportSelector,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_transport_stdio_label,
            null,
            null);
        stdioTransportButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (stdioTransportButton.getSelection()) {
                switchTransport(McpTransport.STDIO);
            }
        }));

        transportPanel = UIUtils.createComposite(configurationPanel, 2);
        transportPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        nameText = createLabeledText(
            transportPanel,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_label);

        // The lists must exist before loadToolboxIntoFields fills them and before any table viewer
        // takes them as input.
        headerEntries = new ArrayList<>();
        argumentEntries = new ArrayList<>();
        environmentEntries = new ArrayList<>();
    }

    /**
     * Header edits go straight into headerEntries through the table's editing support, so only the
     * URL needs copying back in syncCurrentTransportState.
     */
    private void createHttpPanel(@NotNull Composite parent) {
        urlText = createLabeledText(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_server_url_label);
        headersViewer = createKeyValueTable(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_http_headers_label,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_key_column_label,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_value_column_label,
            headerEntries,
            COMPACT_TABLE_HEIGHT);
    }

    /**
     * Builds command, arguments, environment and working directory into the two-column panel.
     * Arguments and environment rows live in their lists, while command and working directory are
     * copied back by syncCurrentTransportState.
     */
    private void createStdioPanel(@NotNull Composite parent) {
        commandText = createLabeledText(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_command_label);
        argumentsViewer = createValuesTable(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_arguments_label,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_value_column_label,
            argumentEntries);
        environmentViewer = createKeyValueTable(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_environment_label,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_key_column_label,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_value_column_label,
            environmentEntries,
            DEFAULT_TABLE_HEIGHT);
        workingDirectoryText = createLabeledDirectoryField(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_working_directory_label);
    }

    private void createJsonPanel(@NotNull Composite parent) {
        Composite configurationPanel = UIUtils.createTitledComposite(
            parent,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_configuration_label,
            1,
            GridData.FILL_BOTH);

        jsonText = new StyledText(configurationPanel, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        jsonText.setFont(BaseThemeSettings.instance.monospaceFont);
        jsonText.setLayoutData(new GridData(GridData.FILL_BOTH));

        Link documentationLink = new Link(configurationPanel, SWT.NONE);
        // The label is wrapped in an anchor tag so that the whole text is the clickable part of
        // the Link and fires the selection listener.
        documentationLink.setText("<a>" + AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_documentation_label + "</a>");
        documentationLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(
            e -> ShellUtils.launchProgram(McpConfigurationUtils.DOCUMENTATION_URL))
        );
    }

    @NotNull
    private Text createLabeledText(@NotNull Composite parent, @NotNull String label) {
        createFieldLabel(parent, label, SWT.CENTER);
        Text text = new Text(parent, SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // The width hint sets the preferred width, and a minimum width of 0 lets the field shrink
        // below it when the dialog is narrowed.
        gridData.widthHint = TEXT_FIELD_WIDTH_HINT;
        gridData.minimumWidth = 0;
        text.setLayoutData(gridData);
        return text;
    }

    @NotNull
    private TextWithOpenFile createLabeledDirectoryField(@NotNull Composite parent, @NotNull String label) {
        createFieldLabel(parent, label, SWT.CENTER);
        // The dialog is switched to folder selection by setOpenFolder, so the "*" filter has no
        // effect on which folders can be picked.
        TextWithOpenFile text = new TextWithOpenFile(parent, label, new String[]{"*"});
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = TEXT_FIELD_WIDTH_HINT;
        gridData.minimumWidth = 0;
        text.setLayoutData(gridData);
        text.setOpenFolder(true);
        return text;
    }

    /**
     * Changes only the vertical alignment of the label's existing GridData. Tables pass TOP so the
     * label lines up with the first row, not with the middle of the table.
     */
    private void createFieldLabel(@NotNull Composite parent, @NotNull String label, int verticalAlignment) {
        Label controlLabel = UIUtils.createControlLabel(parent, label);
        GridData gridData = (GridData) controlLabel.getLayoutData();
        gridData.verticalAlignment = verticalAlignment;
    }

    /**
     * Builds a labelled two-column table whose rows are the given list. Cell edits replace the
     * entry at the row's index, the toolbar appends blank rows or removes the selected row, and
     * the viewer is refreshed after each change.
     */
    @NotNull
    private TableViewer createKeyValueTable(@NotNull Composite parent, @NotNull String label,
                                            @NotNull String keyColumnLabel, @NotNull String valueColumnLabel,
                                            @NotNull List<Map.Entry<String, String>> entries, int heightHint) {
        createFieldLabel(parent, label, SWT.TOP);

        Composite tableContainer = UIUtils.createComposite(parent, 1);
        tableContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

        TableViewer viewer = new TableViewer(tableContainer, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        // ArrayContentProvider reads the list each time the viewer is refreshed, so list changes
        // show up only after the refresh calls below.
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(entries);

        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        gridData.heightHint = heightHint;
        table.setLayoutData(gridData);

        TableViewerColumn keyColumn = new TableViewerColumn(viewer, SWT.LEFT);
        keyColumn.getColumn().setText(keyColumnLabel);
        keyColumn.getColumn().setWidth(KEY_COLUMN_WIDTH);
        keyColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return getEntryKey(element);
            }
        });
        // Cells can only be edited when the row is a Map.Entry. Each edit gets a new
        // TextCellEditor on this table.
        keyColumn.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(table);
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof Map.Entry<?, ?>;
            }

            @Override
            protected Object getValue(Object element) {
                return getEntryKey(element);
            }

            @Override
            protected void setValue(Object element, Object value) {
                // The row is found by position because two blank rows are equal. The pair is
                // replaced, not changed in place, since Map.entry rows are immutable. For example,
                // typing "Auth" into row 1 stores the pair ("Auth", old value) at index 1 and
                // reselects row 1.
                int index = getElementIndex(viewer, element);
                if (index >= 0 && index < entries.size()) {
                    Map.Entry<String, String> currentEntry = entries.get(index);
                    entries.set(index, new AbstractMap.SimpleEntry<>(CommonUtils.toString(value), currentEntry.getValue()));
                    viewer.refresh();
                    table.setSelection(index);
                }
            }
        });

        TableViewerColumn valueColumn = new TableViewerColumn(viewer, SWT.LEFT);
        valueColumn.getColumn().setText(valueColumnLabel);
        valueColumn.getColumn().setWidth(VALUE_COLUMN_WIDTH);
        valueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return getEntryValue(element);
            }
        });
        valueColumn.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(table);
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof Map.Entry<?, ?>;
            }

            @Override
            protected Object getValue(Object element) {
                return getEntryValue(element);
            }

            @Override
            protected void setValue(Object element, Object value) {
                int index = getElementIndex(viewer, element);
                if (index >= 0 && index < entries.size()) {
                    Map.Entry<String, String> currentEntry = entries.get(index);
                    // Same index-based replacement as the key column, keeping the key and setting
                    // the new value.
                    entries.set(index, new AbstractMap.SimpleEntry<>(currentEntry.getKey(), CommonUtils.toString(value)));
                    viewer.refresh();
                    table.setSelection(index);
                }
            }
        });

        // Added rows start as ("", ""), and toKeyValueMap drops them if they are still blank when
        // the toolbox is built. The new last row is selected, which enables the delete button.
        createTableToolbar(tableContainer, viewer, () -> {
            entries.add(Map.entry("", ""));
            viewer.refresh();
            table.setSelection(entries.size() - 1);
        }, () -> {
            // Deletion works on the table's selected index, and the range check ignores the case
            // where nothing is selected (-1).
            int index = table.getSelectionIndex();
            if (index >= 0 && index < entries.size()) {
                entries.remove(index);
                viewer.refresh();
            }
        });
        return viewer;
    }

    /**
     * The one-column version of createKeyValueTable for a list of strings. Rows are plain Strings,
     * so an edit is written back with entries.set.
     */
    @NotNull
    private TableViewer createValuesTable(@NotNull Composite parent, @NotNull String label,
                                          @NotNull String columnLabel, @NotNull List<String> entries) {
        createFieldLabel(parent, label, SWT.TOP);

        Composite tableContainer = UIUtils.createComposite(parent, 1);
        tableContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

        TableViewer viewer = new TableViewer(tableContainer, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(entries);

        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        gridData.heightHint = DEFAULT_TABLE_HEIGHT;
        table.setLayoutData(gridData);

        TableViewerColumn valueColumn = new TableViewerColumn(viewer, SWT.LEFT);
        valueColumn.getColumn().setText(columnLabel);
        valueColumn.getColumn().setWidth(SINGLE_VALUE_COLUMN_WIDTH);
        valueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof String value ? value : "";
            }
        });
        valueColumn.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(table);
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof String;
            }

            @Override
            protected Object getValue(Object element) {
                return element instanceof String value ? value : "";
            }

            @Override
            protected void setValue(Object element, Object value) {
                int index = getElementIndex(viewer, element);
                if (index >= 0 && index < entries.size()) {
                    // Strings are immutable, so the edited row is replaced in the list at the
                    // index found for it.
                    entries.set(index, CommonUtils.toString(value));
                    viewer.refresh();
                    table.setSelection(index);
                }
            }
        });

        // The new "" argument stays in argumentEntries, which buildToolboxFromFields passes on as
        // it is, unlike blank key/value rows.
        createTableToolbar(tableContainer, viewer, () -> {
            entries.add("");
            viewer.refresh();
            table.setSelection(entries.size() - 1);
        }, () -> {
            int index = table.getSelectionIndex();
            if (index >= 0 && index < entries.size()) {
                entries.remove(index);
                viewer.refresh();
            }
        });
        return viewer;
    }

    /**
     * Adds a toolbar with add and delete buttons under a table. Delete starts disabled and is then
     * enabled whenever the viewer has a selection.
     */
    private void createTableToolbar(@NotNull Composite parent, @NotNull TableViewer viewer,
                                    @NotNull Runnable onAdd, @NotNull Runnable onDelete) {
        ToolBar toolbar = new ToolBar(parent, SWT.HORIZONTAL | SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        UIUtils.createToolItem(toolbar, null, UIIcon.ROW_ADD,
            SelectionListener.widgetSelectedAdapter(e -> onAdd.run()));
        ToolItem deleteButton = UIUtils.createToolItem(toolbar, null, UIIcon.ROW_DELETE,
            SelectionListener.widgetSelectedAdapter(e -> onDelete.run()));
        deleteButton.setEnabled(false);

        viewer.addSelectionChangedListener(event ->
            deleteButton.setEnabled(!event.getSelection().isEmpty()));
    }

    /**
     * Returns -1 for a null element or one with no table row. Callers check this before touching
     * the list. Equal rows (two new blank ones) differ only by position, so the selected row, the
     * one being edited, comes first when it holds the element.
     */
    private static int getElementIndex(@NotNull TableViewer viewer, @Nullable Object element) {
        if (element == null) {
            return -1;
        }
        int selectionIndex = viewer.getTable().getSelectionIndex();
        // Checks the selected row first, so an edit on one of several equal rows (for example two
        // "" arguments) updates that row, not the first match.
        if (selectionIndex >= 0 && Objects.equals(viewer.getElementAt(selectionIndex), element)) {
            return selectionIndex;
        }
        // Fallback when the selection does not hold the element: testFindItem returns the viewer's
        // item for it, or a non-TableItem/null when there is none.
        Widget item = viewer.testFindItem(element);
        if (item instanceof TableItem) {
            return viewer.getTable().indexOf((TableItem) item);
        }
        return -1;
    }

    private void switchTransport(@NotNull McpTransport transport) {
        // Copies the visible values into the String fields while currentTransport still names the
        // old transport. Doing this after the assignment would read the wrong widgets and lose the
        // typed text.
        syncCurrentTransportState();

        currentTransport = transport;
        httpTransportButton.setSelection(transport == McpTransport.HTTP);
        stdioTransportButton.setSelection(transport == McpTransport.STDIO);
        // The panel gets new widgets of a different size, so the shell's minimum height is
        // computed again, without forcing a resize unless the shell is now too small.
        recreateTransportFields();
        updateDialogMinimumSize(false);
    }

    private void switchToFieldsMode() {
        // Only a switch from JSON needs parsing. On the first call from createDialogArea,
        // topControl is still null, so the form is simply shown.
        if (isJsonModeActive()) {
            try {
                // Parsed without validation so that incomplete JSON that still parses can be
                // edited in the form. A parse error keeps the JSON panel and puts the radio
                // buttons back to JSON.
                EditableToolbox toolbox = parseToolboxFromJson(false);
                loadToolboxIntoFields(toolbox);
            } catch (DBException e) {
                UIUtils.showMessageBox(
                    getShell(),
                    AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_json_error_title,
                    e.getMessage(),
                    SWT.ICON_ERROR);
                fieldsModeButton.setSelection(false);
                jsonModeButton.setSelection(true);
                return;
            }
        }

        fieldsModeButton.setSelection(true);
        jsonModeButton.setSelection(false);
        modeLayout.topControl = fieldsPanel;
        modePanel.layout(true, true);
    }

    private void switchToJsonMode() {
        // Already in JSON mode (or no mode yet): the existing text is kept instead of being
        // rendered again, so hand edits are not overwritten.
        if (!isFieldsModeActive()) {
            fieldsModeButton.setSelection(false);
            jsonModeButton.setSelection(true);
            modeLayout.topControl = jsonPanel;
            modePanel.layout(true, true);
            return;
        }

        try {
            // Built without validation, but toKeyValueMap can still throw, for example on a header
            // row with a value and a blank key. In that case the form stays shown and the radios
            // go back to fields.
            EditableToolbox toolbox = buildToolboxFromFields(false);
            jsonText.setText(McpConfigurationUtils.renderToolboxJson(toolbox));
        } catch (DBException e) {
            UIUtils.showMessageBox(
                getShell(),
                AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_json_error_title,
                e.getMessage(),
                SWT.ICON_ERROR);
            fieldsModeButton.setSelection(true);
            jsonModeButton.setSelection(false);
            return;
        }

        fieldsModeButton.setSelection(false);
        jsonModeButton.setSelection(true);
        modeLayout.topControl = jsonPanel;
        modePanel.layout(true, true);
    }

    private boolean isJsonModeActive() {
        return modeLayout != null && modeLayout.topControl == jsonPanel;
    }

    private boolean isFieldsModeActive() {
        // A null layout counts as fields mode. Once the layout exists with no top control, this
        // returns false, and isJsonModeActive returns false too.
        return modeLayout == null || modeLayout.topControl == fieldsPanel;
    }

    /**
     * Fills every transport's values, not only the current one's, so a later transport switch
     * shows what the source toolbox held. The lists are refilled in place so viewers created
     * afterwards keep the same list instances.
     */
    private void loadToolboxIntoFields(@NotNull EditableToolbox toolbox) {
        nameText.setText(toolbox.getToolboxId());
        urlValue = toolbox.getUrlValue();
        commandValue = toolbox.getCommandValue();
        workingDirectoryValue = toolbox.getWorkingDirectoryValue();

        headerEntries.clear();
        headerEntries.addAll(toolbox.getHeadersValue().entrySet());
        argumentEntries.clear();
        argumentEntries.addAll(toolbox.getArgumentsValue());
        environmentEntries.clear();
        environmentEntries.addAll(toolbox.getEnvironmentValue().entrySet());

        currentTransport = toolbox.getTransport();
        httpTransportButton.setSelection(currentTransport == McpTransport.HTTP);
        stdioTransportButton.setSelection(currentTransport == McpTransport.STDIO);
        recreateTransportFields();
        updateDialogMinimumSize(false);
    }

    private void recreateTransportFields() {
        // The name is read before disposal because nameText is among the disposed children and is
        // rebuilt below.
        String name = nameText.getText();
        for (Control child : transportPanel.getChildren()) {
            child.dispose();
        }

        // The references are cleared so that restore and sync skip widgets of the transport that
        // is no longer shown.
        urlText = null;
        commandText = null;
        workingDirectoryText = null;
        headersViewer = null;
        argumentsViewer = null;
        environmentViewer = null;

        Composite panel = UIUtils.createComposite(transportPanel, 2);
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        nameText = createLabeledText(
            panel,
            AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_name_label);
        nameText.setText(name);

        if (currentTransport == McpTransport.HTTP) {
            createHttpPanel(panel);
        } else {
            createStdioPanel(panel);
        }
        // Puts the saved String values into the new widgets. The viewers already received their
        // lists through setInput.
        restoreCurrentTransportState();
        // Layout runs from the inner panel out to the stack so that the new rows get space at
        // every level.
        transportPanel.layout(true, true);
        fieldsPanel.layout(true, true);
        modePanel.layout(true, true);
    }

    /**
     * Copies only the text fields of the current transport into the String fields. The other
     * transport's values are left as they were, and table rows need no copying because edits
     * already live in the lists.
     */
    private void syncCurrentTransportState() {
        if (currentTransport == McpTransport.HTTP) {
            if (urlText != null && !urlText.isDisposed()) {
                urlValue = urlText.getText();
            }
            return;
        }

        if (commandText != null && !commandText.isDisposed()) {
            commandValue = commandText.getText();
        }
        if (workingDirectoryText != null) {
            workingDirectoryValue = workingDirectoryText.getText();
        }
    }

    /**
     * Reverse of syncCurrentTransportState: writes the saved Strings into whichever transport
     * widgets were just created.
     */
    private void restoreCurrentTransportState() {
        if (currentTransport == McpTransport.HTTP) {
            if (urlText != null) {
                urlText.setText(urlValue);
            }
            if (headersViewer != null) {
                headersViewer.refresh();
            }
            return;
        }

        if (commandText != null) {
            commandText.setText(commandValue);
        }

        if (argumentsViewer != null) {
            argumentsViewer.refresh();
        }

        if (environmentViewer != null) {
            environmentViewer.refresh();
        }

        if (workingDirectoryText != null) {
            workingDirectoryText.setText(workingDirectoryValue);
        }
    }

    private void updateDialogMinimumSize(boolean forceResize) {
        // There is nothing to size before the shell exists or after it is gone.
        if (getShell() == null || getShell().isDisposed()) {
            return;
        }

        Shell shell = getShell();
        // The minimum height is the content's current preferred height, and the width floor stays
        // 480. For example, a 640x500 shell with a preferred height of 560 gets a 560 minimum
        // height and is resized to 640x560.
        Point preferredSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        int minWidth = DIALOG_MIN_WIDTH;
        int minHeight = preferredSize.y;

        shell.setMinimumSize(minWidth, minHeight);
        // The size only grows here: each side becomes the larger of its current value and the
        // minimum.
        if (forceResize || shell.getSize().x < minWidth || shell.getSize().y < minHeight) {
            shell.setSize(Math.max(shell.getSize().x, minWidth), Math.max(shell.getSize().y, minHeight));
        }
    }

    @Override
    protected void okPressed() {
        try {
            // The radio state picks the source. Both paths validate here, unlike the unvalidated
            // conversions used when switching modes.
            EditableToolbox toolbox = fieldsModeButton.getSelection()
                ? buildToolboxFromFields(true)
                : parseToolboxFromJson(true);
            // The comparison is exact on the trimmed id, so names that differ only in case or in
            // spaces inside are not caught here.
            if (occupiedIds.contains(toolbox.getToolboxId())) {
                UIUtils.showMessageBox(
                    getShell(),
                    AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_duplicate_name_title,
                    NLS.bind(
                        AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_duplicate_name_message,
                        toolbox.getToolboxId()),
                    SWT.ICON_ERROR);
                return;
            }

            // The stored result has a null delegate and the pending tooltip text, in place of the
            // delegate kept from initialToolbox.
            resultToolbox = toolbox.withDelegate(null,
                AIUIAdvancedMessages.ai_functions_preference_page_toolbox_pending_tooltip);
            super.okPressed();
        } catch (DBException e) {
            UIUtils.showMessageBox(
                getShell(),
                AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_validation_error_title,
                e.getMessage(),
                SWT.ICON_ERROR);
        }
    }

    @NotNull
    private EditableToolbox buildToolboxFromFields(boolean validate) throws DBException {
        // Pulls the visible text fields into urlValue, commandValue and workingDirectoryValue
        // first; otherwise the latest typing in the shown transport would be missed.
        syncCurrentTransportState();
        // Name, URL, command and working directory are trimmed, and argument strings are passed as
        // they stand. The transport is read from the HTTP radio, so any state other than HTTP
        // selected yields STDIO.
        EditableToolbox toolbox = new EditableToolbox(
            CommonUtils.notEmpty(nameText.getText()).trim(),
            httpTransportButton.getSelection() ? McpTransport.HTTP : McpTransport.STDIO,
            urlValue.trim(),
            toKeyValueMap(headerEntries),
            commandValue.trim(),
            argumentEntries,
            toKeyValueMap(environmentEntries),
            workingDirectoryValue.trim(),
            initialToolbox.getDelegate(),
            initialToolbox.getDescription());
        if (validate) {
            McpConfigurationUtils.validateToolbox(toolbox);
        }
        return toolbox;
    }

    @NotNull
    private EditableToolbox parseToolboxFromJson(boolean validate) throws DBException {
        // Delegate and description come from initialToolbox because they are passed separately
        // from the JSON text.
        return McpConfigurationUtils.parseToolboxJson(
            jsonText.getText(),
            initialToolbox.getDelegate(),
            initialToolbox.getDescription(),
            validate
        );
    }

    @NotNull
    private static Map<String, String> toKeyValueMap(@NotNull List<Map.Entry<String, String>> entries) throws DBException {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            String key = CommonUtils.notEmpty(entry.getKey()).trim();
            String value = CommonUtils.notEmpty(entry.getValue());
            // A row that is blank on both sides counts as an unused added row and is skipped. A
            // value with a blank key fails the whole build.
            if (CommonUtils.isEmpty(key) && CommonUtils.isEmpty(value)) {
                continue;
            }
            if (CommonUtils.isEmpty(key)) {
                throw new DBException(
                    AIUIAdvancedMessages.ai_functions_preference_page_connection_dialog_key_required_message);
            }
            // Duplicate keys keep the first position and the last value. For example, the rows
            // ("A","1"), ("",""), (" A ","2") become {A=2}.
            result.put(key, value);
        }
        return result;
    }

    @NotNull
    private static String getEntryKey(@NotNull Object element) {
        // Used by both the label and the editing support of the key column. Non-entry elements and
        // null keys are shown as "" instead of the text "null".
        return element instanceof Map.Entry<?, ?> entry
            ? CommonUtils.notEmpty(CommonUtils.toString(entry.getKey()))
            : "";
    }

    @NotNull
    private static String getEntryValue(@NotNull Object element) {
        return element instanceof Map.Entry<?, ?> entry
            ? CommonUtils.notEmpty(CommonUtils.toString(entry.getValue()))
            : "";
    }

}
