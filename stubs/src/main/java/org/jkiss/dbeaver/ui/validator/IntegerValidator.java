// Stand-in for the host application: rejects an edit of a text field unless the resulting text is empty
// or a whole number within [min, max].
package org.jkiss.dbeaver.ui.validator;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class IntegerValidator implements VerifyListener {
    private final long min;
    private final long max;

    public IntegerValidator(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void verifyText(VerifyEvent e) {
        String old = e.widget instanceof Text text ? text.getText() : "";
        String value = old.substring(0, e.start) + e.text + old.substring(e.end);
        if (value.isEmpty()) {
            return;
        }
        try {
            long number = Long.parseLong(value);
            e.doit = number >= min && number <= max;
        } catch (NumberFormatException ex) {
            e.doit = false;
        }
    }
}
