// Stand-in for the DataWeave runtime, which is not served here.
package org.mule.weave.v2.runtime;

import java.util.HashMap;
import java.util.Map;

public class ScriptingBindings {
    final Map<String, Object[]> values = new HashMap<>();

    public ScriptingBindings addBinding(String name, Object value, String mimeType) {
        values.put(name, new Object[] {value, mimeType});
        return this;
    }
}
