/*
 * Runs TorraviaApiClient against an OkHttp MockWebServer whose URL serves as the client's base
 * address. Each test queues canned answers that the server hands out in order, one per analyze
 * call, and then inspects what was sent. Success checks cover the method, path, Bearer header and
 * exact JSON body, plus the parsed fields. Error checks cover how a failed answer becomes an
 * IOException message.
 */
package com.torravia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TorraviaApiClientTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started and shut
     * down around it.
     */
    private final MockWebServer server = new MockWebServer();
    private TorraviaApiClient client;

    @BeforeEach
    void start() throws IOException {
        server.start();
        // server.url("/") ends in a slash, and the path assertion below shows the client joins it
        // with the API path without doubling the slash.
        client = new TorraviaApiClient("k-1", server.url("/").toString());
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    @Test
    void analyzePostsTheFilesAndParsesTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"success\":true,\"status\":\"queued\",\"jobId\":\"j-7\",\"fileCount\":1,\"directory\":\"/p\"}"));
        TorraviaApiClient.FileEntry file = new TorraviaApiClient.FileEntry();
        file.relativePath = "src/App.java";
        file.content = "class App {}";
        TorraviaApiClient.AnalyzeRequest request = new TorraviaApiClient.AnalyzeRequest();
        request.files.add(file);
        request.directory = "/p";

        TorraviaApiClient.AnalyzeResponse response = client.analyze(request);

        // takeRequest returns the request analyze already sent, so the test does not wait here.
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("/api/v1/analyze/apikey", recorded.getPath());
        assertEquals("Bearer k-1", recorded.getHeader("Authorization"));
        String body = recorded.getBody().readUtf8();
        // Fields left unset, such as path, projectName and baseUrls, must be absent from the body
        // rather than sent as null.
        assertEquals("{\"files\":[{\"relativePath\":\"src/App.java\",\"content\":\"class App {}\"}],\"directory\":\"/p\"}", body);
        assertTrue(response.success);
        assertEquals("j-7", response.jobId);
        assertEquals(1, response.fileCount);
        // A field missing from the answer stays null in the parsed response.
        assertNull(response.message);
    }

    @Test
    void errorAnswerGivesTheServerMessageOrTheStatus() {
        // The three answers are used in turn. A JSON message gives that message, while an empty
        // body or an HTML body that is not JSON both fall back to "HTTP <code>".
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"Invalid API key\"}"));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        // An empty request is enough here, since error handling does not depend on what is sent.
        TorraviaApiClient.AnalyzeRequest request = new TorraviaApiClient.AnalyzeRequest();
        assertEquals("Invalid API key", assertThrows(IOException.class, () -> client.analyze(request)).getMessage());
        assertEquals("HTTP 503", assertThrows(IOException.class, () -> client.analyze(request)).getMessage());
        assertEquals("HTTP 502", assertThrows(IOException.class, () -> client.analyze(request)).getMessage());
    }
}
