package com.vallevo.projectutil.rawproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RawProxyTest {

    @BeforeAll
    static void startProxy() throws Exception {
        RawProxy.main(new String[0]);
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("localhost", 14848)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private static Socket send(String request) throws Exception {
        Socket client = new Socket("localhost", 14848);
        client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        return client;
    }

    @Test
    void rootRequestIsAnsweredByTheProxyItself() throws Exception {
        try (Socket client = send("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n")) {
            String reply = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply.startsWith("HTTP/1.1 200 OK\n"), reply);
            assertTrue(reply.contains("<title>Sun Java System Application Server</title>"), reply);
        }
    }

    @Test
    void otherTrafficIsRelayedBothWays() throws Exception {
        try (ServerSocket upstream = new ServerSocket(4848); Socket client = send("GET /admin HTTP/1.1\r\n\r\n")) {
            try (Socket relayed = upstream.accept()) {
                byte[] received = new byte[23];
                InputStream in = relayed.getInputStream();
                for (int n = 0; n < received.length; ) {
                    n += in.read(received, n, received.length - n);
                }
                assertEquals("GET /admin HTTP/1.1\r\n\r\n", new String(received, StandardCharsets.UTF_8));
                relayed.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nupstream".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("HTTP/1.0 200 OK\r\n\r\nupstream", new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
