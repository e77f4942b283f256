/* Stand-in for the host application: its main window (navigator, editors, views, menus), answered to the plug-in
 * through Proxy implementations of the Eclipse workbench window, page and part sites. */
package org.jkiss.dbeaver.ui.host;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.preference.*;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.jkiss.dbeaver.ui.navigator.PluginMenuContributions;
import org.w3c.dom.Element;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.List;

public class HostWorkbench {
    private static HostWorkbench instance;

    private final Display display;
    private final Shell shell;
    private final Map<String, CTabFolder> areas = new HashMap<>();
    private final Map<IWorkbenchPart, CTabItem> tabs = new LinkedHashMap<>();
    private final Map<IWorkbenchPart, ISelectionProvider> selectionProviders = new HashMap<>();
    private final Map<String, IViewPart> views = new LinkedHashMap<>();
    private final Map<String, IHandler> handlers = new HashMap<>();
    private final IWorkbenchWindow window;
    private final IWorkbenchPage page;
    private ToolItem chatToggle;
    private IWorkbenchPart activePart;
    private IEditorPart activeEditor;

    public static HostWorkbench getInstance() {
        return instance;
    }

    public HostWorkbench(Display display) {
        this.display = display;
        this.shell = new Shell(display);
        shell.setText("Host application - AI plug-in");
        shell.setLayout(new GridLayout(1, false));
        window = proxy(IWorkbenchWindow.class, this::windowCall);
        page = proxy(IWorkbenchPage.class, this::pageCall);
        instance = this;

        ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
        chatToggle = new ToolItem(toolBar, SWT.PUSH);
        chatToggle.setText("AI Chat");
        chatToggle.addListener(SWT.Selection, e -> showViewById("org.jkiss.dbeaver.ui.ai.chat.view"));
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        for (String area : new String[]{"left", "center", "right"}) {
            CTabFolder folder = new CTabFolder(sash, SWT.BORDER);
            folder.addListener(SWT.Selection, e -> {
                if (folder.getSelection() != null) {
                    activate((IWorkbenchPart) folder.getSelection().getData());
                }
            });
            folder.addListener(SWT.MouseDown, e -> {
                if (folder.getSelection() != null) {
                    activate((IWorkbenchPart) folder.getSelection().getData());
                }
            });
            areas.put(area, folder);
        }
        sash.setWeights(22, 48, 30);
        createMenus();
        installKeyBindings();
        shell.setSize(1380, 860);
        shell.addDisposeListener(e -> instance = null);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(HostWorkbench.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            switch (m.getName()) {
                case "equals": return p == args[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return type.getSimpleName() + " stand-in";
            }
            Object result = handler.invoke(p, m, args);
            // Any window, page or site method without its own case gets null here, turned into
            // false for boolean results and an empty array for array results. The Eclipse
            // workbench implements each of these methods. An unhandled method with another
            // primitive result, such as int, fails with a NullPointerException, since null cannot
            // be unboxed.
            if (result == null && m.getReturnType() == boolean.class) {
                return false;
            }
            if (result == null && m.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0);
            }
            return result;
        });
    }

    public Display getDisplay() {
        return display;
    }

    public Shell getShell() {
        return shell;
    }

    public IWorkbenchWindow getWindow() {
        return window;
    }

    public IWorkbenchPage getPage() {
        return page;
    }

    public void setChatToggleVisible(boolean visible) {
        if (!chatToggle.isDisposed()) {
            chatToggle.setEnabled(visible);
        }
    }

    public boolean isChatToggleVisible() {
        return chatToggle.getEnabled();
    }

    // ----- parts

    private Composite addTab(IWorkbenchPart part, String area) {
        CTabFolder folder = areas.get(area == null || !areas.containsKey(area) ? "center" : area);
        CTabItem item = new CTabItem(folder, area == null || "center".equals(area) ? SWT.CLOSE : SWT.NONE);
        item.setData(part);
        item.setText(part.getTitle() == null ? "" : part.getTitle());
        try {
        } catch (NullPointerException e) {
            // The parts' default icon comes from the running workbench, which this host does not have.
        }
        Composite composite = new Composite(folder, SWT.NONE);
        composite.setLayout(new FillLayout());
        item.setControl(composite);
        item.addDisposeListener(e -> partClosed(part));
        tabs.put(part, item);
        part.addPropertyListener((source, id) -> {
            if (id == IWorkbenchPartConstants.PROP_TITLE && !item.isDisposed()) {
                item.setText(part.getTitle());
            }
        });
        return composite;
    }

    private void partClosed(IWorkbenchPart part) {
        tabs.remove(part);
        views.values().remove(part);
        if (part == activeEditor) {
            activeEditor = null;
        }
        if (part == activePart) {
            activePart = null;
        }
        part.dispose();
    }

    /**
     * Opens an editor in a new tab of the editor area and activates it.
     */
    public void openEditor(IEditorPart editor, IEditorInput input) {
        try {
            editor.init(site(IEditorSite.class, editor, editor.getClass().getName()), input);
        } catch (PartInitException e) {
            throw new IllegalStateException(e);
        }
        editor.createPartControl(addTab(editor, "center"));
        tabs.get(editor).setText(editor.getTitle());
        activate(editor);
    }

    public void closeEditor(IEditorPart editor) {
        CTabItem item = tabs.get(editor);
        if (item != null) {
            item.dispose();
        }
    }

    public List<IEditorPart> getEditors() {
        return tabs.keySet().stream().filter(IEditorPart.class::isInstance).map(IEditorPart.class::cast).toList();
    }

    public List<IViewPart> getViews() {
        return new ArrayList<>(views.values());
    }

    public IEditorPart getActiveEditor() {
        return activeEditor;
    }

    public IWorkbenchPart getActivePart() {
        return activePart;
    }

    public void activate(IWorkbenchPart part) {
        if (part == null) {
            return;
        }
        activePart = part;
        if (part instanceof IEditorPart editor) {
            activeEditor = editor;
        }
        CTabItem item = tabs.get(part);
        if (item != null && !item.isDisposed() && item.getParent().getSelection() != item) {
            item.getParent().setSelection(item);
        }
        part.setFocus();
    }

    public IViewPart findView(String viewId) {
        return views.get(viewId);
    }

    /**
     * Shows the view registered under that id in host-plugin.xml or plugin.xml (org.eclipse.ui.views), creating it once.
     */
    public IViewPart showView(String viewId) throws PartInitException {
        IViewPart view = views.get(viewId);
        if (view == null) {
            Element element = PluginXml.elements("org.eclipse.ui.views").stream()
                .filter(e -> "view".equals(e.getTagName()) && viewId.equals(e.getAttribute("id")))
                .findFirst().orElseThrow(() -> new PartInitException("View '" + viewId + "' is not registered"));
            view = (IViewPart) PluginXml.create(element, "class");
            if (view instanceof org.eclipse.core.runtime.IExecutableExtension extension) {
                // As the workbench does: the registered name becomes the view's part name and title.
                try {
                    extension.setInitializationData(proxy(org.eclipse.core.runtime.IConfigurationElement.class, (p, m, a) ->
                        "getAttribute".equals(m.getName()) && element.hasAttribute((String) a[0]) ? element.getAttribute((String) a[0]) : null), "class", null);
                } catch (org.eclipse.core.runtime.CoreException e) {
                    throw new PartInitException(e.getStatus());
                }
            }
            view.init(site(IViewSite.class, view, viewId));
            views.put(viewId, view);
            view.createPartControl(addTab(view, element.getAttribute("location")));
            tabs.get(view).setText(view.getTitle() == null || view.getTitle().isEmpty() ? element.getAttribute("name") : view.getTitle());
        }
        activate(view);
        return view;
    }

    private void showViewById(String viewId) {
        try {
            showView(viewId);
        } catch (PartInitException e) {
            HostPlatform.getInstance().showError("Show view", e.getMessage());
        }
    }

    // ----- selection and commands

    public ISelectionProvider getSelectionProvider() {
        return activePart == null ? null : selectionProviders.get(activePart);
    }

    public ISelection getSelection() {
        ISelectionProvider provider = getSelectionProvider();
        return provider == null ? StructuredSelection.EMPTY : provider.getSelection();
    }

    /**
     * The evaluation context the host hands to handlers and property testers.
     */
    public EvaluationContext createEvaluationContext() {
        ISelection selection = getSelection();
        EvaluationContext context = new EvaluationContext(null,
            selection instanceof IStructuredSelection ss ? ss.toList() : List.of());
        // This context carries only the selection, shell, window, active editor and active part.
        // The Eclipse workbench also supplies further variables, such as the active part id, so
        // expressions that use them find nothing here.
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
        context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
        context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
        if (activeEditor != null) {
            context.addVariable(ISources.ACTIVE_EDITOR_NAME, activeEditor);
        }
        if (activePart != null) {
            context.addVariable(ISources.ACTIVE_PART_NAME, activePart);
        }
        return context;
    }

    /**
     * Runs the plug-in's handler registered for that command (org.eclipse.ui.handlers) in the current context.
     */
    public Object executeCommand(String commandId) throws Exception {
        Element element = PluginXml.elements("org.eclipse.ui.handlers").stream()
            .filter(e -> commandId.equals(e.getAttribute("commandId"))).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No handler for " + commandId));
        Element enabledWhen = PluginXml.children(element, "enabledWhen").stream().findFirst().orElse(null);
        if (enabledWhen != null && !PluginMenuContributions.evaluate(enabledWhen, activeEditor, Map.of())) {
            return null;
        }
        IHandler handler = handlers.computeIfAbsent(commandId, id -> (IHandler) PluginXml.create(element, "class"));
        // The event is built with a null command, so a handler calling getCommand() gets null. In
        // Eclipse it would get the Command being executed.
        return handler.execute(new ExecutionEvent(null, Map.of(), null, createEvaluationContext()));
    }

    private void runCommand(String commandId) {
        try {
            executeCommand(commandId);
        } catch (Exception e) {
            HostPlatform.getInstance().showError("Command", "Command '" + commandId + "' failed", e);
        }
    }

    public static String commandName(String commandId) {
        return PluginXml.elements("org.eclipse.ui.commands").stream()
            .filter(e -> commandId.equals(e.getAttribute("id"))).map(e -> e.getAttribute("name"))
            .findFirst().orElse(commandId);
    }

    private void installKeyBindings() {
        Map<KeyStroke, String> bindings = new HashMap<>();
        for (Element key : PluginXml.elements("org.eclipse.ui.bindings")) {
            try {
                // Only the first key stroke of each sequence is kept, so a multi-stroke binding
                // fires on its first stroke alone. Eclipse waits for the whole sequence.
                bindings.put(KeySequence.getInstance(key.getAttribute("sequence")).getKeyStrokes()[0], key.getAttribute("commandId"));
            } catch (Exception e) {
                HostPlatform.getInstance().showError("Key binding", key.getAttribute("sequence"), e);
            }
        }
        display.addFilter(SWT.KeyDown, event -> {
            if (event.widget instanceof Control control && control.getShell() != shell) {
                return;
            }
            KeyStroke stroke = SWTKeySupport.convertAcceleratorToKeyStroke(SWTKeySupport.convertEventToUnmodifiedAccelerator(event));
            String commandId = bindings.get(stroke);
            if (commandId != null) {
                event.doit = false;
                runCommand(commandId);
            }
        });
    }

    // ----- menus

    private Menu addMenu(Menu bar, String label) {
        MenuItem item = new MenuItem(bar, SWT.CASCADE);
        item.setText(label);
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(menu);
        return menu;
    }

    private static void addItem(Menu menu, String label, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private void createMenus() {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Map<String, Menu> menus = new LinkedHashMap<>();
        Menu file = addMenu(bar, "&File");
        menus.put("File", file);
        Menu windowMenu = addMenu(bar, "&Window");
        menus.put("Window", windowMenu);
        addItem(windowMenu, "Preferences...", () -> openPreferences(null));
        addItem(windowMenu, "Properties of the selection...", () -> openProperties(getSelection()));
        for (Element view : PluginXml.elements("org.eclipse.ui.views")) {
            addItem(windowMenu, "Show view: " + view.getAttribute("name"), () -> showViewById(view.getAttribute("id")));
        }
        Menu commands = addMenu(bar, "&Commands");
        for (Element handler : PluginXml.elements("org.eclipse.ui.handlers")) {
            String commandId = handler.getAttribute("commandId");
            addItem(commands, commandName(commandId), () -> runCommand(commandId));
        }
        for (Element item : PluginXml.elements("host.menus")) {
            Menu menu = menus.computeIfAbsent(item.getAttribute("menu"), name -> addMenu(bar, name));
            addItem(menu, item.getAttribute("label"), () -> {
                try {
                    ((Runnable) PluginXml.create(item, "class")).run();
                } catch (Exception e) {
                    HostPlatform.getInstance().showError(item.getAttribute("label"), "Failed", e);
                }
            });
        }
        addItem(file, "Exit", shell::close);
    }

    // ----- preferences and properties

    private static PreferenceManager createManager(List<Element> pages, Object element) {
        PreferenceManager manager = new PreferenceManager('/');
        Map<String, PreferenceNode> nodes = new LinkedHashMap<>();
        for (Element page : pages) {
            if (!"page".equals(page.getTagName())) {
                continue;
            }
            String id = page.getAttribute("id");
            nodes.put(id, new PreferenceNode(id) {
                @Override
                public void createPage() {
                    IPreferencePage prefPage = (IPreferencePage) PluginXml.create(page, "class");
                    prefPage.setTitle(page.getAttribute("name"));
                    if (prefPage instanceof IWorkbenchPreferencePage workbenchPage) {
                        // The page is initialised with null. The Eclipse workbench passes its
                        // IWorkbench, so a page that uses that argument gets null here.
                        workbenchPage.init(null);
                    }
                    if (prefPage instanceof IWorkbenchPropertyPage propertyPage) {
                        propertyPage.setElement(element instanceof IAdaptable adaptable ? adaptable : new IAdaptable() {
                            @Override
                            public <T> T getAdapter(Class<T> adapter) {
                                return adapter.isInstance(element) ? adapter.cast(element) : null;
                            }
                        });
                    }
                    setPage(prefPage);
                }

                @Override
                public String getLabelText() {
                    return page.getAttribute("name");
                }
            });
        }
        for (Element page : pages) {
            PreferenceNode node = nodes.get(page.getAttribute("id"));
            PreferenceNode parent = nodes.get(page.getAttribute("category"));
            if (node == null) {
                continue;
            }
            if (parent != null) {
                parent.add(node);
            } else {
                manager.addToRoot(node);
            }
        }
        return manager;
    }

    private int openDialog(PreferenceManager manager, String pageId, String title) {
        PreferenceDialog dialog = new HostPreferenceDialog(shell, manager) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText(title);
                newShell.setData(this);
            }
        };
        if (pageId != null) {
            dialog.setSelectedNode(pageId);
        }
        return dialog.open();
    }

    public int openPreferences(String pageId) {
        return openDialog(createManager(PluginXml.elements("org.eclipse.ui.preferencePages"), null), pageId, "Preferences");
    }

    /**
     * The property pages (org.eclipse.ui.propertyPages) for the first selected object.
     */
    public int openProperties(ISelection selection) {
        Object element = selection instanceof IStructuredSelection ss ? ss.getFirstElement() : null;
        if (element == null) {
            HostPlatform.getInstance().showError("Properties", "Select an object in the navigator first");
            return -1;
        }
        return openDialog(createManager(PluginXml.elements("org.eclipse.ui.propertyPages"), element), null, "Properties of " + element);
    }

    // ----- Proxies handed to the plug-in

    private <T extends IWorkbenchPartSite> T site(Class<T> type, IWorkbenchPart part, String id) {
        // A site answers only these calls. getService, getAdapter and every other method give
        // null, while an Eclipse part site supplies workbench services such as the handler
        // service.
        return proxy(type, (p, m, args) -> switch (m.getName()) {
            case "getShell" -> shell;
            case "getPage" -> page;
            case "getWorkbenchWindow" -> window;
            case "getPart" -> part;
            case "getId" -> id;
            case "getSelectionProvider" -> selectionProviders.get(part);
            case "setSelectionProvider" -> selectionProviders.put(part, (ISelectionProvider) args[0]);
            default -> null;
        });
    }

    private IWorkbenchPartReference reference(IWorkbenchPart part) {
        Class<? extends IWorkbenchPartReference> type = part instanceof IEditorPart ? IEditorReference.class : IViewReference.class;
        return proxy(type, (p, m, args) -> switch (m.getName()) {
            case "getPart", "getEditor", "getView" -> part;
            // An editor reference reports the editor's class name as its id. In Eclipse it reports
            // the id the editor is registered under.
            case "getId" -> part instanceof IViewPart view ? view.getViewSite().getId() : part.getClass().getName();
            case "getTitle", "getPartName" -> part.getTitle();
            case "getEditorInput" -> ((IEditorPart) part).getEditorInput();
            case "getPage" -> page;
            default -> null;
        });
    }

    private Object windowCall(Object proxy, java.lang.reflect.Method m, Object[] args) {
        return switch (m.getName()) {
            case "getActivePage" -> page;
            case "getPages" -> new IWorkbenchPage[]{page};
            case "getShell" -> shell;
            // The selection service here only answers getSelection. Added selection listeners are
            // never called, unlike in Eclipse, where they hear each selection change.
            case "getSelectionService" -> proxy(ISelectionService.class, (p, mm, a) ->
                "getSelection".equals(mm.getName()) ? getSelection() : null);
            default -> null;
        };
    }

    private Object pageCall(Object proxy, java.lang.reflect.Method m, Object[] args) throws PartInitException {
        return switch (m.getName()) {
            case "getWorkbenchWindow" -> window;
            case "getActiveEditor" -> activeEditor;
            case "getActivePart" -> activePart;
            case "getSelection" -> getSelection();
            case "getEditors" -> getEditors().toArray(new IEditorPart[0]);
            case "getEditorReferences" -> getEditors().stream().map(this::reference).toArray(IEditorReference[]::new);
            case "getViewReferences" -> views.values().stream().map(this::reference).toArray(IViewReference[]::new);
            case "findView" -> findView((String) args[0]);
            // Every method of this perspective descriptor gives null, so its id and label are
            // null. Eclipse returns the real open perspective.
            case "getPerspective" -> proxy(IPerspectiveDescriptor.class, (p, mm, a) -> null);
            // The overload with a secondary id and a mode also lands here. Those arguments are
            // ignored, so one view instance serves every secondary id, whereas Eclipse keeps a
            // separate instance for each.
            case "showView" -> showView((String) args[0]);
            // bringToTop also activates and focuses the part here. Eclipse only brings the part to
            // the front, without activating it.
            case "activate", "bringToTop" -> {
                activate((IWorkbenchPart) args[0]);
                yield null;
            }
            // The save argument is ignored and true is always returned. Eclipse asks whether to
            // save a dirty editor when save is true, and returns false if the user cancels.
            case "closeEditor" -> {
                closeEditor((IEditorPart) args[0]);
                yield true;
            }
            default -> null;
        };
    }
}
