/* Stand-in for the host application: reads the plug-in's plugin.xml and the host's own host-plugin.xml from the classpath. */
package org.jkiss.dbeaver.ui.host;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PluginXml {
    private static final String[] FILES = {"/plugin.xml", "/host-plugin.xml"};
    private static List<Document> documents;

    private static synchronized List<Document> getDocuments() {
        if (documents == null) {
            documents = new ArrayList<>();
            for (String file : FILES) {
                try (InputStream in = PluginXml.class.getResourceAsStream(file)) {
                    if (in != null) {
                        documents.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
        return documents;
    }

    /**
     * The child elements of every extension of that point, in file order (plug-in first, then host).
     */
    public static List<Element> elements(String extensionPoint) {
        List<Element> result = new ArrayList<>();
        for (Document document : getDocuments()) {
            NodeList extensions = document.getElementsByTagName("extension");
            for (int i = 0; i < extensions.getLength(); i++) {
                Element extension = (Element) extensions.item(i);
                if (extensionPoint.equals(extension.getAttribute("point"))) {
                    for (Node child = extension.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element element) {
                            result.add(element);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The child elements of that element with that tag name.
     */
    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && element.getTagName().equals(name)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Creates an instance of the class named by that attribute with its no-argument constructor.
     */
    public static Object create(Element element, String classAttribute) {
        String className = element.getAttribute(classAttribute);
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
