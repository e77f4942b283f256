// Stand-in for the host application: the rule the AI follows when a generated query joins tables.
package org.jkiss.dbeaver.model.ai;

public enum AISqlJoinRule {
    DEFAULT("Default"),
    JOIN("Use JOIN"),
    SUB_QUERY("Use sub-queries");

    private final String title;

    AISqlJoinRule(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
