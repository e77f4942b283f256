/*
 * Supplies one AI explain-and-fix resolution for SQL problem markers that carry a message. When
 * run, the resolution looks for an SQL editor showing the marker's resource plus a document offset
 * for the marker, opens the marker in that editor, then starts the explain-and-fix chat with the
 * marker message. The editor search tries the active editor first, then the first connected SQL
 * editor on the resource, then the first not-connected one. The offset comes from the editor's
 * marker annotation, then the marker's character start, then the start of its line.
 */
package com.renritor.ui.ai.commands;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.renritor.ui.ai.resultset.ExplainErrorAction;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.IMarkerResolutionGenerator2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.internal.views.markers.ExtendedMarkersView;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIIcons;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;

/**
 * Offers an AI explain-and-fix resolution for SQL problem markers
 */
public class ExplainWithAIMarkerResolutionGenerator implements IMarkerResolutionGenerator2 {
	private static final Log log = Log.getLog(ExplainWithAIMarkerResolutionGenerator.class);

	/**
	 * One shared resolution instance serves every marker; it keeps no state, because run receives
	 * the marker it acts on.
	 */
	private static final IMarkerResolution resolutions[] = { new MarkerResolution() };

	public ExplainWithAIMarkerResolutionGenerator() {
	}

	@Override
    public boolean hasResolutions(IMarker marker) {
		// Markers with an empty or missing message get no resolution, since the message is the
		// text the chat is asked to explain.
		return SQLEditorUtils.isProblemMarker(marker)
			&& CommonUtils.isNotEmpty(marker.getAttribute(IMarker.MESSAGE, ""));
	}

	@Override
    public IMarkerResolution[] getResolutions(IMarker marker) {
		return resolutions;
	}

	/**
	 * Label, description and icon are fixed, so every marker shows the same entry.
	 */
	private static class MarkerResolution implements IMarkerResolution2 {
		public MarkerResolution() {
		}

		@Override
        public String getDescription() {
			return AIUIAdvancedMessages.ai_explain_and_fix_description;
		}

		@Override
        public Image getImage() {
			return DBeaverIcons.getImage(AIIcons.AI);
		}

		@Override
        public String getLabel() {
			return AIUIAdvancedMessages.ai_explain_and_fix_marker_resolution_label;
		}

		@Override
        public void run(IMarker marker) {
            // Without an editor and an offset the chat has nothing to attach to, so the user gets
            // an error instead.
            SQLEditorWithMarkerPosition editorAndOffset = findSuitableSqlEditor(marker);
            if (editorAndOffset != null) {
                String errorMessage = marker.getAttribute(IMarker.MESSAGE, "");
                // The marker is opened in the page of the found editor before the chat starts, so
                // the editor shows the marker location first.
                ExtendedMarkersView.openMarkerInEditor(marker, editorAndOffset.workbenchPage);
                ExplainErrorAction.openAiExplainAndFixChat(editorAndOffset.editor, editorAndOffset.offset, errorMessage);
            } else {
                DBWorkbench.getPlatformUI().showError(
                    AIUIAdvancedMessages.ai_explain_and_fix_title,AIUIAdvancedMessages.ai_explain_and_fix_context_error);
            }
		}
	}

    private record SQLEditorWithMarkerPosition(IWorkbenchPage workbenchPage, SQLEditor editor, int offset) {
    }

    /**
     * Returns the first candidate editor that yields an offset for the marker, or null when none
     * does.
     */
    private static SQLEditorWithMarkerPosition findSuitableSqlEditor(IMarker marker) {
        {
            // A null active page skips straight to the resource search; the active editor counts
            // only if its input resolves to the marker's resource, it is an SQL editor and an
            // offset is found.
            IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                // check the active editor first
                IEditorPart activeEditor = page.getActiveEditor();
                IResource editorResource = activeEditor == null ? null : ResourceUtil.getResource(activeEditor.getEditorInput());
                if (editorResource != null && editorResource.equals(marker.getResource())) {
                    if (activeEditor instanceof SQLEditor sqlEditor) {
                        Integer offset = obtainMarkerOffset(sqlEditor, marker);
                        if (offset != null) {
                            return new SQLEditorWithMarkerPosition(page, sqlEditor, offset);
                        }
                    }
                }
            }
        }

        // Only the first connected and the first not-connected editor are tried; later editors in
        // either list are never asked for an offset.
        SQLEditorUtils.EditorsCollection resourceEditors = SQLEditorUtils.findResourceEditors(marker.getResource());
        if (resourceEditors != null && !resourceEditors.isEmpty()) {
            // first attempt - connected editors
            List<Pair<IWorkbenchPage, SQLEditor>> connectedEditors = resourceEditors.findConnectedSqlEditors();
            if (!connectedEditors.isEmpty()) {
                Pair<IWorkbenchPage, SQLEditor> connectedEditor = connectedEditors.getFirst();
                Integer offset = obtainMarkerOffset(connectedEditor.getSecond(), marker);
                if (offset != null) {
                    return new SQLEditorWithMarkerPosition(
                        connectedEditor.getFirst(), connectedEditor.getSecond(), offset
                    );
                }
            }
            // second attempt - not connected editors
            List<Pair<IWorkbenchPage, SQLEditor>> disconnectedEditors = resourceEditors.findNotConnectedSqlEditors();
            if (!disconnectedEditors.isEmpty()) {
                Pair<IWorkbenchPage, SQLEditor> disconnectedEditor = disconnectedEditors.getFirst();
                Integer offset = obtainMarkerOffset(disconnectedEditor.getSecond(), marker);
                if (offset != null) {
                    return new SQLEditorWithMarkerPosition(
                        disconnectedEditor.getFirst(), disconnectedEditor.getSecond(), offset
                    );
                }
            }
        }
        return null;
    }

    /**
     * Returns the marker's offset in the editor's document, or null when neither the annotation
     * nor the marker attributes give one.
     */
    private static Integer obtainMarkerOffset(SQLEditor editor, IMarker marker) {
        try {
            // A null viewer skips the annotation search and falls back to the marker attributes.
            if (editor.getViewer() != null) {
                IAnnotationModel annotationModel = editor.getViewer().getAnnotationModel();
                Iterator<Annotation> iterator = annotationModel.getAnnotationIterator();
                while (iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    // Annotations marked deleted are skipped, and the match is by marker equality,
                    // so only the annotation for this exact marker counts.
                    if (!annotation.isMarkedDeleted() && annotation instanceof MarkerAnnotation markerAnnotation) {
                        if (marker.equals(markerAnnotation.getMarker())) {
                            Position annoPosition = annotationModel.getPosition(annotation);
                            if (annoPosition != null) {
                                // The annotation position is preferred because JFace annotation
                                // models keep positions in step with document edits.
                                return annoPosition.getOffset();
                            }
                        }
                    }
                }
            }
            // MarkerUtilities returns -1 when the attribute is not set, hence the checks; marker
            // line numbers start at 1, document lines at 0.
            int charStart = MarkerUtilities.getCharStart(marker);
            if (charStart >= 0) {
                return charStart;
            }
            int lineNumber = MarkerUtilities.getLineNumber(marker);
            if (lineNumber >= 1 && editor.getDocument() != null) {
                return editor.getDocument().getLineOffset(lineNumber - 1);
            }
            return null;
        } catch (BadLocationException e) {
            log.error(e);
            return null;
        }
    }

}
