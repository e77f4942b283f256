/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.DBPImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons of the host. The stand-in ships no image files: each icon is a small square with its own colour.
 */
public class DBeaverIcons {
    private static final Map<String, Image> IMAGES = new HashMap<>();

    public static synchronized Image getImage(DBPImage icon) {
        if (icon == null) {
            return null;
        }
        return IMAGES.computeIfAbsent(icon.getLocation(), location -> {
            Display display = Display.getCurrent();
            Image image = new Image(display, 16, 16);
            int hash = location.hashCode();
            Color color = new Color((hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
            GC gc = new GC(image);
            gc.setBackground(color);
            gc.fillRoundRectangle(2, 2, 12, 12, 4, 4);
            gc.dispose();
            return image;
        });
    }

    public static ImageDescriptor getImageDescriptor(DBPImage icon) {
        return ImageDescriptor.createFromImageDataProvider(zoom -> getImage(icon).getImageData(zoom));
    }
}
