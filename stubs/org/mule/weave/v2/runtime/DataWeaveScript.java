// Stand-in for the DataWeave runtime, which is not served here: runs the subset that the scripts use.
package org.mule.weave.v2.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.mule.weave.v2.model.ServiceManager;
import scala.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Evaluated as it is parsed, where live; objects are arrays of {key, attributes, value} entries.
public class DataWeaveScript {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private final String resource;
    private final String src;
    private final int start;
    private final boolean yaml;
    private int pos;
    private boolean live;
    private Map<String, Object> vars;

    DataWeaveScript(String resource, String src) {
        this.resource = resource;
        this.src = src;
        start = src.indexOf("---") + 3;
        // This stub accepts only a header of %dw 2.0 with output application/xml or
        // application/yaml before ---, and it parses the body once without evaluating it.
        // DataWeave also allows header directives such as var, fun and import, and other output
        // formats.
        if (!src.substring(0, start).matches("\\s*%dw 2\\.0\\s+output application/(xml|yaml)\\s+---")) {
            throw error();
        }
        yaml = src.substring(0, start).contains("yaml");
        run();
    }

    public void write(ScriptingBindings bindings, ServiceManager serviceManager, Option<?> target) throws IOException {
        vars = new HashMap<>();
        for (String name : bindings.values.keySet()) {
            Object[] binding = bindings.values.get(name);
            // This stub reads every binding whose MIME type is not application/java with the YAML
            // parser, whatever type it names. DataWeave picks the reader from the MIME type.
            vars.put(name, binding[1].equals("application/java") ? binding[0]
                    : binding[0] instanceof File file ? YAML.readValue(file, Object.class) : YAML.readValue((InputStream) binding[0], Object.class));
        }
        live = true;
        if (yaml) {
            YAML.writeValue((File) target.get(), java(run()));
        } else {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml(xml, "", entries(run())[0]);
            Files.writeString(((File) target.get()).toPath(), xml);
        }
    }

    private Object run() {
        pos = start;
        Object result = expr();
        if (skip() < src.length()) {
            throw error();
        }
        return result;
    }

    private Object expr(boolean evaluate) {
        boolean outer = live;
        live &= evaluate;
        Object value = expr();
        live = outer;
        return value;
    }

    private Object expr() {
        Object left = primary();
        while (eat(".")) {
            String key = name();
            left = Arrays.stream(entries(left)).filter(entry -> key.equals(entry[0])).findFirst().map(entry -> entry[2]).orElse(null);
        }
        while (true) {
            if (word("default")) {
                Object right = expr(left == null);
                left = left != null ? left : right;
            } else if (word("map")) {
                expect("(");
                String param = name();
                expect(")");
                expect("->");
                int body = pos;
                Map<String, Object> outer = vars;
                List<Object> result = new ArrayList<>();
                for (Object item : live ? (List<?>) left : List.of()) {
                    pos = body;
                    vars = new HashMap<>(outer);
                    vars.put(param, item);
                    result.add(expr());
                }
                vars = outer;
                pos = body;
                expr(false);
                left = result;
            } else {
                return left;
            }
        }
    }

    /**
     * This stub parses only dot selection, default, map with one named parameter, if/else,
     * parentheses, empty arrays, objects with attributes and spreads, and interpolated strings.
     * Any other syntax throws, and true reads a variable named true. DataWeave evaluates the whole
     * language, including literals, operators and function calls.
     */
    private Object primary() {
        if (eat("(")) {
            Object value = expr();
            expect(")");
            return value;
        } else if (eat("[")) {
            expect("]");
            return List.of();
        } else if (eat("{")) {
            return object("}");
        } else if (eat("\"")) {
            return string();
        } else if (word("if")) {
            expect("(");
            boolean condition = Boolean.TRUE.equals(expr());
            expect(")");
            Object then = expr(condition);
            expect("else");
            Object otherwise = expr(!condition);
            return condition ? then : otherwise;
        }
        String name = name();
        return live ? vars.get(name) : null;
    }

    // "key @(attributes): value" and "(spread)" entries up to close.
    private Object[][] object(String close) {
        List<Object[]> result = new ArrayList<>();
        if (!eat(close)) {
            do {
                if (eat("(")) {
                    Object value = expr();
                    expect(")");
                    for (Object item : value instanceof List<?> list ? list : Arrays.asList(value)) {
                        result.addAll(List.of(entries(item)));
                    }
                } else {
                    Object key = eat("\"") ? string() : name();
                    Object[][] attributes = eat("@(") ? object(")") : null;
                    expect(":");
                    result.add(new Object[] {key, attributes, expr()});
                }
            } while (eat(","));
            expect(close);
        }
        return result.toArray(new Object[0][]);
    }

    private String string() {
        StringBuilder text = new StringBuilder();
        for (char c; (c = src.charAt(pos++)) != '"'; ) {
            if (c == '\\') {
                text.append(src.charAt(pos++));
            } else if (c == '$' && src.charAt(pos) == '(') {
                pos++;
                text.append(expr());
                expect(")");
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    private static Object[][] entries(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(entry -> new Object[] {entry.getKey(), null, entry.getValue()}).toArray(Object[][]::new);
        }
        return value instanceof Object[][] object ? object : new Object[0][];
    }

    private static Object java(Object value) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Object[] entry : entries(value)) {
            map.put(entry[0], java(entry[2]));
        }
        return value instanceof Object[][] ? map : value;
    }

    private static void xml(StringBuilder xml, String indent, Object[] entry) {
        xml.append(indent).append('<').append(entry[0]);
        for (Object[] attribute : entries(entry[1])) {
            xml.append(' ').append(attribute[0]).append("=\"").append(escape(attribute[2])).append('"');
        }
        Object[][] children = entries(entry[2]);
        if (children.length == 0 && (entry[2] == null || entry[2] instanceof Object[][])) {
            xml.append("/>\n");
            return;
        }
        xml.append('>').append(children.length == 0 ? escape(entry[2]) : "\n");
        for (Object[] child : children) {
            xml(xml, indent + "    ", child);
        }
        xml.append(children.length == 0 ? "" : indent).append("</").append(entry[0]).append(">\n");
    }

    private static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private int skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private boolean eat(String token) {
        if (src.startsWith(token, skip())) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw error();
        }
    }

    private boolean word(String keyword) {
        int before = skip();
        if (src.startsWith(keyword, before) && name().equals(keyword)) {
            return true;
        }
        pos = before;
        return false;
    }

    private String name() {
        int before = skip();
        while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos))) {
            pos++;
        }
        if (pos == before || Character.isDigit(src.charAt(before))) {
            throw error();
        }
        return src.substring(before, pos);
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException(resource + ":" + src.substring(0, pos).split("\n", -1).length + ":" + (pos - src.lastIndexOf('\n', pos - 1)) + ": unexpected input");
    }
}
