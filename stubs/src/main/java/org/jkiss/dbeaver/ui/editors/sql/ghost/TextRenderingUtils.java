/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.sql.ghost;

public class TextRenderingUtils {

    /**
     * Drops the start of the suggestion that repeats the end of the text already typed.
     */
    public static String removeOverlap(String text, String suggestion) {
        for (int k = Math.min(text.length(), suggestion.length()); k > 0; k--) {
            if (text.regionMatches(true, text.length() - k, suggestion, 0, k)) {
                return suggestion.substring(k);
            }
        }
        return suggestion;
    }
}
