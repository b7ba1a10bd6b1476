/*
 * Checks the Gradle plugin with id com.milara.hookup, which installs scripts from ./hooks into
 * .git/hooks. Each test builds a project in a temporary folder, applies the plugin, and asserts on
 * both its console messages and the resulting files and permissions.
 */
package com.milara;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HookupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Swaps System.out for an in-memory buffer while the plugin is applied, then restores it, so
     * the plugin's printed messages come back as a string.
     */
    private static String apply(Path dir) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        ProjectBuilder.builder().withProjectDir(dir.toFile()).build().getPluginManager().apply("com.milara.hookup");
        System.setOut(out);
        return printed.toString();
    }

    private static void write(Path file, String content, String perms) throws Exception {
        Files.createDirectories(file.getParent());
        Files.setPosixFilePermissions(Files.write(file, content.getBytes()), PosixFilePermissions.fromString(perms));
    }

    private static String read(Path file) throws Exception {
        // Appends the POSIX permission string so one assertEquals checks content and mode
        // together, e.g. "a rwxr-----".
        return new String(Files.readAllBytes(file)) + " " + PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
    }

    @Test
    public void copiesHooksExecutableReplacingStaleCopies() throws Exception {
        Path root = folder.getRoot().toPath();
        write(root.resolve("hooks/pre-commit"), "a", "rw-r-----");
        write(root.resolve("hooks/post-merge"), "b", "r--r--r--");
        write(root.resolve(".git/hooks/pre-commit"), "stale", "rw-r--r--");
        // A symlink to a path that does not exist, so installing post-checkout is expected to fail
        // and be skipped.
        Files.createSymbolicLink(root.resolve("hooks/post-checkout"), root.resolve("gone"));
        assertTrue(apply(root).contains("Hookup couldn't install post-checkout, skipping it"));
        // The stale content is replaced, and only the owner execute bit is added: rw-r-----
        // becomes rwxr-----, and r--r--r-- becomes r-xr--r--.
        assertEquals("a rwxr-----", read(root.resolve(".git/hooks/pre-commit")));
        assertEquals("b r-xr--r--", read(root.resolve(".git/hooks/post-merge")));
    }

    @Test
    public void writesNothingWithoutGitHooksOrHooksFolder() throws Exception {
        Path noGit = folder.newFolder().toPath();
        write(noGit.resolve("hooks/pre-commit"), "a", "rw-r--r--");
        assertTrue(apply(noGit).contains("Hookup can't write to ./.git/hooks"));
        // The plugin must not create .git when it is missing.
        assertFalse(Files.exists(noGit.resolve(".git")));

        Path noHooks = folder.newFolder().toPath();
        Files.createDirectories(noHooks.resolve(".git/hooks"));
        assertTrue(apply(noHooks).contains("Hookup couldn't open ./hooks, aborting"));
        // The existing .git/hooks must stay empty when there is no ./hooks folder.
        assertEquals(0, noHooks.resolve(".git/hooks").toFile().list().length);
    }
}
