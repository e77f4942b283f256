/*
 * Handles an editor command that asks the AI assistant for an inline SQL completion at the caret
 * and draws it as gray ghost text. It resolves the editor, data source, caret model offset,
 * execution context and document, then parses the statement around the caret. The request runs in
 * a background job. Back on the UI thread, the hint is shown only if the text and caret are
 * unchanged; otherwise any old hint is removed. A missing piece ends the command early with
 * nothing shown.
 */
package com.renritor.ui.ai.commands;

import com.renritor.model.ai.assistant.AIAssistantPro;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.ai.AIAssistantRegistry;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.parser.SQLScriptParser;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.commands.AbstractSchemaHandler;
import org.jkiss.dbeaver.ui.editors.sql.ghost.TextRenderingUtils;
import org.jkiss.dbeaver.ui.editors.sql.suggestion.SQLSuggestionTextPainter;
import org.jkiss.utils.CommonUtils;

public class SQLEditorHandlerGhostTextKey extends AbstractSchemaHandler {
    private static final Log log = Log.getLog(SQLEditorHandlerGhostTextKey.class);

    @Override
    public Object execute(ExecutionEvent event) {
        SQLEditor editor = getEditor(event);
        if (editor == null) {
            return null;
        }
        DBPDataSource dataSource = editor.getDataSource();
        if (dataSource == null) {
            return null;
        }
        ISelection selection = editor.getSelectionProvider().getSelection();
        int cursorPosition;

        // A text selection's offset is already a document offset; with a range selected, it is the
        // start of the range.
        if (selection instanceof ITextSelection textSelection) {
            cursorPosition = textSelection.getOffset();
        } else {
            // For a non-text selection, convert the caret's widget offset to a model offset
            StyledText textWidget = editor.getViewer().getTextWidget();
            int widgetOffset = textWidget.getCaretOffset();
            // With folding, widget and model offsets differ; a viewer without this extension is
            // treated as having equal offsets.
            if (editor.getViewer() instanceof ITextViewerExtension5 extension) {
                cursorPosition = extension.widgetOffset2ModelOffset(widgetOffset);
            } else {
                cursorPosition = widgetOffset;
            }
        }
        // The context supplies the default schema passed to the assistant, so without it nothing
        // is requested.
        DBCExecutionContext context = getExecutionContext(editor);
        if (context == null) {
            return null;
        }
        IDocument document = editor.getDocument();
        if (document == null) {
            return null;
        }
        // This snapshot is parsed now and compared with the live document when the answer arrives.
        String scriptContent = document.get();

        // Parse the statement at the cursor position
        SQLScriptElement sqlScriptElement = SQLScriptParser.parseQuery(
            dataSource,
            dataSource.getSQLDialect(),
            DBWorkbench.getPlatform().getPreferenceStore(),
            scriptContent,
            cursorPosition

        );
        if (sqlScriptElement == null) {
            return null;
        }

        // The hint is shown only where the caret stood, and only if the text and the caret are
        // unchanged when the answer arrives.
        StyledText textWidget = editor.getViewer().getTextWidget();
        // Kept as a widget offset because both the caret check and showHint use widget offsets.
        int widgetOffset = textWidget.getCaretOffset();
        SQLSuggestionTextPainter suggestionPainter = editor.getSuggestionTextPainter();

        try {
            AIAssistant aiAssistant = AIAssistantRegistry.getInstance().getAssistant();
            // Only an AIAssistantPro can suggest; any other assistant makes the command a no-op.
            if (aiAssistant instanceof AIAssistantPro aiAssistantPro) {
                // The request runs in a background job so the UI thread is not blocked; all widget
                // work goes back through syncExec.
                new AbstractJob("AI Suggestion") {

                    @Override
                    protected IStatus run(DBRProgressMonitor monitor) {

                        try {
                            // The caret is sent relative to the statement start: a statement at
                            // offset 40 with the caret at 55 passes 15.
                            String suggestion = aiAssistantPro.sqlSuggest(monitor,
                                sqlScriptElement.getText(), dataSource,
                                context.getContextDefaults() == null ? null : context.getContextDefaults().getDefaultSchema(), cursorPosition - sqlScriptElement.getOffset());

                            UIUtils.syncExec(() -> {
                                if (CommonUtils.isNotEmpty(suggestion) && scriptContent.equals(document.get())
                                    && textWidget.getCaretOffset() == widgetOffset) {
                                    String cleanSQL = TextRenderingUtils.removeOverlap(
                                        sqlScriptElement.getText(),suggestion);
                                    suggestionPainter.setFontColor(new Color(128, 128, 128));//some gray color
                                    suggestionPainter.showHint(cleanSQL, widgetOffset);
                                }
                                else {
                                    // A null or empty suggestion, or one for changed text or a
                                    // moved caret, clears any hint left from an earlier request.
                                    suggestionPainter.removeHint();
                                }
                            });
                        } catch (Exception e) {
                            // Failures are only logged and the job still returns OK; a failed
                            // request leaves any earlier hint in place.
                            log.warn("Cannot make ai suggestion ", e);
                        }
                        return Status.OK_STATUS;
                    }
                }.schedule();
            }
        } catch (DBException e) {
            // A DBException from looking up the assistant is logged, and the command still ends
            // normally.
            log.warn("Cannot make ai suggestion ", e);
        }

        // The result arrives later through the job, so the handler itself returns nothing.
        return null;
    }
}
