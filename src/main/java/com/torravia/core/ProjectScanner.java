/*
 * Walks directory trees and gathers the text of source and config files into FileResult records,
 * either from the whole project or from listed source folders. Both public entry points merge
 * caller-supplied directory names into the default ignore set, then pass one shared result list to
 * a recursive walk that appends to it. Relative paths are always taken against the project base,
 * not against the folder being walked.
 */
package com.torravia.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Escaneo de archivos Java/config/JSON.
 */
public class ProjectScanner {

    /**
     * These are matched exactly against each folder's own name at any depth; caller lists can add
     * to them but cannot remove them.
     */
    private static final Set<String> DEFAULT_IGNORE_DIRS = Set.of("node_modules", ".git", "dist", "build", ".next", "target", ".idea", ".gradle");
    private static final Set<String> DEFAULT_IGNORE_FILES = Set.of("torravia.config.json", "devdoc.config.json");
    /**
     * The file's extension is lowercased before this check, so A.JSON is kept; a name with no dot
     * has extension "" and is dropped.
     */
    private static final Set<String> JAVA_EXTENSIONS = Set.of("java", "properties", "yml", "yaml", "json", "xml");

    public static class FileResult {
        public final String path;
        public final String relativePath;
        public final String content;

        public FileResult(String path, String relativePath, String content) {
            this.path = path;
            this.relativePath = relativePath;
            this.content = content;
        }
    }

    /**
     * A missing path, or a regular file passed as baseDir, yields an empty list rather than an
     * exception.
     */
    public static List<FileResult> scanRecursively(Path baseDir, Set<String> ignoreDirs) throws IOException {
        Set<String> ignore = new HashSet<>(DEFAULT_IGNORE_DIRS);
        if (ignoreDirs != null) ignore.addAll(ignoreDirs);

        List<FileResult> results = new ArrayList<>();
        Path base = baseDir.toAbsolutePath().normalize();

        if (!Files.exists(base) || !Files.isDirectory(base)) {
            return results;
        }

        walkAndCollect(base, base, ignore, results);
        return results;
    }

    /**
     * Each source dir is resolved against baseDir, so relative entries like "src/main/java" work,
     * absolute ones are used as given, and missing ones are skipped. With base /p, the file
     * /p/src/main/java/A.java gets relativePath "src/main/java/A.java".
     */
    public static List<FileResult> scan(Path baseDir, List<Path> sourceDirs, Set<String> ignoreDirs) throws IOException {
        Set<String> ignore = new HashSet<>(DEFAULT_IGNORE_DIRS);
        if (ignoreDirs != null) ignore.addAll(ignoreDirs);

        List<FileResult> results = new ArrayList<>();
        Path base = baseDir.toAbsolutePath().normalize();

        for (Path srcDir : sourceDirs) {
            Path resolved = base.resolve(srcDir).normalize();
            if (!Files.exists(resolved) || !Files.isDirectory(resolved)) continue;
            walkAndCollect(resolved, base, ignore, results);
        }
        return results;
    }

    private static void walkAndCollect(Path current, Path base, Set<String> ignoreDirs, List<FileResult> results) throws IOException {
        try (Stream<Path> stream = Files.list(current)) {
            for (Path p : stream.collect(Collectors.toList())) {
                if (Files.isDirectory(p)) {
                    // Folders whose names start with "." are skipped even when they are not in the
                    // ignore set.
                    if (ignoreDirs.contains(p.getFileName().toString()) || p.getFileName().toString().startsWith(".")) continue;
                    walkAndCollect(p, base, ignoreDirs, results);
                } else {
                    String name = p.getFileName().toString();
                    if (DEFAULT_IGNORE_FILES.contains(name)) continue;
                    String ext = "";
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) ext = name.substring(dot + 1).toLowerCase();
                    if (!JAVA_EXTENSIONS.contains(ext)) continue;
                    // A read failure, including bytes that are not valid UTF-8, drops only that
                    // file, and the walk goes on.
                    try {
                        String content = Files.readString(p);
                        Path rel = base.relativize(p);
                        // Backslashes become '/' so that relative paths look the same on Windows
                        // and Unix.
                        results.add(new FileResult(p.toString(), rel.toString().replace('\\', '/'), content));
                    } catch (IOException e) {
                        // skip binary/unreadable files
                    }
                }
            }
        }
    }
}
