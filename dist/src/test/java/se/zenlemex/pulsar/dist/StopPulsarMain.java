package se.zenlemex.pulsar.dist;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import se.zenlemex.pulsar.launcher.Launcher;

/**
 * Test helper, as a service wrapper uses the launcher: runs it in this JVM and stops it with
 * Launcher.stopPulsar once a line is read from the standard input.
 */
public final class StopPulsarMain {

    private StopPulsarMain() {
    }

    public static void main(String[] i_args) throws Exception {
        // On its own thread, the launcher leaves this thread free to read standard input.
        new Thread(() -> Launcher.main(i_args)).start();
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        // Any line, or the end of input, stops Pulsar.
        Launcher.stopPulsar(new String[0]);
    }
}
