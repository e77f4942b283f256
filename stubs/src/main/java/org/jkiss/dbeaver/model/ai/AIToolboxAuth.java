/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import java.util.Map;

/**
 * A toolbox reached over HTTP: its endpoint URL and the headers sent with each request.
 */
public interface AIToolboxAuth {

    String getUrl();

    Map<String, String> getHeaders();
}
