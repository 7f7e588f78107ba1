/*
 * Sends a project's collected files to a remote analysis service in one JSON POST and maps the
 * reply. A client is built once with a base URL and an API key. analyze then serializes an
 * AnalyzeRequest with Gson and sends it with a bearer token. It turns the body into an
 * AnalyzeResponse, or into an IOException carrying the server's message on a non-2xx status.
 */
package com.torravia.core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cliente HTTP para la API Torravia.
 */
public class TorraviaApiClient {

    private static final String DEFAULT_API_URL = "https://analysis-api.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();

    private final OkHttpClient client;
    private final String apiUrl;
    private final String apiKey;

    public TorraviaApiClient(String apiKey) {
        // TORRAVIA_API_URL, when set, replaces the default base URL.
        this(apiKey, System.getenv().getOrDefault("TORRAVIA_API_URL", DEFAULT_API_URL));
    }

    public TorraviaApiClient(String apiKey, String apiUrl) {
        // Connecting, uploading and waiting for the reply are capped at 30, 60 and 120 seconds.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        this.apiKey = apiKey;
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
    }

    /**
     * The field names become the JSON keys that Gson writes, and they match
     * ProjectScanner.FileResult's fields.
     */
    public static class FileEntry {
        public String path;
        public String relativePath;
        public String content;
    }

    public static class BaseUrlEntry {
        public String environment;
        public String url;
    }

    public static class AnalyzeRequest {
        /**
         * This starts empty so the request always carries a files array; Gson leaves out the other
         * fields when they are null.
         */
        public List<FileEntry> files = new ArrayList<>();
        public String directory;
        public String projectName;
        public List<String> ignoreDirs;
        public List<String> fileExtensions;
        public List<BaseUrlEntry> baseUrls;
    }

    /**
     * Fields are filled by name, and keys absent from the reply keep Java defaults (false, 0,
     * null).
     */
    public static class AnalyzeResponse {
        public boolean success;
        public String status;
        public String jobId;
        public String message;
        public int fileCount;
        public String directory;
    }

    public AnalyzeResponse analyze(AnalyzeRequest request) throws IOException {
        RequestBody body = RequestBody.create(GSON.toJson(request), JSON);

        Request req = new Request.Builder()
                .url(apiUrl + "/api/v1/analyze/apikey")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + apiKey)
                .build();

        try (Response response = client.newCall(req).execute()) {
            // A missing body is read as "{}", which on success yields an AnalyzeResponse with all
            // fields at their defaults.
            String respBody = response.body() != null ? response.body().string() : "{}";
            if (!response.isSuccessful()) {
                // For a non-2xx status, the server's "message" becomes the exception text when
                // present; otherwise, a non-JSON body included, the text is "HTTP <code>", e.g.
                // "HTTP 401".
                ErrorResp err = null;
                try { err = GSON.fromJson(respBody, ErrorResp.class); } catch (JsonParseException ignored) {}
                String msg = err != null && err.message != null ? err.message : "HTTP " + response.code();
                throw new IOException(msg);
            }
            // An empty body makes this return null, and non-JSON text throws Gson's unchecked
            // JsonSyntaxException, not IOException.
            return GSON.fromJson(respBody, AnalyzeResponse.class);
        }
    }

    private static class ErrorResp {
        @SerializedName("message") String message;
    }
}
