/*
 * Handles an editor command that asks an AI engine for a SQL completion at the caret and shows it
 * as an inline hint. It checks the editor, connection, viewer and document, parses the query
 * around the caret, cancels any job stored on the text widget, shows a wait cursor and schedules a
 * background job. The job fetches the suggestion and then, on the UI thread, shows it only if it
 * is still the widget's active job and neither the text nor the caret has changed. A job-change
 * listener restores the cursor and clears the widget data, but only when the job that finished is
 * still the active one.
 */
package com.renritor.ui.ai.commands;

import com.renritor.model.ai.prompt.AIPromptSqlCompletion;
import com.renritor.ui.ai.AIProUIFeatures;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Cursor;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.parser.SQLScriptParser;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;
import org.jkiss.dbeaver.ui.controls.SQLEditorThemeSettings;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.commands.AbstractSchemaHandler;
import org.jkiss.dbeaver.ui.editors.sql.suggestion.SQLSuggestionTextPainter;
import org.jkiss.dbeaver.ui.editors.sql.suggestion.TextRenderingUtils;
import org.jkiss.utils.CommonUtils;

public class SQLEditorHandlerSuggestTextKey extends AbstractSchemaHandler {
    /**
     * Widget data key for the suggestion job now in flight, so a new invocation can cancel it and
     * a finishing job can tell whether it has been replaced.
     */
    private static final String ACTIVE_JOB_KEY = SQLEditorHandlerSuggestTextKey.class.getName() + ".activeJob";
    /**
     * Widget data key for the cursor shown before the first of a run of overlapping requests, so a
     * later request does not take the wait cursor for the original.
     */
    private static final String ORIGINAL_CURSOR_KEY = SQLEditorHandlerSuggestTextKey.class.getName() + ".originalCursor";

