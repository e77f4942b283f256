/*
 * Styles chat message widgets through the Eclipse CSS engine by adding border-color and
 * border-radius to the inherited background handling. For MessageComposite widgets, the background
 * and border colors come from the shared color registry and depend on the message's role; the CSS
 * value for these colors is not used. Any other widget falls back to the parent handler for
 * background, gets nothing for the border properties, and reads back "none" or "0".
 */
package com.renritor.ui.ai.chat.controls.css;

import com.renritor.ui.ai.chat.controls.MessageComposite;

import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.helpers.SWTElementHelpers;
import org.eclipse.e4.ui.css.swt.properties.css2.CSSPropertyBackgroundSWTHandler;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Widget;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.UIUtils;
import org.w3c.dom.css.CSSValue;

public class CustomCSSPropertySWTHandler extends CSSPropertyBackgroundSWTHandler {

    /**
     * Returning true tells the engine that border-color or border-radius was handled here. Every
     * other property, including background-color, goes to the parent handler, which calls back
     * into the overridden background methods below.
     */
    @Override
    public boolean applyCSSProperty(
        @NotNull Object element, @NotNull String property, CSSValue value, String pseudo, CSSEngine engine
    ) throws Exception {
        switch (property) {
            case "border-color":
                applyCSSPropertyBorderColor(element, value, engine);
                return true;
            case "border-radius":
                applyCSSPropertyBorderRadius(element, value, engine);
                return true;
        }

        return super.applyCSSProperty(element, property, value, pseudo, engine);
    }

    @Override
    public String retrieveCSSProperty(
        @NotNull Object element, @NotNull String property, String pseudo, CSSEngine engine
    ) throws Exception {
        // Same split as on apply: the two border properties are answered here, and the rest by the
        // parent.
        switch (property) {
            case "border-color":
                return retrieveCSSPropertyBorderColor(element, engine);
            case "border-radius":
                return retrieveCSSPropertyBorderRadius(element, engine);
        }

        return super.retrieveCSSProperty(element, property, pseudo, engine);
    }

    @Override
    public String retrieveCSSPropertyBackgroundColor(Object element, String pseudo, CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);

        if (widget instanceof MessageComposite messageComposite) {
            // The engine's converter turns the SWT Color into its CSS text, so the value read back
            // matches the color that apply sets.
            return engine.convert(getBackgroundColor(messageComposite), Color.class, null);
        } else {
            return super.retrieveCSSPropertyBackgroundColor(element, pseudo, engine);
        }
    }

    @NotNull
    private String retrieveCSSPropertyBorderColor(@NotNull Object element, @NotNull CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);

        if (widget instanceof MessageComposite messageComposite) {
            return engine.convert(getBorderColor(messageComposite), Color.class, null);
        }

        // Widgets that are not message composites have no border color here, so "none" is
        // reported.
        return "none";
    }

    @NotNull
    private String retrieveCSSPropertyBorderRadius(@NotNull Object element, @NotNull CSSEngine engine) throws Exception {
        // Always "0" for every widget. It does not read back the radius passed to setBorderRadius.
        return "0";
    }

    @Override
    public void applyCSSPropertyBackgroundColor(
        Object element, CSSValue value, String pseudo, CSSEngine engine
    ) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);

        if (widget instanceof MessageComposite messageComposite) {
            // The CSS value is ignored, and the color is chosen by message role.
            messageComposite.setBackground(getBackgroundColor(messageComposite));
        } else {
            super.applyCSSPropertyBackgroundColor(element, value, pseudo, engine);
        }
    }

    private void applyCSSPropertyBorderColor(
        @NotNull Object element, @NotNull CSSValue value, @NotNull CSSEngine engine
    ) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);

        if (widget instanceof MessageComposite messageComposite) {
            // As with background, the border color comes from the role-based registry entry, not
            // from the CSS value.
            messageComposite.setBorder(getBorderColor(messageComposite));
        }
    }

    private void applyCSSPropertyBorderRadius(
        @NotNull Object element, @NotNull CSSValue value, @NotNull CSSEngine engine
    ) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);

        if (widget instanceof MessageComposite messageComposite) {
            // The CSS text must be a bare integer. For example, "8" gives 8, while "8px" makes
            // parseInt throw NumberFormatException, which propagates out of applyCSSProperty.
            messageComposite.setBorderRadius(Integer.parseInt(value.getCssText()));
        }
    }

    @NotNull
    private static Color getBackgroundColor(@NotNull MessageComposite messageComposite) {
        ColorRegistry colorRegistry = UIUtils.getColorRegistry();

        // The switch expression has no default, so it must name every role. A null role throws
        // NullPointerException before any registry lookup.
        return switch (messageComposite.getMessage().role()) {
            case USER -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.prompt.background");
            case ASSISTANT -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.response.background");
        };
    }

    @NotNull
    private static Color getBorderColor(@NotNull MessageComposite messageComposite) {
        ColorRegistry colorRegistry = UIUtils.getColorRegistry();

        // Uses the same role keys as the background lookup, with border entries in place of
        // background.
        return switch (messageComposite.getMessage().role()) {
            case USER -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.prompt.border");
            case ASSISTANT -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.response.border");
        };
    }
}
