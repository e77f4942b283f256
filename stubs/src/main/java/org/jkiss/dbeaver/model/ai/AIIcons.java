/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.DBIcon;

public interface AIIcons {
    DBIcon AI = new DBIcon("icons/ai.png");
}
