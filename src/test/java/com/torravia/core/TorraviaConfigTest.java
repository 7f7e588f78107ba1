package com.torravia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorraviaConfigTest {

    @TempDir
    Path dir;

    /**
     * A null resource writes nothing, so resource files from earlier calls stay in place and still
     * count.
     */
    private String localUrl(String resource, String content) throws Exception {
        if (resource != null) {
            Path p = dir.resolve("src/main/resources").resolve(resource);
            Files.createDirectories(p.getParent());
            Files.writeString(p, content);
        }
        // An earlier local entry would be kept, so each call starts without the file.
        Files.deleteIfExists(dir.resolve("torravia.config.json"));
        List<TorraviaConfig.BaseUrl> urls = TorraviaConfig.initializeConfig(dir);
        assertEquals("local", urls.get(0).environment);
        return urls.get(0).url;
    }

    @Test
    void initializeConfigWritesLocalAndProductionUrls() throws Exception {
        // The comment line, the trailing "# dev" and the spaces around "=" are all ignored, giving
        // port 9090.
        assertEquals("http://localhost:9090", localUrl("application.properties", "# app\nserver.port = 9090 # dev\n"));
        TorraviaConfig.Config saved = new Gson().fromJson(
                Files.readString(dir.resolve("torravia.config.json")), TorraviaConfig.Config.class);
        assertEquals(2, saved.baseUrls.size());
        assertEquals("http://localhost:9090", saved.baseUrls.get(0).url);
        assertEquals("production", saved.baseUrls.get(1).environment);
        // The production entry is written with an empty url.
        assertEquals("", saved.baseUrls.get(1).url);
    }

    @Test
    void portComesFromEachFormOrDefaultsTo8080() throws Exception {
        // With no resource files at all, the port defaults to 8080.
        assertEquals("http://localhost:8080", localUrl(null, null));
        // Nested server: port: YAML and a flat server.port key are both read.
        assertEquals("http://localhost:9091", localUrl("application.yml", "spring:\n  name: a\nserver:\n  port: 9091\n"));
        assertEquals("http://localhost:9092", localUrl("application.yml", "spring:\n  name: a\nserver.port: 9092\n"));
        // quarkus.http.port is read as well.
        assertEquals("http://localhost:8081", localUrl("application.yml", "quarkus.http.port: 8081\n"));
        // application.yml still holds 8081 here, yet 9093 wins, so application.properties is read
        // first, and a colon separator is accepted.
        assertEquals("http://localhost:9093", localUrl("application.properties", "server.port: 9093\n"));
        // A non-numeric port in application.properties is passed over, so the 8081 left in
        // application.yml is used.
        Files.writeString(dir.resolve("src/main/resources/application.properties"), "server.port=abc\n");
        assertEquals("http://localhost:8081", localUrl(null, null));
    }

    @Test
    void existingEntriesAreKept() throws Exception {
        // No resources exist in this folder, so the default would be 8080; the 7000 entry coming
        // back shows an existing file is kept, not recomputed.
        Files.writeString(dir.resolve("torravia.config.json"),
                "{\"baseUrls\":[{\"environment\":\"local\",\"url\":\"http://localhost:7000\"},"
                        + "{\"environment\":\"production\",\"url\":\"https://api.example\"}]}");
        List<TorraviaConfig.BaseUrl> urls = TorraviaConfig.initializeConfig(dir);
        assertEquals(2, urls.size());
        assertEquals("http://localhost:7000", urls.get(0).url);
        assertEquals("https://api.example", urls.get(1).url);
    }
}
