/*
 * The library's example: finds the API key, writes the project's torravia.config.json, scans the
 * project and sends it for analysis.
 * Usage: java -cp "target/classes:$(cat target/classpath.txt)" examples/AnalyzeProject.java <projectDir>
 */
import com.torravia.core.Config;
import com.torravia.core.ProjectScanner;
import com.torravia.core.TorraviaApiClient;
import com.torravia.core.TorraviaConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Reads the API key first and exits with status 1 before any scanning when none is found. It then
 * resolves the project folder, collects its base URLs from TorraviaConfig.initializeConfig and
 * copies every scanned file into a single analyze request. The request is posted with
 * TorraviaApiClient, and the job summary is printed, or the error message is printed and the
 * program exits with status 1.
 */
public class AnalyzeProject {

    public static void main(String[] args) throws IOException {
        String apiKey = Config.getApiKey();
        if (apiKey == null) {
            System.err.println("No API key: set TORRAVIA_API_KEY or save one with Config.setApiKey");
            System.exit(1);
        }
        // toAbsolutePath then normalize turns "." into the working folder itself, for example
        // /home/u/app/. becomes /home/u/app, so getFileName below gives "app" rather than ".".
        Path dir = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();

        TorraviaApiClient.AnalyzeRequest request = new TorraviaApiClient.AnalyzeRequest();
        request.directory = dir.toString();
        request.projectName = dir.getFileName().toString();
        // Only baseUrls needs a fresh list here; the files list is added to directly, since a new
        // AnalyzeRequest already holds one.
        request.baseUrls = new ArrayList<>();
        for (TorraviaConfig.BaseUrl u : TorraviaConfig.initializeConfig(dir)) {
            TorraviaApiClient.BaseUrlEntry entry = new TorraviaApiClient.BaseUrlEntry();
            entry.environment = u.environment;
            entry.url = u.url;
            request.baseUrls.add(entry);
        }
        // null adds no extra folder names to skip; every kept file's content is read into the
        // request in memory.
        for (ProjectScanner.FileResult f : ProjectScanner.scanRecursively(dir, null)) {
            TorraviaApiClient.FileEntry entry = new TorraviaApiClient.FileEntry();
            entry.path = f.path;
            entry.relativePath = f.relativePath;
            entry.content = f.content;
            request.files.add(entry);
        }

        try {
            // analyze throws IOException on an error answer, carrying the server's message or
            // "HTTP <code>", which the catch below prints.
            TorraviaApiClient.AnalyzeResponse response = new TorraviaApiClient(apiKey).analyze(request);
            System.out.println("Job " + response.jobId + " (" + response.status + "): " + response.fileCount
                    + " files from " + response.directory);
            System.out.println(response.message);
        } catch (IOException e) {
            System.err.println("Analysis failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
