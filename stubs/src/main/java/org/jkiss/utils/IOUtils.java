/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public class IOUtils {

    public static String readToString(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        reader.transferTo(writer);
        return writer.toString();
    }
}
