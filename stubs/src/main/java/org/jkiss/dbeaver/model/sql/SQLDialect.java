/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.sql;

/**
 * The SQL dialect of a connection: here only what the statement parser needs.
 */
public class SQLDialect {
    public static final SQLDialect BASIC = new SQLDialect();

    public char getScriptDelimiter() {
        return ';';
    }
}
