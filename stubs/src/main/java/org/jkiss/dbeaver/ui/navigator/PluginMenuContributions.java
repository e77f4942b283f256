/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.navigator;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.host.HostWorkbench;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Fills a context menu with the commands that plugin.xml contributes to its location
 * ({@code org.eclipse.ui.menus}), showing each only when its {@code visibleWhen} expression holds. Expressions
 * are evaluated plainly: {@code and, or, not, with, test, instanceof}; {@code test} calls the property
 * testers registered under {@code org.eclipse.core.expressions.propertyTesters}.
 */
public final class PluginMenuContributions {
    private static final Log log = Log.getLog(PluginMenuContributions.class);
    private static final Map<String, PropertyTester> testers = new HashMap<>();

    private PluginMenuContributions() {
    }

    public static void fill(IMenuManager menu, String locationURI) {
        HostWorkbench workbench = HostWorkbench.getInstance();
        Map<String, Object> variables = new HashMap<>();
        variables.put("selection", workbench.getSelection());
        variables.put("activePart", workbench.getActivePart());
        variables.put("activeEditor", workbench.getActiveEditor());
        for (Element contribution : PluginXml.elements("org.eclipse.ui.menus")) {
            String location = contribution.getAttribute("locationURI");
            if (!location.equals(locationURI) && !location.startsWith(locationURI + "?")) {
                continue;
            }
            for (Element command : PluginXml.children(contribution, "command")) {
                // Only the first visibleWhen is read, and its checkEnabled attribute is ignored,
                // whereas in Eclipse checkEnabled="true" shows the item only while its command is
                // enabled.
                Element visibleWhen = PluginXml.children(command, "visibleWhen").stream().findFirst().orElse(null);
                if (visibleWhen != null && !evaluate(visibleWhen, variables.get("selection"), variables)) {
                    continue;
                }
                String commandId = command.getAttribute("commandId");
                menu.add(new Action(command.hasAttribute("label") ? command.getAttribute("label") : HostWorkbench.commandName(commandId)) {
                    @Override
                    public void run() {
                        try {
                            workbench.executeCommand(commandId);
                        } catch (Exception e) {
                            DBWorkbench.getPlatformUI().showError(getText(), "Command '" + commandId + "' failed", e);
                        }
                    }
                });
            }
        }
    }

    public static boolean evaluate(Element expression, Object receiver, Map<String, Object> variables) {
        return switch (expression.getTagName()) {
            case "or" -> childElements(expression).anyMatch(e -> evaluate(e, receiver, variables));
            case "not" -> childElements(expression).noneMatch(e -> evaluate(e, receiver, variables));
            case "with" -> {
                Object value = variables.get(expression.getAttribute("variable"));
                yield childElements(expression).allMatch(e -> evaluate(e, value, variables));
            }
            case "instanceof" -> receiver != null && isInstance(receiver, expression.getAttribute("value"));
            case "test" -> test(expression, receiver);
            // Any other tag, including iterate, count, adapt, equals and resolve, is evaluated
            // here as an and of its children against the same receiver. In Eclipse, iterate tests
            // each element of a collection and count compares its size.
            default -> childElements(expression).allMatch(e -> evaluate(e, receiver, variables));
        };
    }

    private static Stream<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) {
                result.add(element);
            }
        }
        return result.stream();
    }

    private static boolean isInstance(Object receiver, String className) {
        try {
            return Class.forName(className).isInstance(receiver);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean test(Element test, Object receiver) {
        String property = test.getAttribute("property");
        int dot = property.lastIndexOf('.');
        String namespace = property.substring(0, dot), name = property.substring(dot + 1);
        PropertyTester tester = findTester(namespace, name);
        if (tester == null) {
            log.warn("No property tester for " + property);
            return false;
        }
        Object[] args = test.hasAttribute("args") ? test.getAttribute("args").split(",") : new Object[0];
        // The value is always read as a Boolean and args stay raw strings, so value="5" arrives as
        // false; Eclipse converts both to integers, quoted strings or booleans.
        Object expected = test.hasAttribute("value") ? Boolean.valueOf(test.getAttribute("value")) : null;
        return tester.test(receiver, name, args, expected);
    }

    private static synchronized PropertyTester findTester(String namespace, String name) {
        for (Element element : PluginXml.elements("org.eclipse.core.expressions.propertyTesters")) {
            if (namespace.equals(element.getAttribute("namespace"))
                && Arrays.asList(element.getAttribute("properties").split(",")).contains(name)) {
                return testers.computeIfAbsent(element.getAttribute("id"), id -> (PropertyTester) PluginXml.create(element, "class"));
            }
        }
        return null;
    }
}
