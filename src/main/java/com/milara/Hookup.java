/*
 * When the plugin is applied, it copies each entry in the project root's hooks directory into
 * .git/hooks, replacing any file of the same name, and makes each copy executable by its owner. An
 * unwritable .git/hooks or an unreadable hooks directory stops the run with a printed message,
 * while a single failed hook is skipped.
 */
package com.milara;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class Hookup implements Plugin<Project> {
    @Override
    public void apply(Project project) {

        String root = project.getRootDir() + "/";
        // Files.isWritable is also false when the directory does not exist, so a root without .git
        // ends here.
        if (!Files.isWritable(Paths.get( root + ".git/hooks/"))) {
            System.out.println("Hookup can't write to ./.git/hooks, hooks will not be written. Check that this is " +
                    "the root of a git repository");
            return;
        }

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(root + "hooks"))) {
            for (Path entry: dirStream) {
                try {
                    // The target keeps the source file name, so hooks/pre-commit lands at
                    // .git/hooks/pre-commit.
                    Path writtenHook = Files.copy(entry, Paths.get(root + ".git/hooks/" +entry.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                    Set<PosixFilePermission> perms = Files.getPosixFilePermissions(writtenHook);
                    // Owner execute is added to the copy's current permissions, so its other bits
                    // stay as they were.
                    perms.add(PosixFilePermission.OWNER_EXECUTE);
                    Files.setPosixFilePermissions(writtenHook, perms);
                }
                catch (IOException e) {
                    // a hook that can't be copied is skipped
                    System.out.println("Hookup couldn't install " + entry.getFileName() + ", skipping it");
                }
            }
        } catch (IOException e) {
            System.out.println("Hookup couldn't open ./hooks, aborting");
        }
    }
}
