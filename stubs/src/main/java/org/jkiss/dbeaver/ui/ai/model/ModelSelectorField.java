// Stand-in for the host application: a model combo with a refresh button; lists the models its supplier
// returns, keeps the selection and shows why a list could not be had.
package org.jkiss.dbeaver.ui.ai.model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ModelSelectorField {
    public interface ModelListSupplier {
        List<AIModel> get(@NotNull DBRProgressMonitor monitor, boolean forceRefresh) throws DBException;
    }

    private final Combo combo;
    private final Button refreshButton;
    private final Label statusLabel;
    private final ModelListSupplier supplier;
    @Nullable
    private final Consumer<Boolean> changeListener;
    @Nullable
    private final Text requiredSetting;
    private final String requiredMessage;
    private List<AIModel> models = new ArrayList<>();
    private String selectedModelName = "";
    @Nullable
    private String environmentModel;
    private boolean refreshEnabled = true;
    private String refreshDisabledMessage;
    private boolean settingText;

    private ModelSelectorField(Builder b) {
        this.supplier = b.supplier;
        this.changeListener = b.changeListener;
        this.requiredSetting = b.requiredSetting;
        this.requiredMessage = b.requiredMessage;
        combo = UIUtils.createLabelCombo(b.parent, b.label, SWT.DROP_DOWN);
        if (b.gridData != null) {
            combo.setLayoutData(b.gridData);
        }
        combo.addModifyListener(e -> {
            if (!settingText && environmentModel == null) {
                selectedModelName = combo.getText();
                fireChanged(true);
            }
        });
        refreshButton = UIUtils.createPushButton(b.parent, "Refresh", null);
        refreshButton.addListener(SWT.Selection, e -> loadModels(true));
        statusLabel = new Label(b.parent, SWT.WRAP);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.exclude = true;
        statusLabel.setLayoutData(gd);
        if (requiredSetting != null) {
            requiredSetting.addModifyListener(e -> updateRefreshButton());
        }
        updateRefreshButton();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The model the user chose (not one forced by environment variables). */
    @Nullable
    public String getSelectedModelName() {
        return selectedModelName;
    }

    /** The listed model of the shown name, if the list has it. */
    @Nullable
    public AIModel getSelectedModel() {
        String name = combo.getText();
        return models.stream().filter(m -> m.name().equals(name)).findFirst().orElse(null);
    }

    public void setSelectedModel(@Nullable String name) {
        selectedModelName = CommonUtils.notEmpty(name);
        if (environmentModel == null) {
            setComboText(selectedModelName);
        }
    }

    /** Shows a model given by the environment and locks the combo; null gives control back. */
    public void setEnvironmentModel(@Nullable String model) {
        environmentModel = model;
        combo.setEnabled(model == null);
        setComboText(model != null ? model : selectedModelName);
    }

    public void setRefreshEnabled(boolean enabled, @Nullable String disabledMessage) {
        refreshEnabled = enabled;
        refreshDisabledMessage = disabledMessage;
        updateRefreshButton();
    }

    /** Loads the list without asking the user; problems show in the field's status line. */
    public void refreshModelListSilently(boolean forceRefresh) {
        loadModels(forceRefresh);
    }

    private boolean isRefreshPossible() {
        return refreshEnabled && (requiredSetting == null || !requiredSetting.getText().isEmpty());
    }

    private void updateRefreshButton() {
        boolean possible = isRefreshPossible();
        refreshButton.setEnabled(possible);
        refreshButton.setToolTipText(possible ? "Load the models from the provider"
            : refreshEnabled ? requiredMessage : refreshDisabledMessage);
    }

    private void loadModels(boolean forceRefresh) {
        if (!isRefreshPossible()) {
            return;
        }
        try {
            models = new ArrayList<>(supplier.get(new VoidProgressMonitor(), forceRefresh));
            showStatus("");
        } catch (DBException e) {
            models = new ArrayList<>();
            showStatus(e.getMessage());
        }
        String text = combo.getText();
        settingText = true;
        try {
            combo.setItems(models.stream().map(AIModel::name).toArray(String[]::new));
            combo.setText(text);
        } finally {
            settingText = false;
        }
        fireChanged(false);
    }

    private void showStatus(String message) {
        statusLabel.setText(CommonUtils.notEmpty(message));
        ((GridData) statusLabel.getLayoutData()).exclude = CommonUtils.isEmpty(message);
        statusLabel.setVisible(!CommonUtils.isEmpty(message));
        statusLabel.getParent().layout(true, true);
    }

    private void setComboText(String text) {
        settingText = true;
        try {
            combo.setText(text);
        } finally {
            settingText = false;
        }
    }

    private void fireChanged(boolean modelChanged) {
        if (changeListener != null) {
            changeListener.accept(modelChanged);
        }
    }

    public static class Builder {
        private Composite parent;
        private GridData gridData;
        private String label = "Model";
        private ModelListSupplier supplier = (m, f) -> List.of();
        private Consumer<Boolean> changeListener;
        private Text requiredSetting;
        private String requiredMessage;

        public Builder withParent(Composite parent) {
            this.parent = parent;
            return this;
        }

        public Builder withGridData(GridData gridData) {
            this.gridData = gridData;
            return this;
        }

        public Builder withModelLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withModelListSupplier(ModelListSupplier supplier) {
            this.supplier = supplier;
            return this;
        }

        public Builder withModelChangeListener(Consumer<Boolean> listener) {
            this.changeListener = listener;
            return this;
        }

        /** The list can be loaded only when this field is filled. */
        public Builder withRequiredSetting(Text setting, String message) {
            this.requiredSetting = setting;
            this.requiredMessage = message;
            return this;
        }

        public ModelSelectorField build() {
            return new ModelSelectorField(this);
        }
    }
}
