/*
 * Builds a Mule application project on disk from a YAML agent-network file and an Exchange JSON
 * file, and can check that YAML against a JSON Schema read from the classpath. Generation runs
 * three compiled DataWeave scripts in turn, writing mule-agent.xml, config.yaml and pom.xml, then
 * copies fixed classpath resources (log4j config, mule-artifact.json, Maven wrapper files) into
 * the output tree. Validation parses the YAML with Jackson and checks it against
 * agent_network.json, resolving referenced schemas through a nested classpath loader. The
 * command-line entry point picks one of the two by its first argument. One DataWeave engine
 * instance is shared by every compile.
 */
package com.garletia.anypoint.agent.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.networknt.schema.AbsoluteIri;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;
import com.networknt.schema.resource.InputStreamSource;
import com.networknt.schema.resource.SchemaLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.weave.v2.model.ServiceManager;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.runtime.DataWeaveScript;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.runtime.ScriptingBindings;

import scala.Option;

public class MuleAppGenerator {

    /**
     * Names of classpath resources copied unchanged into the generated project; LOG4J_CONFIG is
     * written out under the name log4j2.xml.
     */
    public static final String MULE_ARTIFACT_JSON = "mule-artifact.json";
    public static final String LOG4J_CONFIG = "app-log4j.xml-template";
    public static final String MULE_AGENT_XML = "mule-agent.xml";
    /**
     * MIME types given to each DataWeave binding so the engine knows how to read that input.
     */
    public static final String APPLICATION_YAML = "application/yaml";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_JAVA = "application/java";
    public static final String MVNW_CMD = "mvnw.cmd";
    public static final String MVNW = "mvnw";
    public static final String MAVEN_WRAPPER_PROPERTIES = "maven-wrapper.properties";
    /**
     * Command words accepted by main, compared without regard to case.
     */
    public static final String GENERATE = "generate";
    public static final String VALIDATE = "validate";
    private DataWeaveScriptingEngine dataWeaveScriptingEngine = new DataWeaveScriptingEngine();

    /**
     * Resolves schema IRIs to classpath resources so that references inside agent_network.json
     * load from the jar rather than over a network.
     */
    private static class ClassLoaderSchemaLoader implements SchemaLoader {
        @Override
        public InputStreamSource getSchema(AbsoluteIri absoluteIri) {
            // Keeps the IRI from its first slash on, so "base/defs/item.json" becomes
            // "/defs/item.json"; an IRI with no slash is kept whole, and null becomes the empty
            // string.
            String iri = absoluteIri != null ? (absoluteIri.toString().contains("/") ? absoluteIri.toString().substring(absoluteIri.toString().indexOf("/")) : absoluteIri.toString()) : "";
            final ClassLoader classLoader = getClass().getClassLoader();
            // The resource is opened lazily, only when the schema library calls the returned
            // source.
            return () -> {
                InputStream result = classLoader.getResourceAsStream(iri);
                // ClassLoader resource names carry no leading slash, so a miss is retried with the
                // first character dropped ("/defs/item.json" to "defs/item.json"); the result can
                // still be null.
                if (result == null) {
                    result = classLoader.getResourceAsStream(iri.substring(1));
                }
                return result;
            };
        }
    }

    public void validateMainFile(File mainFile) {
        // Uses draft 2020-12 rules and adds the classpath loader so nested schema references
        // resolve.
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012, builder -> builder.schemaLoaders(schemaLoaders -> schemaLoaders.add(new ClassLoaderSchemaLoader())));

