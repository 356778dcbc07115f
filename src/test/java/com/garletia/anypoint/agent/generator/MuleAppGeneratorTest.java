/*
 * Tests MuleAppGenerator against the example network: validating the main YAML file, with errors
 * reported by file and path, the usage message from main, and generating a full Mule project into
 * a temporary directory.
 */
package com.garletia.anypoint.agent.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MuleAppGeneratorTest {
    private final MuleAppGenerator generator = new MuleAppGenerator();
    /**
     * The path is relative to the working directory, so the tests only pass when run from the
     * folder that holds example/.
     */
    private final File main = new File("example/agent-network.yaml");

    @Test
    void validatesTheExampleAndListsErrors(@TempDir Path dir) throws Exception {
        generator.validateMainFile(main);
        // The first agent's name must be rejected and the second agent has no url, so one message
        // must report both errors along with the file name.
        Path bad = Files.writeString(dir.resolve("bad.yaml"), "agents: [{name: Bad_Name, url: 'https://a'}, {name: b}]");
        String message = assertThrows(RuntimeException.class, () -> generator.validateMainFile(bad.toFile())).getMessage();
        assertTrue(message.contains("bad.yaml") && message.contains("/agents/0/name") && message.contains("required property 'url'"), message);
    }

    @Test
    void showsTheUsageForNoOrAnUnknownCommand() {
        // An empty argument list and the unknown command deploy must both fail with the usage
        // text.
        for (String[] args : new String[][] {{}, {"deploy"}}) {
            assertTrue(assertThrows(IllegalArgumentException.class, () -> MuleAppGenerator.main(args)).getMessage().startsWith("Usage:"));
        }
    }

    @Test
    void generatesTheExampleProject(@TempDir Path dir) throws Exception {
        File exchange = new File("example/exchange.json");
        // The asserts below show that true adds DEBUG loggers and that modules becomes the folder
        // the flows import common-errors.xml from.
        generator.generateMuleApp(main, exchange, true, "modules", dir.toFile());
        Path flowsFile = dir.resolve("src/main/mule/mule-agent.xml");
        String flows = Files.readString(flowsFile);
        for (String agent : new String[] {"weather", "travel"}) {
            assertTrue(flows.contains("name=\"" + agent + "-agent\">") && flows.contains("/" + agent + "-agent/*") && flows.contains("//" + agent + ".example.com/a2a"));
        }
        assertTrue(flows.contains("import file=\"modules/common-errors.xml") && flows.contains("level=\"DEBUG\""));
        assertTrue(Files.readString(dir.resolve("src/main/resources/config.yaml")).contains("port: 8081\nagent:\n  name: \"travel-network\"\n  gateway: \"http://localhost:8081\""));
        assertTrue(Files.readString(dir.resolve("pom.xml")).contains("com.garletia.agents</groupId>\n    <artifactId>travel-network</artifactId>\n    <version>1.0.0<"));
        assertTrue(Files.exists(dir.resolve("src/main/resources/log4j2.xml")) && Files.exists(dir.resolve("mule-artifact.json")) && Files.exists(dir.resolve(".mvn/wrapper/maven-wrapper.properties")) && Files.isExecutable(dir.resolve("mvnw")));
        // Generating again into the same directory with false must overwrite the flows, so no
        // logger may remain.
        generator.generateMuleApp(main, exchange, false, "modules", dir.toFile());
        assertFalse(Files.readString(flowsFile).contains("<logger"));
    }
}
