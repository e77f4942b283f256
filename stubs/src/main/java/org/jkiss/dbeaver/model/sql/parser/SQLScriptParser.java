/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.sql.parser;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a script into statements at the dialect's delimiter and at blank lines, skipping quoted text and comments.
 */
public class SQLScriptParser {

    /**
     * The statement around the offset, or the one it follows on after spaces and its delimiter;
     * null when the offset lies elsewhere between statements.
     */
    public static SQLScriptElement parseQuery(DBPDataSource dataSource, SQLDialect dialect, DBPPreferenceStore store, String script, int offset) {
        // The dataSource and store arguments are ignored in this stub, so a blank line always ends
        // a statement, whereas DBeaver reads whether it does from its SQL editor preferences.
        SQLScriptElement found = null;
        for (SQLScriptElement element : parseScript(dialect, script)) {
            if (element.getOffset() <= offset) {
                found = element;
            }
        }
        if (found == null || offset <= found.getOffset() + found.getLength()) {
            return found;
        }
        String gap = script.substring(found.getOffset() + found.getLength(), Math.min(offset, script.length()));
        String delimiter = String.valueOf(dialect == null ? ';' : dialect.getScriptDelimiter());
        boolean sameStatement = (gap.isBlank() || gap.strip().equals(delimiter)) && !gap.matches("(?s).*\\n\\s*\\n.*");
        return sameStatement ? found : null;
    }

    public static List<SQLScriptElement> parseScript(SQLDialect dialect, String script) {
        List<SQLScriptElement> result = new ArrayList<>();
        char delimiter = dialect == null ? ';' : dialect.getScriptDelimiter();
        int start = 0, n = script.length();
        for (int i = 0; i <= n; i++) {
            char c = i < n ? script.charAt(i) : delimiter;
            if (c == '\'' || c == '"') {
                int end = script.indexOf(c, i + 1);
                i = end < 0 ? n - 1 : end;
            } else if (c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? n - 1 : end - 1;
            } else if (c == '/' && script.startsWith("/*", i)) {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? n - 1 : end + 1;
            } else if (c == delimiter || (c == '\n' && isBlankLineNext(script, i + 1))) {
                addElement(result, script, start, i);
                start = i + 1;
            }
        }
        return result;
    }

    private static boolean isBlankLineNext(String script, int from) {
        int end = script.indexOf('\n', from);
        return end >= 0 && script.substring(from, end).isBlank();
    }

    private static void addElement(List<SQLScriptElement> result, String script, int start, int end) {
        while (start < end && Character.isWhitespace(script.charAt(start))) start++;
        while (end > start && Character.isWhitespace(script.charAt(end - 1))) end--;
        if (end > start) {
            result.add(new SQLScriptElement(script.substring(start, end), start, end - start));
        }
    }
}
