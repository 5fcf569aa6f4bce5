/*
 * Deletes a file tree depth-first with Files.walkFileTree, removing each file as it is visited and
 * each directory only after its contents, logging every path at trace level.
 */
package se.zenlemex.pulsar.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities.
 */
public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    static void deleteRecursive(File i_directory) throws IOException {

        // A missing path is a no-op; a regular file passed in is visited and deleted as a single
        // file.
        if (i_directory.exists()) {

            Path l_directory = i_directory.toPath();

            Files.walkFileTree(l_directory, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path i_file, BasicFileAttributes i_attrs) throws IOException {

                    logger.trace("[deleteRecursive] file: {}", i_file);

                    Files.delete(i_file);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path i_dir, IOException i_exception) throws IOException {

                    logger.trace("[deleteRecursive] dir: {}", i_dir);

                    // A failure while reading this directory's entries is rethrown, which ends the
                    // walk and leaves whatever was not yet deleted in place.
                    if (i_exception != null) {

                        throw i_exception;

                    }

                    Files.delete(i_dir);

                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }
}
