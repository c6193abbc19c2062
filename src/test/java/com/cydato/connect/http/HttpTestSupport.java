package com.cydato.connect.http;

import com.cydato.connect.StreamFlowConnect;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the program on connector YAMLs, as StreamFlowConnectTest does, and polls for outcomes. */
final class HttpTestSupport {

    private HttpTestSupport() { }

    static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        Path connectors = Files.createDirectories(dir.resolve("connectors"));
        for (int i = 0; i < yamls.length; i++) Files.writeString(connectors.resolve(i + ".yaml"), yamls[i]);
        Properties props = new Properties();
        props.setProperty("connectors.dir", connectors.toString());
        props.setProperty("source.config.file", dir.resolve("none.properties").toString());
        return new StreamFlowConnect(props, null);
    }

    /** A port that was free a moment ago, for servers whose bound port the code does not report. */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
    }
}
