/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * The fonts of the host's theme, taken from JFace's font registry (needs a Display).
 */
public class BaseThemeSettings {
    public static final BaseThemeSettings instance = new BaseThemeSettings();

    public final Font baseFont;
    public final Font baseFontBold;
    public final Font baseFontItalic;
    public final Font monospaceFont;

    private BaseThemeSettings() {
        baseFont = JFaceResources.getDefaultFont();
        baseFontBold = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        baseFontItalic = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
        monospaceFont = JFaceResources.getTextFont();
    }
}