    @Override
    public Object execute(ExecutionEvent event) {
        // Check editor
        SQLEditor editor = getEditor(event);
        if (editor == null) {
            return null;
        }
        DBPDataSource dataSource = editor.getDataSource();
        if (dataSource == null) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_suggestion_failed_message, AIUIAdvancedMessages.ai_suggestion_no_active_connection_message);
            return null;
        }
        AIProUIFeatures.AI_SQL_SUGGESTION.use(AIUIFeatures.buildFeatureParameters(dataSource.getContainer()));
        SourceViewer sourceViewer = editor.getViewer();
        if (sourceViewer == null) {
            return null;
        }

        StyledText textWidget = sourceViewer.getTextWidget();
        if (textWidget == null || textWidget.isDisposed()) {
            return null;
        }
        
        // Read early, but the old job is only cancelled after every check below passes, so an
        // invocation that returns early leaves the earlier request running.
        Object activeJob = textWidget.getData(ACTIVE_JOB_KEY);

        int widgetCursorPosition = textWidget.getCaretOffset();

        final int cursorPosition;
        // With ITextViewerExtension5 the widget offset is mapped to a document offset, because the
        // widget can show less text than the document and the parser works on document offsets.
        if (sourceViewer instanceof ITextViewerExtension5 ext5) {
            cursorPosition = ext5.widgetOffset2ModelOffset(widgetCursorPosition);
        } else {
            cursorPosition = widgetCursorPosition;
        }

        DBCExecutionContext context = getExecutionContext(editor);
        if (context == null) {
            DBWorkbench.getPlatformUI().showError(AIUIAdvancedMessages.ai_suggestion_failed_message, AIUIAdvancedMessages.ai_suggestion_no_active_connection_message);
            return null;
        }
        IDocument document = editor.getDocument();
        if (document == null) {
            return null;
        }

        String scriptContent = document.get();
        final SQLScriptElement sqlScriptElement = SQLScriptParser.parseQuery(
                dataSource,
                dataSource.getSQLDialect(),
                DBWorkbench.getPlatform().getPreferenceStore(),
                scriptContent,
                cursorPosition);
        if (sqlScriptElement == null) {
            return null;
        }

        // The caret is made relative to the query, plus one: a query starting at offset 100 with
        // the caret at 110 sends position 11 to the completion request.
        final int queryOffset = sqlScriptElement.getOffset();

        SQLSuggestionTextPainter suggestionPainter = editor.getSuggestionTextPainter();
        if (activeJob instanceof AbstractJob job) {
            job.cancel();
        }
        suggestionPainter.removeHint();

        // A stored CursorState means an earlier request is still pending and the widget already
        // shows the wait cursor, so the saved state is reused instead of capturing the wait
        // cursor.
        CursorState cursorState = textWidget.getData(ORIGINAL_CURSOR_KEY) instanceof CursorState state
            ? state
            : new CursorState(textWidget.getCursor());
        Cursor waitCursor = textWidget.getDisplay().getSystemCursor(SWT.CURSOR_WAIT);
        textWidget.setData(ORIGINAL_CURSOR_KEY, cursorState);
        textWidget.setCursor(waitCursor);

        final AbstractJob suggestionJob = new AbstractJob("AI Auto Complete") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                monitor.beginTask("Generate AI completion", 1);
                try {
                    if (!AIUtils.hasValidConfiguration()) {
                        return Status.error(AIUIAdvancedMessages.ai_configuration_invalid_message);
                    }

                    String suggestion = AIPromptSqlCompletion.readCompletionSuggestion(
                        monitor,
                        DBWorkbench.getPlatform().getWorkspace(),
                        context,
                        sqlScriptElement.getText(),
                        cursorPosition - queryOffset + 1
                    );
                    // A request cancelled while it was waiting returns without touching the UI.
                    if (monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    // A blank or whitespace-only suggestion ends the job quietly; the hint cleared
                    // before scheduling stays cleared.
                    if (CommonUtils.isEmptyTrimmed(suggestion)) {
                        return Status.OK_STATUS;
                    }

                    // syncExec holds the job thread until the UI-side checks and drawing are done,
                    // so the job does not report completion before the hint appears.
                    UIUtils.syncExec(() -> {
                        if (monitor.isCanceled() || textWidget.isDisposed()) {
                            return;
                        }
                        // Here this is the enclosing job; if the widget now holds a newer job,
                        // this result is stale and is dropped.
                        if (textWidget.getData(ACTIVE_JOB_KEY) != this) {
                            return;
                        }
                        if (CommonUtils.isNotEmpty(suggestion)) {
                            SourceViewer currentViewer = editor.getViewer();
                            IDocument currentDocument = editor.getDocument();
                            if (currentViewer == null || currentDocument == null) {
                                return;
                            }
                            StyledText currentWidget = currentViewer.getTextWidget();
                            if (currentWidget == null || currentWidget.isDisposed()) {
                                return;
                            }

                            // Any edit since the request was made makes the suggestion stale, so
                            // the hint is cleared instead of shown.
                            if (!scriptContent.equals(currentDocument.get())) {
                                suggestionPainter.removeHint();
                                return;
                            }
                            int currentWidgetOffset = currentWidget.getCaretOffset();
                            int currentModelOffset = TextRenderingUtils.widgetOffset2ModelOffset(currentViewer, currentWidgetOffset);
                            // Both the widget and the model caret must equal the values captured
                            // at invocation; moving the caret or changing folding in between
                            // discards the result.
                            if (currentWidgetOffset != widgetCursorPosition || currentModelOffset != cursorPosition) {
                                suggestionPainter.removeHint();
                                return;
                            }

                            suggestionPainter.setFontColor(SQLEditorThemeSettings.instance.editorAISuggestionColor);
                            suggestionPainter.setSuggestionBackgroundColor(SQLEditorThemeSettings.instance.editorAISuggestionBackgroundColor);
                            // The hint is anchored at the widget offset because the painter draws
                            // in widget coordinates.
                            suggestionPainter.showHint(suggestion, widgetCursorPosition);
                        } else {
                            suggestionPainter.removeHint();
                        }
                    });
                } catch (Exception e) {
                    // An exception raised because the job was cancelled is reported as a cancel,
                    // not as an error.
                    if (monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    return Status.error(AIUIAdvancedMessages.ai_suggestion_failed_message, e);
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        // A user job shows up in the progress UI.
        suggestionJob.setUser(true);
        // Disposing the editor widget cancels the pending request; the listener is removed again
        // when the job finishes.
        var disposeListener = new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                suggestionJob.cancel();
            }
        };
        textWidget.addDisposeListener(disposeListener);
        suggestionJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // Job-change callbacks run off the UI thread, so widget access is posted to the
                // display thread.
                UIUtils.asyncExec(() -> {
                    if (textWidget.isDisposed()) {
                        return;
                    }
                    textWidget.removeDisposeListener(disposeListener);
                    // Only the job still registered as active restores state; a newer job owns the
                    // wait cursor and the saved cursor.
                    if (textWidget.getData(ACTIVE_JOB_KEY) == event.getJob()) {
                        textWidget.setData(ACTIVE_JOB_KEY, null);
                        textWidget.setData(ORIGINAL_CURSOR_KEY, null);
                        // The cursor is restored only if it is still the wait cursor, so a cursor
                        // set by other code meanwhile is kept; a disposed original is replaced by
                        // null, the widget default.
                        if (textWidget.getCursor() == waitCursor) {
                            Cursor originalCursor = cursorState.cursor();
                            textWidget.setCursor(
                                originalCursor != null && originalCursor.isDisposed()
                                    ? null
                                    : originalCursor
                            );
                        }
                    }
                });
            }
        });
        // Stored before scheduling so that the job's own active-job check already sees it.
        textWidget.setData(ACTIVE_JOB_KEY, suggestionJob);
        suggestionJob.schedule();

        return null;
    }

    /**
     * Wraps the saved cursor so the stored widget data can be recognised by type, even when the
     * original cursor is null.
     */
    private record CursorState(Cursor cursor) {
    }

}
