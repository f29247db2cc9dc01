package tr.lanvevex.sohbet;

import org.junit.Test;

/**
 * Starts the app in its host: Robolectric launches MainActivity through its launcher intent, with
 * the chat server stand-in and the Keystore stand-in from stubs/ in place, and prints the screen.
 * Run with `mvn -q test -Dtest=Start`; not part of the test suite.
 */
public class Start extends Harness {
    @Test public void start() {
        System.out.println("Chat server stand-in: " + server.url() + "\n--- screen ---\n" + screen(launch().get()));
    }
}