        try (InputStream schemaStream = getClass().getClassLoader().getResourceAsStream("agent_network.json")) {
            if (schemaStream == null) {
                throw new RuntimeException("Could not find agent_network.json on the classpath. Ensure the 'schema' module is a dependency.");
            }

            SchemaValidatorsConfig config = SchemaValidatorsConfig.builder().build();
            JsonSchema jsonSchema = factory.getSchema(schemaStream, config);

            ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
            // readTree throws IOException on an unreadable or malformed file, which the catch
            // below wraps.
            JsonNode jsonNode = yamlMapper.readTree(mainFile);
            Set<ValidationMessage> errors = jsonSchema.validate(jsonNode);

            if (!errors.isEmpty()) {
                // Prefix and separator both "\n- ", so two messages e1 and e2 become "\n- e1\n-
                // e2", one bullet per line.
                String errorMessages = errors.stream()
                        .map(ValidationMessage::toString)
                        .collect(Collectors.joining("\n- ", "\n- ", ""));
                // The method returns normally only when the YAML has no violations.
                throw new RuntimeException("The " + mainFile.getName() + " file is not valid according to the schema:" + errorMessages);
            }
        } catch (IOException e) {
            // Only IOException is wrapped here; the RuntimeExceptions thrown above pass straight
            // through.
            throw new RuntimeException("An error occurred during schema validation.", e);
        }
    }

    /**
     * lowerEnv and modulesPath reach the first script inside an env map built with Map.of, which
     * rejects null values, so neither may be null. Files are written in a fixed order, and a
     * failure leaves the ones already written in place.
     */
    public void generateMuleApp(File mainFile, File exchangeJsonFile, Boolean lowerEnv, String modulesPath, File outputDirectory) {
        try {
            outputDirectory.mkdirs();
            // Dataweave Agent Generator
            DataWeaveScript muleAppGenerator = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppGenerator", Option.empty()));
            // With FabricStream as Payload and application/yaml as content type
            try (FileInputStream fabricFileStream = new FileInputStream(mainFile)) {
                // Mule sources go under src/main/mule, the usual Maven layout for a Mule project.
                File srcMuleDir = new File(outputDirectory, "src" + File.separator + "main" + File.separator + "mule");
                srcMuleDir.mkdirs();
                File outputFile = new File(srcMuleDir, MULE_AGENT_XML);

                // The YAML is bound as a stream, while the Exchange file is bound as a File
                // object, not an opened stream.
                ScriptingBindings bindings = new ScriptingBindings().addBinding("payload", fabricFileStream, APPLICATION_YAML).addBinding("exchange", exchangeJsonFile, APPLICATION_JSON).addBinding("env", Map.of("lowerEnv", lowerEnv, "modulesPath", modulesPath), APPLICATION_JAVA);

                // write runs the script and writes its result to outputFile; it must run inside
                // the try so the payload stream is still open.
                muleAppGenerator.write(bindings, ServiceManager.apply(), Option.apply(outputFile));
            }
            // Config Yaml Generator
            File resourcesMuleDir = new File(outputDirectory, "src" + File.separator + "main" + File.separator + "resources");
            resourcesMuleDir.mkdirs();
            DataWeaveScript configYaml = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppConfigGenerator", Option.empty()));
            // With exchangeJsonStream as Payload and application/json as content type
            try (FileInputStream exchangeJsonStream = new FileInputStream(exchangeJsonFile)) {
                File outputFile = new File(resourcesMuleDir, "config.yaml");
                // The port and gateway address are fixed values, not taken from any argument.
                ScriptingBindings bindings = new ScriptingBindings().addBinding("payload", exchangeJsonStream, APPLICATION_JSON).addBinding("port", 8081, APPLICATION_JAVA).addBinding("agentGW", "http://localhost:8081", APPLICATION_JAVA);
                configYaml.write(bindings, ServiceManager.apply(), Option.apply(outputFile));
            }
            // Log4j Config XML
            writeResource(LOG4J_CONFIG, new File(resourcesMuleDir, "log4j2.xml"));

            // Pom Generator
            DataWeaveScript pomGenerator = dataWeaveScriptingEngine.compile(NameIdentifier.apply("MuleAppPomGenerator", Option.empty()));
            // With exchangeJsonStream as Payload and application/json as content type
            try (FileInputStream exchangeJsonStream = new FileInputStream(exchangeJsonFile)) {
                File pom = new File(outputDirectory, "pom.xml");
                ScriptingBindings bindings = new ScriptingBindings().addBinding("payload", exchangeJsonStream, APPLICATION_JSON);
                pomGenerator.write(bindings, ServiceManager.apply(), Option.apply(pom));
            }

            // Mule Artifact Json
            writeResource(MULE_ARTIFACT_JSON, new File(outputDirectory, MULE_ARTIFACT_JSON));
            // Output mvnw to the output directory
            try (InputStream mvnw = getClass().getClassLoader().getResourceAsStream(MVNW)) {
                assert mvnw != null;
                File file = new File(outputDirectory, MVNW);
                try(OutputStream mvnwOut = new FileOutputStream(file)) {
                    mvnwOut.write(mvnw.readAllBytes());
                    // The executable bit is set only after the bytes are written and before the
                    // stream closes.
                    file.setExecutable(true);
                }
            }
            // Output maven-wrapper.properties to .mvn/wrapper in the output directory
            try (InputStream mavenWrapper = getClass().getClassLoader().getResourceAsStream(MAVEN_WRAPPER_PROPERTIES)) {
                assert mavenWrapper != null;
                // Maven wrapper scripts look for their properties under .mvn/wrapper in the
                // project root.
                File parent = new File(outputDirectory, ".mvn" + File.separator + "wrapper");
                parent.mkdirs();
                File file = new File(parent, MAVEN_WRAPPER_PROPERTIES);
                try(OutputStream mavenWrapperOut = new FileOutputStream(file)) {
                    mavenWrapperOut.write(mavenWrapper.readAllBytes());
                }
            }

            // Output mvnw.cmd to the output directory
            try (InputStream mvnw = getClass().getClassLoader().getResourceAsStream(MVNW_CMD)) {
                assert mvnw != null;
                File file = new File(outputDirectory, MVNW_CMD);
                try(OutputStream mvnwOut = new FileOutputStream(file)){
                    mvnwOut.write(mvnw.readAllBytes());
                    file.setExecutable(true);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a classpath resource byte for byte, replacing any existing outputFile.
     */
    private void writeResource(String resourcePath, File outputFile) throws Exception {
        try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            assert resourceAsStream != null;
            try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                outputStream.write(resourceAsStream.readAllBytes());
            }
        }
    }

    /**
     * "generate" needs exactly six arguments and "validate" exactly two; any other form throws
     * IllegalArgumentException. Success exits with status 0, and failures surface as uncaught
     * exceptions.
     */
    public static void main(String[] args) {
        MuleAppGenerator muleAppGenerator = new MuleAppGenerator();
        // With no arguments the command is the empty string, which matches neither word and falls
        // to the usage error.
        String command = args.length > 0 ? args[0] : "";
        if (command.equalsIgnoreCase(GENERATE) && args.length == 6) {
            muleAppGenerator.generateMuleApp(new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3]), args[4], new File(args[5]));
            System.exit(0);
        } else if (command.equalsIgnoreCase(VALIDATE) && args.length == 2) {
            muleAppGenerator.validateMainFile(new File(args[1]));
            System.exit(0);
        } else {
            throw new IllegalArgumentException("Usage: <generate|validate> <mainFile> <exchangeJsonFile> <lowerEnv> <modulePath> <outputDirectory> ");
        }
    }
}
