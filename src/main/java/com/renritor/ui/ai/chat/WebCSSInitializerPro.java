/*
 * Extends the chat web view initializer so the page can load the user-choice card assets: it adds
 * this class's own bundle to the resource bundles searched and injects a stylesheet and a script
 * into the page head.
 */
package com.renritor.ui.ai.chat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.ui.ai.chat.controls.WebCSSInitializer;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class WebCSSInitializerPro extends WebCSSInitializer {
    public WebCSSInitializerPro() throws IOException {
        // no-op
    }

    @Override
    protected List<Bundle> getResourceBundles() {
        final List<Bundle> bundles = new ArrayList<>(super.getResourceBundles());
        final Bundle proBundle = FrameworkUtil.getBundle(WebCSSInitializerPro.class);
        // getBundle returns null outside an OSGi framework, and then only the base bundles are
        // used.
        if (proBundle != null) {
            bundles.add(proBundle);
        }
        return bundles;
    }

    @Override
    protected String getExtraHeadContent() {
        return """
            <link rel="stylesheet" href="user-choice.css">
            <script src="user-choice.js"></script>""";
    }
}
