// Stand-in for the host application: builds the chat view's page and the resources it loads.
package org.jkiss.dbeaver.ui.ai.chat.controls;

import org.jkiss.code.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the page with its extra head content and every resource it names into a temporary folder,
 * reading each resource from the resource bundles or, when no OSGi bundle is there, from the class path.
 */
public class WebCSSInitializer {
    private static final String WEB_FOLDER = "web/";
    private static final String EXTRA_HEAD_MARK = "<!--EXTRA_HEAD-->";
    private static final Pattern RESOURCE_REF = Pattern.compile("(?:href|src)=\"([^\"/:]+)\"");

    private final String pageTemplate;
    private Path pageFolder;

    public WebCSSInitializer() throws IOException {
        pageTemplate = new String(readResource("chat.html"), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Bundles searched for the page's resources, in order. */
    protected List<Bundle> getResourceBundles() {
        Bundle hostBundle = FrameworkUtil.getBundle(WebCSSInitializer.class);
        return hostBundle == null ? List.of() : List.of(hostBundle);
    }

    /** HTML added to the page's head. */
    protected String getExtraHeadContent() {
        return "";
    }

    /** URL of the page, written on first use. */
    @NotNull
    public String getWebHtmlPath() throws IOException {
        if (pageFolder == null) {
            Path folder = Files.createTempDirectory("ai-chat-page");
            String page = pageTemplate.replace(EXTRA_HEAD_MARK, getExtraHeadContent());
            Set<String> names = new LinkedHashSet<>();
            Matcher matcher = RESOURCE_REF.matcher(page);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
            for (String name : names) {
                Files.write(folder.resolve(name), readResource(name));
            }
            Files.writeString(folder.resolve("chat.html"), page);
            pageFolder = folder;
        }
        return pageFolder.resolve("chat.html").toUri().toString();
    }

    /** Deletes the written page. */
    public void dispose() {
        if (pageFolder != null) {
            try (var files = Files.list(pageFolder)) {
                for (Path file : files.toList()) {
                    Files.deleteIfExists(file);
                }
                Files.deleteIfExists(pageFolder);
            } catch (IOException ignored) {
                // a temporary folder left behind
            }
            pageFolder = null;
        }
    }

    @NotNull
    private byte[] readResource(@NotNull String name) throws IOException {
        for (Bundle bundle : getResourceBundles()) {
            URL url = bundle.getEntry(WEB_FOLDER + name);
            if (url != null) {
                try (InputStream in = url.openStream()) {
                    return in.readAllBytes();
                }
            }
        }
        for (ClassLoader loader : List.of(getClass().getClassLoader(), WebCSSInitializer.class.getClassLoader())) {
            try (InputStream in = loader.getResourceAsStream(WEB_FOLDER + name)) {
                if (in != null) {
                    return in.readAllBytes();
                }
            }
        }
        throw new IOException("Chat page resource not found: " + name);
    }
}
