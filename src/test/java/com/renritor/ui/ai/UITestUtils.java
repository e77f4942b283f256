package com.renritor.ui.ai;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the UI tests share: running the display's events until a condition holds, and finding controls.
 */
public final class UITestUtils {

    private UITestUtils() {
    }

    /** Runs the display's events until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The control and the controls under it that are of the type, in tree order. */
    public static <T extends Control> List<T> collect(Control control, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(control)) {
            result.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                result.addAll(collect(child, type));
            }
        }
        return result;
    }
}
