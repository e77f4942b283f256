/*
 * Offers an AI explain-and-fix quick assist for SQL problem annotations in SQL editor viewers.
 * computeQuickAssistProposals walks the viewer's annotation model, keeps problem marker
 * annotations whose range covers the invocation offset, and builds one proposal for each match.
 * Applying a proposal leaves the document unchanged and opens the explain-and-fix chat with the
 * annotation's start offset and text. Every check returns nothing while AI is disabled in the
 * settings.
 */
package com.renritor.ui.ai.commands;

import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.renritor.ui.ai.resultset.ExplainErrorAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.jkiss.dbeaver.model.ai.AIIcons;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorSourceViewer;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;

public class ExplainWithAIQuickFixProcessor implements IQuickAssistProcessor {

    /**
     * Read on each call, so a settings change takes effect without creating a new processor.
     */
    private boolean isEnabled() {
        return !AISettingsManager.getInstance().getSettings().isAiDisabled();
    }

    @Override
    public String getErrorMessage() {
        return  null;
    }

    @Override
    public boolean canFix(Annotation annotation) {
        return isEnabled()
            && annotation instanceof MarkerAnnotation m
            && SQLEditorUtils.isProblemMarker(m.getMarker());
    }

    @Override
    public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
        // Assistance is offered only in SQL editor source viewers that return an SQL editor; the
        // instanceof test also rejects a null editor.
        return isEnabled()
            && invocationContext.getSourceViewer() instanceof SQLEditorSourceViewer viewer
            && viewer.getSqlEditor() instanceof SQLEditor;
    }

    /**
     * Both ends are inclusive: for a range at offset 10 with length 5, offsets 10 through 15
     * match, so a caret just after the problem text still counts.
     */
    private boolean isAtPosition(int offset, Position pos) {
        return pos != null
            && offset >= pos.getOffset()
            && offset <= pos.getOffset() + pos.getLength();
    }

	@Override
	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext invocationContext) {
		IAnnotationModel model = invocationContext.getSourceViewer().getAnnotationModel();
        // A missing annotation model or a non-SQL viewer yields an empty array, never null.
        if (!isEnabled() || model == null || !(invocationContext.getSourceViewer() instanceof SQLEditorSourceViewer)) {
            return new ICompletionProposal[0];
        }
        List<ICompletionProposal> proposals = new ArrayList<>();
		Iterator<Annotation> iter = model.getAnnotationIterator();
		while (iter.hasNext()) {
			Annotation annotation = iter.next();
            // canFix keeps only problem marker annotations.
            if (canFix(annotation)) {
                Position pos = model.getPosition(annotation);
                // Several overlapping problems at the caret each produce their own proposal.
                if (isAtPosition(invocationContext.getOffset(), pos)) {
                    proposals.add(new ICompletionProposal() {
                        @Override
                        public void apply(IDocument document) {
                            // The viewer is checked again when the proposal is applied; if it no
                            // longer gives an SQL editor, nothing happens.
                            if (invocationContext.getSourceViewer() instanceof SQLEditorSourceViewer sourceViewer
                                && sourceViewer.getSqlEditor() instanceof SQLEditor editor) {
                                // pos is captured when proposals are computed, so the offset
                                // passed is the annotation's start at that moment.
                                ExplainErrorAction.openAiExplainAndFixChat(editor, pos.getOffset(), annotation.getText());
                            }
                        }

                        @Override
                        public String getAdditionalProposalInfo() {
                            return AIUIAdvancedMessages.ai_explain_and_fix_description;
                        }

                        @Override
                        public IContextInformation getContextInformation() {
                            return null;
                        }

                        @Override
                        public String getDisplayString() {
                            // The annotation text is bound into the localized title, so each
                            // proposal names its own problem.
                            return NLS.bind(AIUIAdvancedMessages.ai_explain_and_fix_proposal_title, annotation.getText());
                        }

                        @Override
                        public Image getImage() {
                            return DBeaverIcons.getImage(AIIcons.AI);
                        }

                        @Override
                        public Point getSelection(IDocument document) {
                            // Keeps the caret and selection at the invocation point, since
                            // applying does not edit the document.
                            return new Point(invocationContext.getOffset(), invocationContext.getLength());
                        }
                    });
                }
            }
		}
		return proposals.toArray(ICompletionProposal[]::new);
	}
}
