/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.utils;

public class StringUtils {

    /**
     * Cuts the text to at most maxLength characters, at the last space before that length when there is one.
     */
    public static String truncateToSpace(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        int space = text.lastIndexOf(' ', maxLength);
        return text.substring(0, space > 0 ? space : maxLength);
    }
}
