package se.zenlemex.pulsar.dist;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: a copy of the assembled Pulsar root folder, and launcher processes started in it as
 * a user starts them.
 */
final class PulsarRoot {

    /**
     * One limit shared by await and exitCode.
     */
    static final long TIMEOUT_MS = 60_000;

    /**
     * This must match the jar name in the assembled folder, and it needs pulsar.version set as for
     * the tests.
     */
    static final String LAUNCHER_JAR = "pulsar.launcher-" + System.getProperty("pulsar.version") + ".jar";

    final Path dir;

    private PulsarRoot(Path i_dir) {
        dir = i_dir;
    }

    /** Copies the folder assembled by this module (target/pulsar) into the given folder. */
    static PulsarRoot copyOfDist(Path i_dir) throws IOException {
        // A relative path resolves against the test JVM's working directory.
        Path l_dist = Paths.get(System.getProperty("pulsar.dist.dir", "target/pulsar"));
        try (Stream<Path> l_files = Files.walk(l_dist)) {
            // Files.walk gives each directory before its contents, so folders exist before files
            // are copied in. The first path is l_dist itself, which maps to i_dir.
            for (Path p : (Iterable<Path>) l_files::iterator) {
                // Resolving the relative path as a string works even when the two paths belong to
                // different file systems.
                Path l_target = i_dir.resolve(l_dist.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(l_target);
                } else {
                    // Files.copy fails on an existing target, so i_dir must not already hold the
                    // files.
                    Files.copy(p, l_target);
                }
            }
        }
        return new PulsarRoot(i_dir);
    }

    Path write(String i_path, String i_content) throws IOException {
        Path l_file = dir.resolve(i_path);
        Files.createDirectories(l_file.getParent());
        // An existing file is overwritten.
        return Files.write(l_file, i_content.getBytes(StandardCharsets.UTF_8));
    }

    /** Zips a repository folder into a .pulsar pack in the root. */
    void pack(String i_name, Path i_repositoryDir) throws IOException {
        // An existing pack of that name is truncated and replaced.
        try (ZipOutputStream l_zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(i_name)));
             Stream<Path> l_files = Files.walk(i_repositoryDir)) {
            for (Path p : (Iterable<Path>) l_files::iterator) {
                if (Files.isRegularFile(p)) {
                    // Zip entry names use '/' whatever the platform separator is.
                    l_zip.putNextEntry(new ZipEntry(i_repositoryDir.relativize(p).toString().replace('\\', '/')));
                    Files.copy(p, l_zip);
                    l_zip.closeEntry();
                }
            }
        }
    }

    /** Starts {@code java -jar pulsar.launcher-<version>.jar ARGS} in the root; its console stays open. */
    Launch start(String... i_args) throws IOException {
        List<String> l_command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", LAUNCHER_JAR));
        l_command.addAll(Arrays.asList(i_args));
        return start(new ProcessBuilder(l_command));
    }

    /** Starts the given command in the root. */
    Launch start(ProcessBuilder i_command) throws IOException {
        // Error output is merged in, so output() shows both streams in the order they were
        // written.
        return new Launch(i_command.directory(dir.toFile()).redirectErrorStream(true).start());
    }

    static final class Launch {
        final Process process;
        /**
         * This is a StringBuffer because the reader thread appends while the test thread reads.
         */
        private final StringBuffer output = new StringBuffer();
        private final PrintStream console;

        private Launch(Process i_process) {
            process = i_process;
            // Autoflush sends each typed line to the process at once.
            console = new PrintStream(i_process.getOutputStream(), true);
            // read as characters, so the console prompt shows before its line ends
            Thread l_reader = new Thread(() -> {
                try (Reader l_in = new InputStreamReader(i_process.getInputStream())) {
                    char[] l_buffer = new char[4096];
                    int l_read;
                    while ((l_read = l_in.read(l_buffer)) >= 0) {
                        output.append(l_buffer, 0, l_read);
                    }
                } catch (IOException e) {
                    output.append(e).append('\n');
                }
            });
            // As a daemon, a reader blocked on a hung process does not keep the test JVM alive.
            l_reader.setDaemon(true);
            l_reader.start();
        }

        String output() {
            return output.toString();
        }

        /** Waits until the output holds the text, after the given offset; returns where it stands, or fails. */
        int await(String i_text, int i_from) throws InterruptedException {
            long l_end = System.currentTimeMillis() + TIMEOUT_MS;
            int l_at;
            // Passing i_from lets a caller skip earlier occurrences of the same text.
            while ((l_at = output.indexOf(i_text, i_from)) < 0) {
                if (System.currentTimeMillis() > l_end || !process.isAlive()) {
                    // the reader may still be taking in what an ended process wrote last
                    Thread.sleep(200);
                    if ((l_at = output.indexOf(i_text, i_from)) >= 0) {
                        break;
                    }
                    process.destroyForcibly();
                    throw new AssertionError("'" + i_text + "' not seen in:\n" + output());
                }
                Thread.sleep(50);
            }
            return l_at;
        }

        void type(String i_line) {
            console.println(i_line);
        }

        /** Types a command at the console prompt, once it has shown, and returns what it printed until the next prompt. */
        String command(String i_line) throws InterruptedException {
            // the console may still be running its login script: its first prompt ends the banner
            await("g! ", 0);
            int l_from = output.length();
            type(i_line);
            // The result runs from just before typing up to, but not including, the next prompt.
            return output.substring(l_from, await("g! ", l_from));
        }

        /** Waits for the process to end and returns its exit code. */
        int exitCode() throws InterruptedException {
            // The process is killed on timeout so it does not outlive the test.
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("launcher did not exit:\n" + output());
            }
            return process.exitValue();
        }

        void closeConsole() throws IOException {
            OutputStream l_in = process.getOutputStream();
            // Closing standard input gives the console end of input.
            l_in.close();
        }
    }
}
