/*
 * Tests Config's API key storage with user.home pointed at a temporary folder, so every key file
 * read or written lives there. The tests check that .torravia/config.json wins over the legacy
 * .dev-doc/config.json, that keys are trimmed, and that blank or unreadable current files fall
 * through. They also check that setApiKey rewrites the file with the key alone.
 */
package com.torravia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path home;
    private String savedHome;

    @BeforeEach
    void pointHome() {
        // The environment variable comes first and is not faked here.
        assumeTrue(System.getenv("TORRAVIA_API_KEY") == null);
        // Saved so that restoreHome can put the real home back for later tests in the same JVM.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        // When the assumption aborts a test before the property changes, savedHome stays null and
        // nothing is restored.
        if (savedHome != null) System.setProperty("user.home", savedHome);
    }

    private void write(String dir, String content) throws Exception {
        Files.createDirectories(home.resolve(dir));
        Files.writeString(home.resolve(dir).resolve("config.json"), content);
    }

    @Test
    void setApiKeyReplacesTheFileAndIsReadBack() throws Exception {
        write(".torravia", "{\"apiKey\":\"old\",\"other\":1}");
        Config.setApiKey("new-key");
        assertEquals("new-key", Config.getApiKey());
        // Whitespace is stripped so that formatting does not matter; the missing "other" field
        // shows the whole file is replaced, not merged.
        assertEquals("{\"apiKey\":\"new-key\"}",
                Files.readString(home.resolve(".torravia/config.json")).replaceAll("\\s", ""));
    }

    @Test
    void getApiKeyTriesTheFilesInOrderAndTrims() throws Exception {
        assertNull(Config.getApiKey());
        write(".dev-doc", "{\"apiKey\":\"  legacy  \"}");
        assertEquals("legacy", Config.getApiKey());
        write(".torravia", "{\"apiKey\":\"current\"}");
        assertEquals("current", Config.getApiKey());
    }

    @Test
    void blankOrBadCurrentFileFallsThroughToLegacy() throws Exception {
        write(".dev-doc", "{\"apiKey\":\"legacy\"}");
        // A blank key, text that is not JSON, a JSON array and a null key must each fall back to
        // the legacy file; the bad input is passed as the failure message.
        for (String bad : new String[] {"{\"apiKey\":\"   \"}", "not json", "[1]", "{\"apiKey\":null}"}) {
            write(".torravia", bad);
            assertEquals("legacy", Config.getApiKey(), bad);
        }
        // A legacy file without apiKey leaves no source, so null is expected.
        write(".dev-doc", "{}");
        assertNull(Config.getApiKey());
    }
}
