package com.torravia.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuración torravia.config.json (baseUrls puerto local).
 */
public class TorraviaConfig {

    public static class BaseUrl {
        public String environment;
        public String url;

        public BaseUrl() {}
        public BaseUrl(String environment, String url) {
            this.environment = environment;
            this.url = url;
        }
    }

    public static class Config {
        @SerializedName("baseUrls")
        public List<BaseUrl> baseUrls = new ArrayList<>();
    }

    private static final String CONFIG_FILE = "torravia.config.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loads or creates torravia.config.json in projectDir and makes sure "local" and "production"
     * entries exist. The file is always rewritten, and the same list is returned.
     */
    public static List<BaseUrl> initializeConfig(Path projectDir) throws IOException {
        Path configPath = projectDir.resolve(CONFIG_FILE);
        Config config = loadConfig(configPath);
        String localUrl = detectLocalUrl(projectDir);
        ensureBaseUrl(config, "local", localUrl != null ? localUrl : "http://localhost:8080");
        // The empty default never changes an existing production entry; it only creates a blank
        // one when none exists.
        ensureBaseUrl(config, "production", "");
        saveConfig(configPath, config);
        return config.baseUrls;
    }

    private static Config loadConfig(Path configPath) throws IOException {
        if (Files.exists(configPath)) {
            String content = Files.readString(configPath);
            Config c = GSON.fromJson(content, Config.class);
            // A file whose JSON is null or has no baseUrls yields a fresh Config. Malformed JSON
            // throws to the caller.
            return c != null && c.baseUrls != null ? c : new Config();
        }
        return new Config();
    }

    private static void saveConfig(Path configPath, Config config) throws IOException {
        Files.writeString(configPath, GSON.toJson(config));
    }

    /**
     * Only the first entry with a matching environment is considered. Its url is filled in only
     * when it is null or empty and the default is non-empty. Otherwise a new entry is appended.
     */
    private static void ensureBaseUrl(Config config, String environment, String defaultUrl) {
        if (config.baseUrls == null) config.baseUrls = new ArrayList<>();
        for (BaseUrl u : config.baseUrls) {
            if (environment.equals(u.environment)) {
                if (defaultUrl != null && !defaultUrl.isEmpty() && (u.url == null || u.url.isEmpty())) {
                    u.url = defaultUrl;
                }
                return;
            }
        }
        config.baseUrls.add(new BaseUrl(environment, defaultUrl != null ? defaultUrl : ""));
    }

    private static String detectLocalUrl(Path projectDir) {
        return "http://localhost:" + detectPort(projectDir);
    }

    /**
     * application.properties is checked first. The value after the first '=' or ':' is used with
     * any trailing '#' comment cut off, e.g. "server.port = 9090 # dev" gives 9090. A non-numeric
     * value is caught and the yml check runs next.
     */
    private static int detectPort(Path projectDir) {
        Path props = projectDir.resolve("src/main/resources/application.properties");
        if (Files.exists(props)) {
            try {
                for (String line : Files.readAllLines(props)) {
                    if (line.trim().startsWith("server.port") || line.trim().startsWith("quarkus.http.port")) {
                        String[] parts = line.split("[=:]", 2);
                        if (parts.length == 2) {
                            String val = parts[1].trim().split("#")[0].trim();
                            return Integer.parseInt(val);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        Path yml = projectDir.resolve("src/main/resources/application.yml");
        if (Files.exists(yml)) {
            try {
                String content = Files.readString(yml);
                // Case-insensitive, and the first match in the file wins, e.g. "quarkus.http.port:
                // 8081" gives 8081. "server.port" matches, and so does "server:" with "port" as its
                // first nested key.
                Matcher m = Pattern.compile("(?:server(?::\\s*|\\.)|quarkus\\.http\\.)port\\s*[:=]\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(content);
                if (m.find()) return Integer.parseInt(m.group(1));
            } catch (Exception ignored) {}
        }
        // Used when no port is found or parsing fails.
        return 8080;
    }
}
