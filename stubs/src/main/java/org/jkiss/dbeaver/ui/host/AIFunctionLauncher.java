/* Stand-in for the host application: the launcher's "Call AI function" entry (host-plugin.xml host.menus). It calls a
 * function of the internal toolbox as the host's AI assistant would: by id, with a parameter map and the current connection. */
package org.jkiss.dbeaver.ui.host;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AIFunctionLauncher implements Runnable {

    @Override
    public void run() {
        new FunctionDialog(HostWorkbench.getInstance().getShell()).open();
    }

    /**
     * Calls the function of the internal toolbox with the arguments (text values; "true"/"false" become booleans)
     * in the context of the connection (connected first; none when null).
     */
    public static AIFunctionResult call(String functionId, DBPDataSourceContainer connection, Map<String, String> values) throws Exception {
        AIToolbox toolbox = AIToolboxManager.getInstance().getToolbox(AIToolboxManager.INTERNAL_TOOLBOX_ID);
        AIFunctionDescriptor function = toolbox.getFunctionById(functionId);
        Map<String, Object> arguments = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            if (!value.isEmpty()) {
                arguments.put(name, "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
        });
        if (connection != null && !connection.isConnected()) {
            connection.connect(new VoidProgressMonitor(), true, true);
        }
        return toolbox.callFunction(new AIFunctionContext(connection), function, arguments);
    }

    private static class FunctionDialog extends Dialog {
        private final List<AIFunctionDescriptor> functions = AIToolboxManager.getInstance()
            .getToolbox(AIToolboxManager.INTERNAL_TOOLBOX_ID).getSupportedFunctions(AIFunctionPurpose.TOOL);
        private final List<DBPDataSourceContainer> connections = new ArrayList<>();
        private final Map<String, Text> parameterTexts = new LinkedHashMap<>();
        private Combo functionCombo;
        private Combo connectionCombo;
        private Composite parametersPanel;
        private Text resultText;
        private Link callbackLink;
        private AIFunctionResult lastResult;

        FunctionDialog(Shell shell) {
            super(shell);
            setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
            setBlockOnOpen(false);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Call AI function");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = UIUtils.createComposite((Composite) super.createDialogArea(parent), 2);
            area.setLayoutData(new GridData(GridData.FILL_BOTH));
            functionCombo = UIUtils.createLabelCombo(area, "Function", SWT.READ_ONLY | SWT.DROP_DOWN);
            functions.forEach(f -> functionCombo.add(f.getId() + " - " + f.getName()));
            connectionCombo = UIUtils.createLabelCombo(area, "Connection", SWT.READ_ONLY | SWT.DROP_DOWN);
            connectionCombo.add("(none)");
            connectionCombo.select(0);
            for (DBPDataSourceContainer ds : DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSourceRegistry().getDataSources()) {
                connections.add(ds);
                connectionCombo.add(ds.getName());
                if (connectionCombo.getSelectionIndex() == 0 && ds.isConnected()) {
                    connectionCombo.select(connections.size());
                }
            }
            parametersPanel = UIUtils.createComposite(area, 2);
            parametersPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            functionCombo.addListener(SWT.Selection, e -> showParameters());
            UIUtils.createDialogButton(area, "Call", null).addListener(SWT.Selection, e -> callFunction());
            callbackLink = new Link(area, SWT.NONE);
            callbackLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            callbackLink.addListener(SWT.Selection, e -> runCallback());
            resultText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalSpan = 2;
            gd.widthHint = 560;
            gd.heightHint = 260;
            resultText.setLayoutData(gd);
            if (!functions.isEmpty()) {
                functionCombo.select(0);
                showParameters();
            }
            return area;
        }

        private void showParameters() {
            for (Control control : parametersPanel.getChildren()) {
                control.dispose();
            }
            parameterTexts.clear();
            resultText.setText("");
            callbackLink.setText("");
            Map<String, Object> schema = functions.get(functionCombo.getSelectionIndex()).getInputSchema();
            if (schema.get("properties") instanceof Map<?, ?> properties) {
                properties.forEach((name, property) -> {
                    Text text = UIUtils.createLabelText(parametersPanel, String.valueOf(name), "");
                    text.setToolTipText(String.valueOf(((Map<?, ?>) property).get("description")));
                    parameterTexts.put(String.valueOf(name), text);
                });
            }
            parametersPanel.getShell().layout(true, true);
        }

        private void callFunction() {
            int index = connectionCombo.getSelectionIndex();
            Map<String, String> values = new LinkedHashMap<>();
            parameterTexts.forEach((name, text) -> values.put(name, text.getText().trim()));
            lastResult = null;
            try {
                lastResult = call(functions.get(functionCombo.getSelectionIndex()).getId(), index <= 0 ? null : connections.get(index - 1), values);
                resultText.setText(lastResult.getType() + ":\n" + lastResult.getValue());
            } catch (Exception e) {
                resultText.setText("Error: " + e.getMessage());
            }
            callbackLink.setText(lastResult == null || lastResult.getCallback() == null ? "" : "<a>" + lastResult.getValue() + "</a> (run again)");
            callbackLink.getParent().layout(true, true);
        }

        private void runCallback() {
            try {
                lastResult.getCallback().runTask(new VoidProgressMonitor());
            } catch (Exception e) {
                resultText.setText("Error: " + e.getMessage());
            }
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
        }

        @Override
        protected void buttonPressed(int buttonId) {
            close();
        }
    }
}
