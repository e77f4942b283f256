/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.ai.preferences;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The host's page listing the connections of all projects, with columns that contributions (plugin.xml point
 * {@value McpConnectionsPageRegistry#EXTENSION_POINT}) add for per-connection MCP settings.
 */
public class McpConnectionsPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage {
    public static final String PAGE_ID = "org.jkiss.dbeaver.preferences.ai.mcp.connections";

    private final Map<DBPDataSourceContainer, AIContextSettingsDataSource> settings = new LinkedHashMap<>();
    private final List<McpConnectionsPageRegistry.McpConnectionsPageContribution> contributions = McpConnectionsPageRegistry.getContributions();
    private final Runnable visibilityListener = () -> UIUtils.asyncExec(this::refreshColumns);
    private ViewerColumnController<McpBooleanColumn, Object> columnController;
    private TreeViewer viewer;

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        viewer = new TreeViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setHeaderVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 300;
        viewer.getTree().setLayoutData(gd);
        TreeViewerColumn nameColumn = new TreeViewerColumn(viewer, SWT.LEFT);
        nameColumn.getColumn().setText("Connection");
        nameColumn.getColumn().setWidth(250);
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof DBPProject project ? project.getName() : ((DBPDataSourceContainer) element).getName();
            }
        });
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return ((List<?>) input).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return element instanceof DBPProject project ? project.getDataSourceRegistry().getDataSources().toArray() : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return element instanceof DBPDataSourceContainer dataSource ? dataSource.getProject() : null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return element instanceof DBPProject;
            }
        });
        columnController = new ViewerColumnController<>("mcpConnections", viewer);
        Function<DBPDataSourceContainer, AIContextSettingsDataSource> settingsProvider =
            dataSource -> settings.computeIfAbsent(dataSource, AIContextSettingsDataSource::new);
        for (var contribution : contributions) {
            contribution.createColumns(viewer, columnController, settingsProvider);
            contribution.addVisibilityListener(visibilityListener);
        }
        viewer.setInput(new ArrayList<>(DBWorkbench.getPlatform().getWorkspace().getProjects()));
        columnController.createColumns();
        viewer.expandAll();
        composite.addDisposeListener(e -> contributions.forEach(c -> c.removeVisibilityListener(visibilityListener)));
        return composite;
    }

    private void refreshColumns() {
        if (viewer != null && !viewer.getTree().isDisposed()) {
            columnController.createColumns();
            viewer.expandAll();
        }
    }

    @Override
    public boolean performOk() {
        for (AIContextSettingsDataSource dataSourceSettings : settings.values()) {
            try {
                dataSourceSettings.saveSettings();
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError("MCP connections", "Cannot save settings", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Contributions registered in plugin.xml: {@code <extension point="org.jkiss.dbeaver.ai.mcpConnectionsPage"><contribution class="..."/>}.
     */
    public static class McpConnectionsPageRegistry {
        public static final String EXTENSION_POINT = "org.jkiss.dbeaver.ai.mcpConnectionsPage";

        public static List<McpConnectionsPageContribution> getContributions() {
            List<McpConnectionsPageContribution> result = new ArrayList<>();
            for (Element element : PluginXml.elements(EXTENSION_POINT)) {
                result.add((McpConnectionsPageContribution) PluginXml.create(element, "class"));
            }
            return result;
        }

        public interface McpConnectionsPageContribution {
            boolean isVisible();

            void addVisibilityListener(Runnable listener);

            void removeVisibilityListener(Runnable listener);

            McpBooleanColumn createColumns(
                TreeViewer viewer,
                ViewerColumnController<McpBooleanColumn, Object> columnController,
                Function<DBPDataSourceContainer, AIContextSettingsDataSource> settings
            );
        }
    }
}
