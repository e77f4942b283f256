/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.*;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.*;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.*;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCSimpleExecutionContext;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.parser.SQLScriptParser;
import org.jkiss.dbeaver.model.struct.DBSSchema;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.editors.sql.suggestion.SQLSuggestionTextPainter;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL script editor bound to a connection. It marks statements naming tables the connection lacks
 * (problem markers with error annotations), offers the registered quick-assist processor (Ctrl+1) and
 * marker resolutions and the commands contributed to its context menu.
 */
public class SQLEditor extends EditorPart {
    private static final Log log = Log.getLog(SQLEditor.class);
    public static final String CONTEXT_MENU_ID = "#SQLEditorContext";
    public static final String QUICK_ASSIST_POINT = "org.jkiss.dbeaver.sql.quickAssist";
    private static final String ERROR_ANNOTATION = "org.eclipse.ui.workbench.texteditor.error";
    private static final Pattern TABLE_REFERENCE = Pattern.compile("(?i)\\b(?:from|join|update|into)\\s+([\\w.]+)");

    private final Document document = new Document();
    private final AnnotationModel annotationModel = new AnnotationModel();
    private DBPDataSourceContainer dataSourceContainer;
    private SQLEditorSourceViewer viewer;
    private SQLSuggestionTextPainter suggestionTextPainter;
    private DBCSimpleExecutionContext executionContext;
    private String validatedState;

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        if (input instanceof SQLEditorInput sqlInput) {
            dataSourceContainer = sqlInput.getDataSourceContainer();
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        viewer = new SQLEditorSourceViewer(this, parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.configure(new SourceViewerConfiguration() {
            @Override
            public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
                QuickAssistAssistant assistant = new QuickAssistAssistant();
                PluginXml.elements(QUICK_ASSIST_POINT).stream().findFirst().ifPresent(
                    e -> assistant.setQuickAssistProcessor((IQuickAssistProcessor) PluginXml.create(e, "class")));
                assistant.setInformationControlCreator(DefaultInformationControl::new);
                return assistant;
            }

            @Override
            public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
                return new DefaultTextHover(sourceViewer);
            }
        });
        viewer.setDocument(document, annotationModel);
        StyledText text = viewer.getTextWidget();
        text.setFont(JFaceResources.getTextFont());
        AnnotationPainter painter = new AnnotationPainter(viewer, new IAnnotationAccess() {
            public Object getType(Annotation annotation) {
                return annotation.getType();
            }

            public boolean isMultiLine(Annotation annotation) {
                return true;
            }

            public boolean isTemporary(Annotation annotation) {
                return false;
            }
        });
        painter.addAnnotationType(ERROR_ANNOTATION);
        painter.setAnnotationTypeColor(ERROR_ANNOTATION, text.getDisplay().getSystemColor(SWT.COLOR_RED));
        viewer.addPainter(painter);
        suggestionTextPainter = new SQLSuggestionTextPainter(text);
        document.addDocumentListener(new IDocumentListener() {
            public void documentAboutToBeChanged(DocumentEvent event) {
            }

            public void documentChanged(DocumentEvent event) {
                text.getDisplay().timerExec(400, () -> {
                    if (!text.isDisposed()) validate();
                });
            }
        });
        text.addListener(SWT.KeyDown, e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == '1') {
                viewer.doOperation(ISourceViewer.QUICK_ASSIST);
                e.doit = false;
            }
        });
        MenuManager menuManager = new MenuManager(CONTEXT_MENU_ID, CONTEXT_MENU_ID);
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this::fillContextMenu);
        text.setMenu(menuManager.createContextMenu(text));
        getSite().setSelectionProvider(viewer);
    }

    private void fillContextMenu(IMenuManager menu) {
        for (Element contribution : PluginXml.elements("org.eclipse.ui.menus")) {
            if (("popup:" + CONTEXT_MENU_ID).equals(contribution.getAttribute("locationURI"))) {
                for (Element command : PluginXml.children(contribution, "command")) {
                    String commandId = command.getAttribute("commandId");
                    String label = command.hasAttribute("label") ? command.getAttribute("label") : PluginXml.elements("org.eclipse.ui.commands").stream()
                        .filter(e -> commandId.equals(e.getAttribute("id"))).map(e -> e.getAttribute("name")).findFirst().orElse(commandId);
                    menu.add(action(label, () -> HostWorkbench.getInstance().executeCommand(commandId)));
                }
            }
        }
        menu.add(new Separator());
        menu.add(action("Quick Assist\tCtrl+1", () -> viewer.doOperation(ISourceViewer.QUICK_ASSIST)));
        int caret = viewer.getSelectedRange().x;
        for (Iterator<Annotation> it = annotationModel.getAnnotationIterator(); it.hasNext(); ) {
            if (it.next() instanceof MarkerAnnotation annotation) {
                Position position = annotationModel.getPosition(annotation);
                if (position != null && caret >= position.getOffset() && caret <= position.getOffset() + position.getLength()) {
                    addMarkerResolutions(menu, annotation.getMarker());
                }
            }
        }
    }

    private void addMarkerResolutions(IMenuManager menu, IMarker marker) {
        for (Element element : PluginXml.elements("org.eclipse.ui.ide.markerResolution")) {
            String type = element.getAttribute("markerType");
            try {
                if (!type.isEmpty() && !marker.isSubtypeOf(type)) {
                    continue;
                }
            } catch (CoreException e) {
                continue;
            }
            IMarkerResolutionGenerator generator = (IMarkerResolutionGenerator) PluginXml.create(element, "class");
            if (generator instanceof IMarkerResolutionGenerator2 generator2 && !generator2.hasResolutions(marker)) {
                continue;
            }
            for (IMarkerResolution resolution : generator.getResolutions(marker)) {
                menu.add(action(resolution.getLabel(), () -> resolution.run(marker)));
            }
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    private static Action action(String label, Body body) {
        return new Action(label) {
            @Override
            public void run() {
                try {
                    body.run();
                } catch (Exception e) {
                    DBWorkbench.getPlatformUI().showError(label, e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Sets a problem marker on every table name that the connection's schemas lack.
     */
    private void validate() {
        DBPDataSource dataSource = getDataSource();
        String state = document.get() + '\0' + System.identityHashCode(dataSource);
        if (state.equals(validatedState)) {
            return;
        }
        validatedState = state;
        for (Iterator<Annotation> it = annotationModel.getAnnotationIterator(); it.hasNext(); ) {
            if (it.next() instanceof MarkerAnnotation annotation) {
                try {
                    annotation.getMarker().delete();
                } catch (CoreException e) {
                    log.debug(e);
                }
            }
        }
        annotationModel.removeAllAnnotations();
        if (dataSource == null) {
            return;
        }
        for (SQLScriptElement statement : SQLScriptParser.parseScript(dataSource.getSQLDialect(), document.get())) {
            Matcher matcher = TABLE_REFERENCE.matcher(statement.getText());
            while (matcher.find()) {
                String name = matcher.group(1);
                if (!hasTable(dataSource, name)) {
                    int start = statement.getOffset() + matcher.start(1);
                    IMarker marker = SQLEditorUtils.createProblemMarker(((SQLEditorInput) getEditorInput()).getMarkerResource(),
                        "Table '" + name + "' not found in " + dataSourceContainer.getName(), start, start + name.length());
                    annotationModel.addAnnotation(new MarkerAnnotation(ERROR_ANNOTATION, marker), new Position(start, name.length()));
                }
            }
        }
    }

    private static boolean hasTable(DBPDataSource dataSource, String name) {
        String[] parts = name.split("\\.");
        for (DBSSchema schema : dataSource.getSchemas()) {
            if ((parts.length == 1 || schema.getName().equalsIgnoreCase(parts[parts.length - 2]))
                && schema.getTable(parts[parts.length - 1]) != null) {
                return true;
            }
        }
        return false;
    }

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    /** The live connection, or null when the editor has none or it is not connected. */
    public DBPDataSource getDataSource() {
        return dataSourceContainer == null ? null : dataSourceContainer.getDataSource();
    }

    public DBCSimpleExecutionContext getExecutionContext() {
        DBPDataSource dataSource = getDataSource();
        if (dataSource == null) {
            return null;
        }
        if (executionContext == null || executionContext.getDataSource() != dataSource) {
            executionContext = new DBCSimpleExecutionContext(dataSource);
        }
        return executionContext;
    }

    /**
     * The selected text, else the statement under the caret, else null.
     */
    public SQLScriptElement extractActiveQuery() {
        ITextSelection selection = (ITextSelection) viewer.getSelection();
        if (selection.getLength() > 0 && !selection.getText().isBlank()) {
            return new SQLScriptElement(selection.getText(), selection.getOffset(), selection.getLength());
        }
        DBPDataSource dataSource = getDataSource();
        return SQLScriptParser.parseQuery(dataSource, dataSource == null ? SQLDialect.BASIC : dataSource.getSQLDialect(),
            DBWorkbench.getPlatform().getPreferenceStore(), document.get(), selection.getOffset());
    }

    public SourceViewer getViewer() {
        return viewer;
    }

    public IDocument getDocument() {
        return document;
    }

    public ISelectionProvider getSelectionProvider() {
        return viewer;
    }

    public SQLSuggestionTextPainter getSuggestionTextPainter() {
        return suggestionTextPainter;
    }

    @Override
    public void setFocus() {
        if (viewer != null && !viewer.getTextWidget().isDisposed()) {
            viewer.getTextWidget().setFocus();
            validate();
        }
    }

    /**
     * Saving does nothing in this stub and isDirty always gives false, so edits in the document
     * are never written back to the script file, unlike DBeaver's SQL editor, which marks itself
     * dirty on edits and saves the script to its file.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
