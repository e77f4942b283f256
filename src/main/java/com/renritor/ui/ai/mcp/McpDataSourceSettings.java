/*
 * Builds the per-connection MCP section of a connection settings form. It contains a checkbox for
 * the connection's MCP flag, the shared server's status, this connection's endpoint URL, and a
 * dialog with client configuration snippets. The constructor reads the global ENABLED and PORT
 * preferences and derives the endpoint from the port plus a server id built from the project and
 * data source ids. createControls must run before load, save or a refresh, since those methods use
 * the widgets it creates. load and save move only the checkbox state to and from
 * AIContextSettingsDataSource.
 */
package com.renritor.ui.ai.mcp;

import com.renritor.model.ai.mcp.McpEmbeddedHttpServer;
import com.renritor.model.ai.mcp.McpServerId;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CInfoLabel;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.forms.UIPanelBuilder;
import org.jkiss.dbeaver.ui.forms.UIRowBuilder;

public final class McpDataSourceSettings {

    /**
     * Each entry holds the client name shown in the combo, the config file to edit, a text
     * template with one %s for the endpoint URL, and an optional command template. The order here
     * is the combo order, because updateSelectedSnippet indexes this array by the combo selection.
     */
    private static final McpClientSnippet[] CLIENT_SNIPPETS = {
        new McpClientSnippet(
            "Cursor",
            "mcp.json",
            "{\n  \"mcpServers\": {\n    \"dbeaver\": {\n      \"type\": \"http\",\n      \"url\": \"%s\"\n    }\n  }\n}",
            null
        ),
        new McpClientSnippet(
            "VS Code",
            "mcp.json",
            "{\n  \"servers\": {\n    \"dbeaver\": {\n      \"type\": \"http\",\n      \"url\": \"%s\"\n    }\n  }\n}",
            null
        ),
        new McpClientSnippet(
            "Claude Code",
            ".claude.json",
            "{\n  \"mcpServers\": {\n    \"dbeaver\": {\n      \"type\": \"http\",\n      \"url\": \"%s\"\n    }\n  }\n}",
            "claude mcp add dbeaver --transport http %s"
        ),
        new McpClientSnippet(
            "Claude Desktop",
            "claude_desktop_config.json",
            "{\n  \"mcpServers\": {\n    \"dbeaver\": {\n      \"command\": \"npx\",\n      \"args\": [\"mcp-remote@latest\", \"%s\", \"--allow-http\"]\n    }\n  }\n}",
            null
        ),
        new McpClientSnippet(
            "Zed",
            "settings.json",
            "{\n  \"context_servers\": {\n    \"dbeaver\": {\n      \"url\": \"%s\"\n    }\n  }\n}",
            null
        )
    };

    /**
     * Identifies this connection to the embedded server. It is built once in the constructor and
     * used only to derive the endpoint URL.
     */
    private final McpServerId serverId;

    /**
     * These fields are cached copies of the global server settings, refreshed by
     * loadServerSettings. The endpoint is what the text field, the copy button and the snippets
     * show.
     */
    private boolean serverEnabled;
    private String endpoint;

    private Button enableMcpCheck;
    private Composite serverControls;
    private Link snippetsLink;
    private CInfoLabel serverStatusLabel;
    private Text endpointText;
    private Button copyEndpointButton;
    /**
     * The snippet widgets are reassigned each time the snippets dialog builds its area, and they
     * refer to that dialog's controls.
     */
    private Composite snippetsGroup;
    private Combo clientCombo;
    private Label snippetFileLabel;
    private StyledText snippetText;
    private Composite commandPanel;
    private Text commandText;

    public McpDataSourceSettings(DBPDataSourceContainer dataSource) {
        this.serverId = new McpServerId(dataSource.getProject().getId(), dataSource.getId());
        loadServerSettings();
    }

    private void loadServerSettings() {
        var store = ModelPreferences.getPreferences();
        serverEnabled = store.getBoolean(McpServerPreferences.ENABLED);
        // The endpoint depends only on the port preference and serverId, so a port change needs
        // loadServerSettings to run again before the form shows it.
        endpoint = McpEmbeddedHttpServer.getEndpoint(store.getInt(McpServerPreferences.PORT), serverId);
    }

