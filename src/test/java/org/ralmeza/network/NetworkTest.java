package org.ralmeza.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ralmeza.network.parameters.FileBody;
import org.ralmeza.network.parameters.StringBody;

public class NetworkTest {
    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the transfer reported. */
    static class Recorder implements NetworkListener {
        final List<String> failures = new ArrayList<String>();
        Object finished;

        public void onRunningStateChanged(long current, long total) {
        }

        public void onRunningFailed(String errorMessage, boolean disconnect) {
            failures.add(errorMessage);
        }

        public void onRunningFinished(Object obj) {
            finished = obj;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the query string of a GET, or the body of a POST.
        server.createContext("/echo", exchange -> {
            final byte[] body = "GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8)
                    : readAll(exchange.getRequestBody());
            answer(exchange, 200, body);
        });
        server.createContext("/fail", exchange -> answer(exchange, 500, "broken".getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        readAll(exchange.getRequestBody());
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void getSendsQueryParametersAndKeepsTheBody() {
        final GET get = new GET(base + "/echo");
        final Recorder recorder = new Recorder();
        get.setListener(recorder);
        get.addParameter("name", new StringBody("a b&c"));
        get.addParameter("n", new StringBody("1"));
        get.open();

        assertEquals("name=a+b%26c&n=1", new String((byte[]) get.getResult(), StandardCharsets.UTF_8));
        assertEquals(get.getResult(), recorder.finished);
        assertTrue(recorder.failures.isEmpty());
    }

    @Test
    public void postSendsStringAndFileParts() throws Exception {
        final File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        final POST post = new POST(base + "/echo");
        final Recorder recorder = new Recorder();
        post.setListener(recorder);
        post.addParameter("user", new StringBody("alice"));
        post.addParameter("upload", new FileBody(file));
        post.open();

        final String body = new String((byte[]) post.getResult(), StandardCharsets.UTF_8);
        assertTrue(body, body.matches("(?s).*name=\"user\".*\\R\\Ralice\\R.*name=\"upload\"; fileName=\"note.txt\".*\\R\\Rfile content\n--formdata\\.example\\(\\d+\\)--\\R"));
        assertTrue(recorder.failures.isEmpty());
    }

    @Test
    public void statusOtherThan200IsAFailureAndLeavesNoResult() {
        for (URLNetwork network : new URLNetwork[] { new GET(base + "/fail"), new POST(base + "/fail") }) {
            final Recorder recorder = new Recorder();
            network.setListener(recorder);
            network.open();

            assertEquals(Collections.singletonList("Response Code = 500"), recorder.failures);
            assertNull(network.getResult());
            assertNull(recorder.finished);
        }
    }

    @Test(expected = RuntimeException.class)
    public void getRefusesFileBody() throws Exception {
        new GET(base + "/echo").addParameter("file", new FileBody(folder.newFile()));
    }

    @Test
    public void postRefusesNonHttpUrl() throws Exception {
        final POST post = new POST(folder.newFile().toURI().toURL());
        final Recorder recorder = new Recorder();
        post.setListener(recorder);
        post.open();

        assertEquals("Not support for non http(s) protocol.", recorder.failures.get(0));
        assertNull(post.getResult());
    }

    @Test
    public void getWritesTheBodyToTheTargetFile() throws Exception {
        final File target = folder.newFile();
        final GET get = new GET(base + "/echo");
        get.setTargetFile(target);
        get.addParameter("q", new StringBody("x"));
        get.open();

        assertEquals(target, get.getResult());
        assertArrayEquals("q=x".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
    }
}
