/*
 * Runs the example host as a separate Java process, typing lines into its standard input and
 * reading replies from its output. It also calls the host's IDF URL over HTTP, as the AI server
 * would. A second test points the host at a port with no server and checks its message and exit
 * code.
 */
package com.melretor.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The example host, run as the README runs it, against the stand-in AI server. */
class ExampleTest {
    /**
     * Uses the running JDK's java and class path. Errors are merged into output so that traces
     * arrive in line with replies.
     */
    static Process example(int port, String aiUrl) throws Exception {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "com.melretor.example.ExampleHost", String.valueOf(port), aiUrl)
                .redirectErrorStream(true).start();
    }

    @Test
    void exampleRepliesToTypedLinesExplainsNoReplyAnswersAiSqlAndStops() throws Exception {
        int port = TestHost.freePort();
        Process p = example(port, TestHost.stub());
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        PrintWriter in = new PrintWriter(p.getOutputStream(), true);
        assertEquals("Started; the IDF URL is http://127.0.0.1:" + port + "/idf/1/. Type a message:", out.readLine());
        in.println("When do orders ship?");
        // Answered from the knowledge base: orders and ship match the about paragraph.
        assertEquals("Orders ship within two days from the Lisbon warehouse.", out.readLine());
        in.println("hello there");
        // No document matches, so the message comes back.
        assertEquals("hello there", out.readLine());
        in.println();
        // An empty line is expected to print the trace instead of a reply.
        assertEquals("2 AIAgent.sendMessageToThread: Error: message is required", out.readLine());

        HttpRequest sql = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/idf/1/ai_sql"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"database\":\"example\",\"sql\":\"SELECT NAME FROM ITEM ORDER BY ID\"}")).build();
        assertEquals("{\"success\":true,\"rowCount\":3,\"fields\":[{\"name\":\"NAME\",\"type\":\"VARCHAR\"}],"
                + "\"rows\":[{\"NAME\":\"Green tea\"},{\"NAME\":\"Farmer's blend\"},{\"NAME\":\"Mint tea\"}]}",
                HttpClient.newHttpClient().send(sql, HttpResponse.BodyHandlers.ofString()).body());
        HttpRequest unknown = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/idf/1/other"))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        // An action the host does not serve gets HTTP 404.
        assertEquals(404, HttpClient.newHttpClient().send(unknown, HttpResponse.BodyHandlers.ofString()).statusCode());

        // Closing standard input ends the example, which must then exit with 0.
        in.close();
        assertEquals(0, p.waitFor());
    }

    @Test
    void exampleSaysWhyItCannotStart() throws Exception {
        Process p = example(TestHost.freePort(), "http://127.0.0.1:" + TestHost.freePort() + "/");
        // Reads until the process exits, since its only output is why start failed.
        String said = new String(p.getInputStream().readAllBytes());
        assertTrue(said.startsWith("The AI can't start: 2 AI.SendCommand: Cannot send start"), said);
        assertEquals(1, p.waitFor());
    }
}
