/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A preference (or property) page whose content the subclass builds.
 */
public abstract class AbstractPrefPage extends PreferencePage {

    @Override
    protected final Control createContents(Composite parent) {
        return createPreferenceContent(parent);
    }

    protected abstract Control createPreferenceContent(Composite parent);
}
