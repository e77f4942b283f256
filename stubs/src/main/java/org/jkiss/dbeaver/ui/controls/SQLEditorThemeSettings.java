/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.graphics.Color;

/**
 * Colors of the SQL editor's theme.
 */
public class SQLEditorThemeSettings {
    public static final SQLEditorThemeSettings instance = new SQLEditorThemeSettings();

    public Color editorAISuggestionColor = new Color(128, 128, 128);
    public Color editorAISuggestionBackgroundColor = null;
}
