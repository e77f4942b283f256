/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.sql;

/**
 * One statement of a script: its text and where it lies in the document.
 */
public class SQLScriptElement {
    private final String text;
    private final int offset;
    private final int length;

    public SQLScriptElement(String text, int offset, int length) {
        this.text = text;
        this.offset = offset;
        this.length = length;
    }

    public String getText() {
        return text;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return text;
    }
}
