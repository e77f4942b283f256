// Stand-in for the host application: the object that describes a database schema for the AI prompt;
// the formatting settings panel is created for it. The project calls no members of it.
package org.jkiss.dbeaver.model.ai;

public interface AISchemaGenerator {
}
