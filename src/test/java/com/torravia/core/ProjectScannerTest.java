/*
 * Checks ProjectScanner on files written under a temporary folder. scanRecursively must keep
 * source and build files and drop docs, tool config files, dependency, build and hidden folders,
 * names passed to skip and an undecodable file. scan must walk only the listed source roots.
 * Results are compared as sets of relativePath so walk order does not matter.
 */
package com.torravia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectScannerTest {

    @TempDir
    Path dir;

    private void file(String rel, String content) throws Exception {
        Path p = dir.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
    }

    private static Set<String> paths(List<ProjectScanner.FileResult> results) {
        Set<String> s = new TreeSet<>();
        for (ProjectScanner.FileResult r : results) s.add(r.relativePath);
        return s;
    }

    @Test
    void scanRecursivelyKeepsSourceAndConfigFilesOnly() throws Exception {
        // The upper-case extension must still be kept, so extension matching ignores case.
        file("src/main/java/App.JAVA", "class App {}");
        file("src/main/resources/application.yml", "a: 1");
        file("pom.xml", "<project/>");
        file("README.md", "readme");
        file("Makefile", "all:");
        file("torravia.config.json", "{}");
        file("sub/devdoc.config.json", "{}");
        file("node_modules/x/a.json", "{}");
        file("target/B.java", "");
        file(".hidden/C.java", "");
        file("generated/D.java", "");
        // These bytes are not valid UTF-8; the file must neither appear in the results nor make
        // the scan throw.
        Files.write(dir.resolve("latin1.properties"), new byte[] {(byte) 0xff, (byte) 0xfe});

        List<ProjectScanner.FileResult> results = ProjectScanner.scanRecursively(dir, Set.of("generated"));

        // Relative paths use forward slashes, and everything else written above is excluded,
        // including names passed in the skip set such as generated.
        assertEquals(Set.of("src/main/java/App.JAVA", "src/main/resources/application.yml", "pom.xml"), paths(results));
        for (ProjectScanner.FileResult r : results) {
            if (r.relativePath.equals("pom.xml")) {
                assertEquals("<project/>", r.content);
                // path holds the absolute path string, while relativePath is relative to the
                // scanned folder.
                assertEquals(dir.resolve("pom.xml").toAbsolutePath().toString(), r.path);
            }
        }
        // A missing folder and a regular file both yield an empty list instead of an exception.
        assertTrue(ProjectScanner.scanRecursively(dir.resolve("missing"), null).isEmpty());
        assertTrue(ProjectScanner.scanRecursively(dir.resolve("pom.xml"), null).isEmpty());
    }

    @Test
    void scanWalksOnlyTheGivenSourceDirsAndSkipsMissingOnes() throws Exception {
        file("src/main/java/App.java", "");
        file("src/main/java/build/Gen.java", "");
        file("other/Other.java", "");
        file("Root.java", "");

        // Source roots are resolved against dir, and the missing root is skipped without error.
        List<ProjectScanner.FileResult> results = ProjectScanner.scan(dir,
                List.of(Path.of("src/main/java"), Path.of("missing")), null);

        // Gen.java is dropped even inside a source root because its folder is named build; other/
        // and Root.java lie outside the roots.
        assertEquals(Set.of("src/main/java/App.java"), paths(results));
    }
}
