/*
 * Gives each test a session listening on a fresh port, with its AI pointed at one AI server run
 * from stubs/AIServer.java for the whole JVM. The server's output is copied into a shared log that
 * awaitLog polls. lastTrace reads the session's newest trace message, and post calls the session's
 * IDF URL as the server does.
 */
package com.melretor.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.IDVariant;
import com.melretor.example.ExampleHost;
import com.melretor.is.WebEntryPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A session hosted as the example hosts it, against the stand-in AI server, which is started
 * once for all tests by the README's command.
 */
class TestHost {
    /**
     * Folder the server reads SQL and card templates from; null until stub() first runs.
     */
    static Path templates;
    static String stubUrl;
    /**
     * Every line the server prints, shared by all tests. It is a StringBuffer because the reader
     * thread appends while tests search it.
     */
    static final StringBuffer log = new StringBuffer();

    final WebEntryPoint app;
    final AI ai;

    TestHost() throws Exception {
        int port = freePort();
        app = ExampleHost.createApplication(port);
        ai = new AI(app);
        ExampleHost.listen(app, ai, port);
        ai.set_IDCUrl(new IDVariant(stub()));
    }

    /**
     * Synchronized so that concurrent callers start only one server. The source file is run by a
     * relative path, so tests need the project folder as their working directory. The daemon
     * reader doesn't hold the JVM open, and the shutdown hook stops the server along with the JVM.
     */
    static synchronized String stub() throws Exception {
        if (stubUrl == null) {
            int port = freePort();
            templates = Files.createTempDirectory("templates");
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/AIServer.java", String.valueOf(port), templates.toString()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null;)
                        log.append(line).append('\n');
                } catch (IOException e) {
                    // the stand-in stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
            stubUrl = "http://127.0.0.1:" + port + "/";
            // The server prints its listening line once it has started, so the URL is only
            // returned after that.
            awaitLog("listening");
        }
        return stubUrl;
    }

    /** Waits until the stand-in has printed the text. */
    static void awaitLog(String text) throws InterruptedException {
        // Polls every 50 ms up to 300 times, about 15 seconds, before the assertion fails.
        for (int i = 0; i < 300 && log.indexOf(text) < 0; i++)
            Thread.sleep(50);
        assertTrue(log.indexOf(text) >= 0, "the stand-in did not print " + text);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which closing the socket releases for the
        // caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    String lastTrace() {
        return app.DTTObj.Messages.getLast();
    }

    /** Posts a request to the session's IDF URL, as the AI server does. */
    String post(String action, String body) throws Exception {
        // The body is returned whatever the HTTP status.
        HttpRequest request = HttpRequest.newBuilder(URI.create(ai.BuildIDFUrl("1") + action))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
