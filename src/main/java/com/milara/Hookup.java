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

        // Paths resolve against the process working directory, so the build must run from the
        // repository root or no hooks are installed.
        if (!Files.isWritable(Paths.get( "./.git/hooks/"))) {
            System.out.println("Hookup can't write go ./.git/hooks, hooks will not be written. Check that this is" +
                    "the root of a git repository");
            return;
        }

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get("./hooks"))) {
            for (Path entry: dirStream) {
                try {
                    // REPLACE_EXISTING lets every apply overwrite previously installed hooks with
                    // the current ./hooks copies.
                    Path writtenHook = Files.copy(entry, Paths.get("./.git/hooks/" +entry.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                    Set<PosixFilePermission> perms = Files.getPosixFilePermissions(writtenHook);
                    // Git runs only executable hooks; the file's other permission bits are kept.
                    perms.add(PosixFilePermission.OWNER_EXECUTE);
                    Files.setPosixFilePermissions(writtenHook, perms);
                }
                catch (IOException e) {
                    // a hook that can't be copied is skipped
                }
            }
        } catch (IOException e) {
            System.out.println("Hookup couldn't open ./hooks, aborting");
        }
    }
}
