package com.garletia.anypoint.agent.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MuleAppGeneratorTest {
    private final MuleAppGenerator generator = new MuleAppGenerator();

    @Test
    void validatesTheExampleAndListsErrors(@TempDir Path dir) throws Exception {
        generator.validateMainFile(new File("example/agent-network.yaml"));
        Path bad = Files.writeString(dir.resolve("bad.yaml"), "agents: [{name: Bad_Name, url: 'https://a'}, {name: b}]");
        String message = assertThrows(RuntimeException.class, () -> generator.validateMainFile(bad.toFile())).getMessage();
        assertTrue(message.contains("bad.yaml") && message.contains("/agents/0/name") && message.contains("required property 'url'"), message);
    }

    @Test
    void showsTheUsageForNoOrAnUnknownCommand() {
        for (String[] args : new String[][] {{}, {"deploy"}}) {
            assertTrue(assertThrows(IllegalArgumentException.class, () -> MuleAppGenerator.main(args)).getMessage().startsWith("Usage:"));
        }
    }
}
