package com.torravia.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Configuración local: API key y env vars.
 */
public class Config {

    private static final String ENV_API_KEY = "TORRAVIA_API_KEY";
    private static final String CONFIG_DIR = ".torravia";
    private static final String CONFIG_FILE = "config.json";
    private static final String LEGACY_CONFIG_DIR = ".dev-doc";
    private static final String LEGACY_CONFIG_FILE = "config.json";

    /**
     * Sources are tried in order: TORRAVIA_API_KEY, then ~/.torravia/config.json, then
     * ~/.dev-doc/config.json. The first non-blank value wins and is returned trimmed. Returns null
     * when none has one.
     */
    public static String getApiKey() {
        String key = System.getenv(ENV_API_KEY);
        if (key != null && !key.trim().isEmpty()) return key.trim();

        Path home = Paths.get(System.getProperty("user.home"));
        Path configPath = home.resolve(CONFIG_DIR).resolve(CONFIG_FILE);
        if (Files.exists(configPath)) {
            try {
                String content = Files.readString(configPath);
                // A missing file, bad JSON, a non-object root or a non-string apiKey is swallowed,
                // so lookup falls through to the next source.
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();
                if (json.has("apiKey")) {
                    String k = json.get("apiKey").getAsString();
                    if (k != null && !k.trim().isEmpty()) return k.trim();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // The older location is only read here; setApiKey never writes to it.
        Path legacyConfig = home.resolve(LEGACY_CONFIG_DIR).resolve(LEGACY_CONFIG_FILE);
        if (Files.exists(legacyConfig)) {
            try {
                String content = Files.readString(legacyConfig);
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();
                if (json.has("apiKey")) {
                    String k = json.get("apiKey").getAsString();
                    if (k != null && !k.trim().isEmpty()) return k.trim();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Creates ~/.torravia if needed and replaces config.json with a file holding only apiKey. Any
     * other properties in that file are lost.
     */
    public static void setApiKey(String apiKey) throws IOException {
        Path dir = Paths.get(System.getProperty("user.home")).resolve(CONFIG_DIR);
        Files.createDirectories(dir);
        Path cfgPath = dir.resolve(CONFIG_FILE);
        JsonObject json = new JsonObject();
        json.addProperty("apiKey", apiKey);
        Files.writeString(cfgPath, new GsonBuilder().setPrettyPrinting().create().toJson(json));
    }
}
