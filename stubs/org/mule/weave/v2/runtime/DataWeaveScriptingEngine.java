// Stand-in for the DataWeave runtime, which is not served here.
package org.mule.weave.v2.runtime;

import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataWeaveScriptingEngine {
    public DataWeaveScript compile(NameIdentifier nameIdentifier) throws IOException {
        String resource = nameIdentifier.name() + ".dwl";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException(resource + " is not on the classpath");
            }
            // Stub keeps the raw UTF-8 text, while DataWeave parses and compiles the script.
            return new DataWeaveScript(resource, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
