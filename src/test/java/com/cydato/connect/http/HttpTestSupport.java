/*
 * Shared helpers for the HTTP connector tests. start delegates to StreamFlowConnectTest.start,
 * freePort picks a port for servers configured with a fixed one, and await polls a condition until
 * it holds or time runs out.
 */
package com.cydato.connect.http;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the program on connector YAMLs, as StreamFlowConnectTest does, and polls for outcomes. */
final class HttpTestSupport {

    private HttpTestSupport() { }

    static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        return StreamFlowConnectTest.start(dir, yamls);
    }

    /** A port that was free a moment ago, for servers whose bound port the code does not report. */
    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a port. The socket is closed on return so that the
        // connector can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Checks the condition every 50 ms for up to 10 seconds, then asserts it once more, so a
     * timeout fails the test with a message instead of returning silently.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
    }
}
