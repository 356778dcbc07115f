// Stand-in for the DataWeave runtime, which is not served here.
package org.mule.weave.v2.parser.ast.variables;

import scala.Option;

public record NameIdentifier(String name) {
    public static NameIdentifier apply(String name, Option<?> loader) {
        return new NameIdentifier(name);
    }
}
