/*
 * Styles AI chat message controls from theme CSS. It handles border-color and border-radius here,
 * overrides background-color, and passes every other property to the base handler. For a
 * MessageComposite the colors never come from the CSS value: both background and border are looked
 * up in the color registry by the message's role, so a user prompt and an assistant reply each get
 * their own pair. Retrieval converts those same registry colors back to CSS text, so reading a
 * property reports what is applied rather than what the stylesheet said.
 */
package com.renritor.ui.ai.chat.controls.css;

import com.renritor.ui.ai.chat.controls.MessageComposite;

import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.helpers.SWTElementHelpers;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Widget;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.css.CustomCompositeElementHandler;
import org.w3c.dom.css.CSSValue;

public class AiChatCSSPropertySWTHandler extends CustomCompositeElementHandler {

    @Override
    public boolean applyCSSProperty(Object element, String property, CSSValue value, String pseudo, CSSEngine engine) throws Exception {
        // Returning true marks the property as consumed, so the base handler never sees
        // border-color or border-radius, even for widgets that are not message controls.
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
    public String retrieveCSSProperty(Object element, String property, String pseudo, CSSEngine engine) throws Exception {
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
        if (widget instanceof MessageComposite mc) {
            return engine.convert(getBackgroundColor(mc), Color.class, null);

        }
        return super.retrieveCSSPropertyBackgroundColor(element, pseudo, engine);
    }

    @NotNull
    private String retrieveCSSPropertyBorderColor(@NotNull Object element, @NotNull CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);
        if (widget instanceof MessageComposite mc) {
            return engine.convert(getBorderColor(mc), Color.class, null);
        }
        return "none";
    }

    @NotNull
    private String retrieveCSSPropertyBorderRadius(@NotNull Object element, @NotNull CSSEngine engine) throws Exception {
        return "0";
    }


    @Override
    public void applyCSSPropertyBackgroundColor(Object element, CSSValue value, String pseudo, CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);
        if (widget instanceof MessageComposite mc) {
            // The CSS value is ignored and the role-based registry color wins; for example, an
            // ASSISTANT message gets the color under the response background key.
            mc.setBackground(getBackgroundColor(mc));
        } else {
            super.applyCSSPropertyBackgroundColor(element, value, pseudo, engine);
        }
    }

    private void applyCSSPropertyBorderColor(@NotNull Object element, @NotNull CSSValue value, @NotNull CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);
        // Only message controls get a border, and other widgets ignore border-color.
        if (widget instanceof MessageComposite mc) {
            mc.setBorder(getBorderColor(mc));
        }
    }

    private void applyCSSPropertyBorderRadius(@NotNull Object element, @NotNull CSSValue value, @NotNull CSSEngine engine) throws Exception {
        Widget widget = SWTElementHelpers.getWidget(element);
        if (widget instanceof MessageComposite mc) {
            // The CSS text must be a bare integer, so 8 gives radius 8, while text with a unit
            // such as 8px makes Integer.parseInt throw NumberFormatException.
            mc.setBorderRadius(Integer.parseInt(value.getCssText()));
        }
    }

    @NotNull
    private static Color getBackgroundColor(@NotNull MessageComposite messageComposite) {
        ColorRegistry colorRegistry = UIUtils.getColorRegistry();
        // The switch covers both roles with no default, so a new MessageRole constant fails to
        // compile here until it is mapped.
        return switch (messageComposite.getMessage().role()) {
            case USER -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.prompt.background");
            case ASSISTANT -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.response.background");
        };
    }

    @NotNull
    private static Color getBorderColor(@NotNull MessageComposite messageComposite) {
        ColorRegistry colorRegistry = UIUtils.getColorRegistry();
        return switch (messageComposite.getMessage().role()) {
            case USER -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.prompt.border");
            case ASSISTANT -> colorRegistry.get("org.jkiss.dbeaver.ui.sqlPresentation.aiChat.color.response.border");
        };
    }
}
