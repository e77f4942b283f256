// Stand-in for the host application: the AI chat view (registered in host-plugin.xml).
package org.jkiss.dbeaver.ui.ai.chat;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.host.HostWorkbench;

public class AIChatView extends ViewPart {
    public static final String VIEW_ID = "org.jkiss.dbeaver.ui.ai.chat.view";

    private AIChatControl chat;

    @Override
    public void createPartControl(Composite parent) {
        chat = new AIChatControl(parent);
    }

    @Override
    public void setFocus() {
        chat.setFocus();
    }

    /** No workbench shared images here: the view has no default title image. */
    @Override
    public Image getTitleImage() {
        return null;
    }

    @NotNull
    public AIChatControl getChat() {
        return chat;
    }

    /** Opens (or brings up) the chat view of the workbench window. */
    @NotNull
    public static AIChatView show() throws DBException {
        IViewPart view;
        try {
            view = HostWorkbench.getInstance().showView(VIEW_ID);
        } catch (Exception e) {
            throw new DBException("Cannot open the AI chat view", e);
        }
        if (view instanceof AIChatView chatView && chatView.chat != null && !chatView.chat.isDisposed()) {
            return chatView;
        }
        throw new DBException("The AI chat view is not available");
    }
}
