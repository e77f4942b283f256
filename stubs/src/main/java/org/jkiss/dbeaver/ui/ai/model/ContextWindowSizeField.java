// Stand-in for the host application: a labelled integer field for a model's context window size.
package org.jkiss.dbeaver.ui.ai.model;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.validator.IntegerValidator;
import org.jkiss.utils.CommonUtils;

public class ContextWindowSizeField {
    private final Text text;

    private ContextWindowSizeField(Composite parent, @Nullable GridData gridData) {
        text = UIUtils.createLabelText(parent, "Context window size:", "");
        text.setMessage("Model default");
        text.addVerifyListener(new IntegerValidator(1, Integer.MAX_VALUE));
        if (gridData != null) {
            text.setLayoutData(gridData);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public Integer getValue() {
        return text.getText().isEmpty() ? null : CommonUtils.toInt(text.getText());
    }

    public void setValue(@Nullable Integer value) {
        text.setText(value == null ? "" : String.valueOf(value));
    }

    public static class Builder {
        private Composite parent;
        private GridData gridData;

        public Builder withParent(Composite parent) {
            this.parent = parent;
            return this;
        }

        public Builder withGridData(GridData gridData) {
            this.gridData = gridData;
            return this;
        }

        public ContextWindowSizeField build() {
            return new ContextWindowSizeField(parent, gridData);
        }
    }
}