    public void createControls(Composite parent) {
        // The checkbox is assigned inside the builder callback, so enableMcpCheck is set only once
        // UIPanelBuilder.build returns. The lines below use it for the indent and the label width.
        var enableMcpControl = UIPanelBuilder.build(
            parent,
            panel -> panel.margins(0, 0)
                .row(row -> row.withHint(
                    AIUIAdvancedMessages.ai_mcp_server_enable_connection_tip,
                    (UIRowBuilder builder) -> builder.control(p -> enableMcpCheck = UIUtils.createCheckbox(
                        p,
                        AIUIAdvancedMessages.ai_mcp_server_connection_group_server,
                        false
                    ))
                ))
        );
        enableMcpControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The composite has three columns for the endpoint label, field and copy button. The
        // preference link, status label and snippets link each span all three.
        serverControls = UIUtils.createComposite(parent, 3);
        var serverControlsData = new GridData(GridData.FILL_HORIZONTAL);
        // The indent equals one font height of the checkbox, so the server block sits under the
        // checkbox.
        serverControlsData.horizontalIndent = UIUtils.getFontHeight(enableMcpCheck);
        serverControls.setLayoutData(serverControlsData);

        var preferencesLink = UIUtils.createPreferenceLink(
            serverControls,
            AIUIAdvancedMessages.ai_mcp_server_connection_server_preferences,
            McpServerPreferencePage.PAGE_ID,
            null,
            null
        );
        var preferencesData = new GridData(GridData.FILL_HORIZONTAL);
        preferencesData.horizontalSpan = 3;
        preferencesLink.setLayoutData(preferencesData);
        // Selecting the link also reloads the cached server settings and refreshes the status,
        // endpoint and enablement.
        preferencesLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> refreshServerSettings()));

        // The status text and icon follow the cached ENABLED value. When the server is on, the
        // message is bound with the current port; otherwise a disabled warning is shown. The width
        // hint is 30 checkbox font heights.
        serverStatusLabel = new CInfoLabel(
            serverControls,
            serverEnabled
                ? NLS.bind(
                    AIUIAdvancedMessages.ai_mcp_server_connection_server_running,
                    ModelPreferences.getPreferences().getInt(McpServerPreferences.PORT)
                )
                : AIUIAdvancedMessages.ai_mcp_server_connection_server_disabled,
            serverEnabled ? DBIcon.SMALL_INFO : DBIcon.SMALL_WARNING,
            UIUtils.getFontHeight(enableMcpCheck) * 30
        );
        ((GridData) serverStatusLabel.getLayoutData()).horizontalSpan = 3;

        Label endpointLabel = UIUtils.createControlLabel(serverControls, AIUIAdvancedMessages.ai_mcp_server_connection_endpoint);
        endpointLabel.setToolTipText(AIUIAdvancedMessages.ai_mcp_server_connection_endpoint_tip);

        endpointText = new Text(serverControls, SWT.BORDER | SWT.READ_ONLY);
        endpointText.setText(endpoint);
        endpointText.setToolTipText(AIUIAdvancedMessages.ai_mcp_server_connection_endpoint_tip);
        var endpointData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        // The width is 15 line heights, so a 16-pixel line height gives a 240-pixel hint.
        endpointData.widthHint = endpointText.getLineHeight() * 15;
        endpointText.setLayoutData(endpointData);
        UIUtils.fixReadonlyTextBackground(endpointText);

        copyEndpointButton = UIUtils.createPushButton(serverControls, WorkbenchMessages.Workbench_copy, null);
        // The lambda reads the endpoint field when clicked, so it copies the URL as it stands
        // after any refresh.
        copyEndpointButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copy(endpoint)));

        snippetsLink = UIUtils.createLink(
            serverControls,
            "<a>" + AIUIAdvancedMessages.ai_mcp_server_connection_snippets + "</a>",
            SelectionListener.widgetSelectedAdapter(e -> openSnippetsDialog())
        );
        var snippetsData = new GridData(GridData.FILL_HORIZONTAL);
        snippetsData.horizontalSpan = 3;
        snippetsLink.setLayoutData(snippetsData);

        // The listener is added only after all dependent widgets exist. The first updateEnablement
        // call then hides the server block, because the checkbox starts unchecked.
        enableMcpCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateEnablement()));
        updateEnablement();
    }

    public void load(AIContextSettingsDataSource settings) {
        // In SWT, setting the selection from code does not fire selection listeners, so enablement
        // is updated explicitly.
        enableMcpCheck.setSelection(settings.isMcpEnabled());
        updateEnablement();
    }

    public void save(AIContextSettingsDataSource settings) {
        // Only the connection flag is written back; the global server settings are stored by the
        // server preference page.
        settings.setMcpEnabled(enableMcpCheck.getSelection());
    }

    private void openSnippetsDialog() {
        // Anonymous dialog whose area is filled by createSnippetControls and whose only button is
        // a default Close button.
        var dialog = new BaseDialog(endpointText.getShell(), AIUIAdvancedMessages.ai_mcp_server_connection_snippets, null) {

            @Override
            protected Composite createDialogArea(Composite parent) {
                var composite = super.createDialogArea(parent);
                // snippetsGroup is kept so that updateSelectedSnippet can lay it out again when
                // the command row appears or disappears.
                snippetsGroup = UIUtils.createComposite(composite, 1);
                snippetsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
                createSnippetControls(snippetsGroup);
                return composite;
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
            }

            @Override
            protected void buttonPressed(int id) {
                if (id == IDialogConstants.CLOSE_ID) {
                    close();
                } else {
                    super.buttonPressed(id);
                }
            }
        };

        dialog.open();
    }

    private void createSnippetControls(Composite parent) {
        var clientPanel = UIUtils.createComposite(parent, 2);
        clientPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        UIUtils.createControlLabel(clientPanel, AIUIAdvancedMessages.ai_mcp_server_connection_snippet_client);
        clientCombo = new Combo(clientPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
        clientCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        // Items are added in CLIENT_SNIPPETS order, so each combo index is also the array index.
        for (var client : CLIENT_SNIPPETS) {
            clientCombo.add(client.name());
        }
        clientCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateSelectedSnippet()));

        snippetFileLabel = UIUtils.createLabel(parent, "");

        snippetText = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
        snippetText.setFont(JFaceResources.getTextFont());
        var snippetData = new GridData(GridData.FILL_BOTH);
        // The height hint fits 7 text lines plus trim, and the minimum height fits 5 lines. The
        // width is 30 line heights plus trim, so a 16-pixel line height gives 480 pixels of text
        // area before trim.
        snippetData.heightHint = snippetText.computeTrim(0, 0, 0, snippetText.getLineHeight() * 7).height;
        snippetData.minimumHeight = snippetText.computeTrim(0, 0, 0, snippetText.getLineHeight() * 5).height;
        snippetData.widthHint = snippetText.computeTrim(0, 0, snippetText.getLineHeight() * 30, 0).width;
        snippetText.setLayoutData(snippetData);

        var copySnippetButton = UIUtils.createPushButton(parent, WorkbenchMessages.Workbench_copy, null);
        copySnippetButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        copySnippetButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copy(snippetText.getText())));

        // This row is used only by clients with a command template, and updateSelectedSnippet
        // shows or hides it.
        commandPanel = UIUtils.createComposite(parent, 3);
        commandPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        UIUtils.createControlLabel(commandPanel, AIUIAdvancedMessages.ai_mcp_server_connection_snippet_command);
        commandText = new Text(commandPanel, SWT.BORDER | SWT.READ_ONLY);
        var commandData = new GridData(GridData.FILL_HORIZONTAL);
        commandData.widthHint = commandText.getLineHeight() * 30;
        commandText.setLayoutData(commandData);
        UIUtils.fixReadonlyTextBackground(commandText);
        var copyCommandButton = UIUtils.createPushButton(commandPanel, WorkbenchMessages.Workbench_copy, null);
        copyCommandButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copy(commandText.getText())));

        // Selecting from code does not fire the listener, so the first client's snippet is filled
        // in directly. This call must come after commandPanel and commandText exist, because
        // updateSelectedSnippet writes to them.
        clientCombo.select(0);
        updateSelectedSnippet();
    }

    private void updateSelectedSnippet() {
        var client = CLIENT_SNIPPETS[clientCombo.getSelectionIndex()];
        snippetFileLabel.setText(NLS.bind(AIUIAdvancedMessages.ai_mcp_server_connection_snippet_file, client.fileName()));
        // Each template has one %s, which is filled with the cached endpoint. For example, an
        // endpoint E produces a url line reading "url": "E".
        snippetText.setText(client.template().formatted(endpoint));

        var hasCommand = client.commandTemplate() != null;
        commandPanel.setVisible(hasCommand);
        ((GridData) commandPanel.getLayoutData()).exclude = !hasCommand;
        commandText.setText(hasCommand ? client.commandTemplate().formatted(endpoint) : "");
        snippetsGroup.layout(true, true);
    }

    private void updateEnablement() {
        // The checkbox decides whether the whole server block is visible. The server-wide ENABLED
        // preference decides whether the endpoint, copy button and snippets link can be used. For
        // example, a checked box with the server disabled shows the block with a warning and
        // greyed controls.
        var connectionEnabled = enableMcpCheck.getSelection();
        UIUtils.setControlVisible(serverControls, connectionEnabled);

        var enabled = serverEnabled && connectionEnabled;
        endpointText.setEnabled(enabled);
        copyEndpointButton.setEnabled(enabled);
        snippetsLink.setEnabled(enabled);

        // Lays out the shell around serverControls so that space opens or collapses when its
        // visibility changes.
        serverControls.getShell().layout(new Control[]{serverControls});
    }

    /**
     * Re-reads the preferences and updates the status text, icon, endpoint and enablement without
     * rebuilding any widget.
     */
    private void refreshServerSettings() {
        loadServerSettings();
        var port = ModelPreferences.getPreferences().getInt(McpServerPreferences.PORT);
        serverStatusLabel.setText(
            serverEnabled
                ? NLS.bind(AIUIAdvancedMessages.ai_mcp_server_connection_server_running, port)
                : AIUIAdvancedMessages.ai_mcp_server_connection_server_disabled
        );
        serverStatusLabel.setImage(serverEnabled ? DBIcon.SMALL_INFO : DBIcon.SMALL_WARNING);
        endpointText.setText(endpoint);
        updateEnablement();
    }

    private void copy(String text) {
        // Puts the text on the clipboard as plain text, using the endpoint field's display.
        UIUtils.setClipboardContents(endpointText.getDisplay(), TextTransfer.getInstance(), text);
    }

    /**
     * commandTemplate is null for clients without a command line, and that null hides the command
     * row.
     */
    private record McpClientSnippet(
        String name,
        String fileName,
        String template,
        @Nullable String commandTemplate
    ) {

    }
}
