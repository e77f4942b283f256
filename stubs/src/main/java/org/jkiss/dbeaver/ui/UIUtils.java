/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.services.IServiceLocator;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Widget helpers of the host, built from plain SWT.
 */
public class UIUtils {

    public static boolean isAvailable() {
        return Display.getCurrent() != null || HostWorkbench.getInstance() != null;
    }

    private static Display getDisplay() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    public static void asyncExec(Runnable runnable) {
        getDisplay().asyncExec(runnable);
    }

    public static void syncExec(Runnable runnable) {
        Display display = getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            display.syncExec(runnable);
        }
    }

    public static <T> T runWithMonitor(DBRRunnableWithReturn<T> runnable) throws DBException {
        return runnable.runTask(new VoidProgressMonitor());
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        HostWorkbench workbench = HostWorkbench.getInstance();
        return workbench == null ? null : workbench.getWindow();
    }

    /**
     * The service locator argument is ignored: the provider always comes from the single
     * HostWorkbench, or is null when there is none. The host application looks the provider up
     * through the locator it is given.
     */
    public static ISelectionProvider getSelectionProvider(IServiceLocator serviceLocator) {
        HostWorkbench workbench = HostWorkbench.getInstance();
        return workbench == null ? null : workbench.getSelectionProvider();
    }

    public static ColorRegistry getColorRegistry() {
        return JFaceResources.getColorRegistry();
    }

    public static int getFontHeight(Control control) {
        return getFontHeight(control.getFont());
    }

    public static int getFontHeight(Font font) {
        GC gc = new GC(getDisplay());
        try {
            gc.setFont(font);
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        return composite;
    }

    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return composite;
    }

    public static Composite createTitledComposite(Composite parent, String label, int columns, int gdStyle) {
        return createTitledComposite(parent, label, columns, gdStyle, SWT.DEFAULT, 1);
    }

    public static Composite createTitledComposite(Composite parent, String label, int columns, int gdStyle, int widthHint, int hSpan) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(label);
        group.setLayout(new GridLayout(columns, false));
        GridData gd = new GridData(gdStyle);
        gd.widthHint = widthHint;
        gd.horizontalSpan = hSpan;
        group.setLayoutData(gd);
        return group;
    }

    public static Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text == null ? "" : text);
        return label;
    }

    public static Label createControlLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text.endsWith(":") ? text : text + ":");
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return label;
    }

    public static Control createInfoLabel(Composite parent, String text) {
        return createInfoLabel(parent, text, GridData.FILL_HORIZONTAL, 1);
    }

    public static Control createInfoLabel(Composite parent, String text, int gdStyle, int hSpan) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        GridData gd = new GridData(gdStyle);
        gd.horizontalSpan = hSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Text createLabelText(Composite parent, String label, String value) {
        return createLabelText(parent, label, value, SWT.BORDER);
    }

    public static Text createLabelText(Composite parent, String label, String value, int style) {
        return createLabelText(parent, label, value, style, new GridData(GridData.FILL_HORIZONTAL));
    }

    public static Text createLabelText(Composite parent, String label, String value, int style, Object layoutData) {
        createControlLabel(parent, label);
        Text text = new Text(parent, style);
        text.setText(value == null ? "" : value);
        text.setLayoutData(layoutData);
        return text;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        return createLabelCombo(parent, label, null, style);
    }

    public static Combo createLabelCombo(Composite parent, String label, String tooltip, int style) {
        Label labelControl = createControlLabel(parent, label);
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (tooltip != null) {
            labelControl.setToolTipText(tooltip);
            combo.setToolTipText(tooltip);
        }
        return combo;
    }

    public static Spinner createLabelSpinner(Composite parent, String label, String tooltip, int value, int min, int max) {
        createControlLabel(parent, label).setToolTipText(tooltip);
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        spinner.setMinimum(min);
        spinner.setMaximum(max);
        spinner.setSelection(value);
        spinner.setToolTipText(tooltip);
        return spinner;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        return createCheckbox(parent, label, null, checked, 1);
    }

    public static Button createCheckbox(Composite parent, String label, String tooltip, boolean checked, int hSpan) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label);
        button.setSelection(checked);
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }
        GridData gd = new GridData();
        gd.horizontalSpan = hSpan;
        button.setLayoutData(gd);
        return button;
    }

    public static Button createRadioButton(Composite parent, String label, Object data, SelectionListener listener) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(label);
        button.setData(data);
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static Button createPushButton(Composite parent, String label, DBPImage image) {
        return createPushButton(parent, label, null, image, null);
    }

    public static Button createPushButton(Composite parent, String label, String tooltip, DBPImage image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        if (label != null) {
            button.setText(label);
        }
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }
        if (image != null) {
            button.setImage(DBeaverIcons.getImage(image));
        }
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static Button createDialogButton(Composite parent, String label, SelectionListener listener) {
        return createPushButton(parent, label, null, null, listener);
    }

    public static Button createDialogButton(Composite parent, String label, String tooltip, DBPImage image, SelectionListener listener) {
        return createPushButton(parent, label, tooltip, image, listener);
    }

    public static ToolItem createToolItem(ToolBar toolBar, String text, DBPImage image, SelectionListener listener) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        if (text != null) {
            item.setToolTipText(text);
        }
        if (image != null) {
            item.setImage(DBeaverIcons.getImage(image));
        }
        item.addSelectionListener(listener);
        return item;
    }

    public static Label createLineSeparator(Composite parent, int style) {
        return new Label(parent, SWT.SEPARATOR | style);
    }

    public static Link createLink(Composite parent, String text, SelectionListener listener) {
        Link link = new Link(parent, SWT.NONE);
        link.setText(text);
        link.addSelectionListener(listener);
        return link;
    }

    /**
     * A link that opens the preference page with that id: in the open preference dialog when there is one.
     */
    public static Link createPreferenceLink(Composite parent, String text, String pageId, Object pageContainer, Object data) {
        return createLink(parent, text, SelectionListener.widgetSelectedAdapter(e -> {
            var node = parent.getShell().getData() instanceof PreferenceDialog dialog
                ? dialog.getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).stream()
                    .filter(n -> pageId.equals(n.getId())).findFirst().orElse(null)
                : null;
            if (node != null) {
                ((PreferenceDialog) parent.getShell().getData()).getTreeViewer().setSelection(new StructuredSelection(node), true);
            } else if (HostWorkbench.getInstance() != null) {
                HostWorkbench.getInstance().openPreferences(pageId);
            }
        }));
    }

    public static void openWebBrowser(String url) {
        Program.launch(url);
    }

    public static void setClipboardContents(Display display, Transfer transfer, Object contents) {
        Clipboard clipboard = new Clipboard(display);
        try {
            clipboard.setContents(new Object[]{contents}, new Transfer[]{transfer});
        } finally {
            clipboard.dispose();
        }
    }

    public static void fixReadonlyTextBackground(Text text) {
        text.setBackground(text.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    public static void setControlVisible(Control control, boolean visible) {
        control.setVisible(visible);
        if (control.getLayoutData() instanceof GridData gd) {
            gd.exclude = !visible;
        }
        control.getParent().layout(true, true);
    }

    public static void updateDialogSize(Control control) {
        Shell shell = control.getShell();
        shell.layout(true, true);
        shell.setSize(shell.computeSize(Math.max(shell.getSize().x, SWT.DEFAULT), SWT.DEFAULT));
    }

    public static boolean confirmAction(Shell shell, String title, String message) {
        // When the system property host.headless is true, no dialog opens and the confirmation is
        // answered yes; the host application has no such switch and asks the user.
        if (Boolean.getBoolean("host.headless")) {
            HEADLESS_MESSAGES.add(title + ": " + message);
            return true;
        }
        return MessageDialog.openConfirm(shell, title, message);
    }

    /**
     * Messages and confirmations that were not shown because the system property host.headless is set
     * (confirmations are then answered yes).
     */
    public static final List<String> HEADLESS_MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public static int showMessageBox(Shell shell, String title, String message, int style) {
        // The headless path always returns SWT.OK, even when the style asks for SWT.YES | SWT.NO.
        // A caller that tests for SWT.YES therefore gets false here, where a shown box would
        // return the button pressed.
        if (Boolean.getBoolean("host.headless")) {
            HEADLESS_MESSAGES.add(title + ": " + message);
            return SWT.OK;
        }
        MessageBox box = new MessageBox(shell, style | SWT.OK);
        box.setText(title);
        box.setMessage(message == null ? "" : message);
        return box.open();
    }

    /**
     * Lets through digits only.
     */
    public static VerifyListener getIntegerVerifyListener(Locale locale) {
        return e -> e.doit = e.text.chars().allMatch(Character::isDigit);
    }

    /**
     * Lets through digits and the locale's decimal separator.
     */
    public static VerifyListener getNumberVerifyListener(Locale locale) {
        char separator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        return e -> e.doit = e.text.chars().allMatch(c -> Character.isDigit(c) || c == separator || c == '.');
    }

}
