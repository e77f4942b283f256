/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.ui.IEditorInput;

/**
 * Input of an editor of a database object; the node path names the object in the navigator.
 */
public interface IDatabaseEditorInput extends IEditorInput {

    String getNodePath();
}
