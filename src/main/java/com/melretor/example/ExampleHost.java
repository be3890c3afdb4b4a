package com.melretor.example;

import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.ai.AI;
import com.melretor.ai.AIAgent;
import com.melretor.is.WebEntryPoint;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * ExampleHost - An example that plays the web server hosting the AI module: it makes the
 * application's session, serves the application folder and the session's IDF URL on 127.0.0.1,
 * starts the AI and prints an agent's reply to each line typed on standard input.
 * <p>
 * Arguments: the port to listen on, and the AI server's URL (http://127.0.0.1:8089/ if left out).
 * </p>
 */
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        WebEntryPoint app = createApplication(port);
        AI ai = new AI(app);
        HttpServer server = listen(app, ai, port);
        ai.set_IDCUrl(new IDVariant(args.length > 1 ? args[1] : "http://127.0.0.1:8089/"));
        if (!ai.start()) {
            System.out.println("The AI can't start: " + app.DTTObj.Messages.getLast());
            server.stop(0);
            System.exit(1);
        }
        ai.getKB().addGroup("example", "The example application's documents");
        ai.getKB().addDocument("example", "about", "about.txt");
        ai.getKB().setGroups("*");
        AIAgent agent = ai.createAgent("Example");
        System.out.println("Started; the IDF URL is " + ai.BuildIDFUrl(String.valueOf(app.IntSesNumber))
                + ". Type a message:");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String reply = agent.sendMessage(line);
            System.out.println(reply != null ? reply : app.DTTObj.Messages.getLast());
        }
        ai.stop();
        server.stop(0);
    }

    /**
     * Makes the session: an application folder with one text document, session number 1, the base
     * URL of the listener on the given port, and the H2 database "example" with its ITEM table.
     */
    public static WebEntryPoint createApplication(int port) throws IOException, SQLException {
        WebEntryPoint app = new WebEntryPoint();
        Path folder = Files.createTempDirectory("example-app");
        Files.writeString(folder.resolve("about.txt"), "The example shop sells tea and coffee.\n\n"
                + "Orders ship within two days from the Lisbon warehouse.\n");
        app.RealPath = folder.toString();
        app.IntSesNumber = 1;
        app.BaseURL = "http://127.0.0.1:" + port + "/";

        String url = "jdbc:h2:mem:example" + port + ";DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE DECIMAL(8,2), "
                    + "IN_STOCK BOOLEAN, ADDED DATE, NOTE VARCHAR(80))");
            Object[][] rows = {
                    {1, "Green tea", new BigDecimal("4.50"), true, LocalDate.of(2024, 3, 1), null},
                    {2, "Farmer's blend", new BigDecimal("7.25"), false, LocalDate.of(2024, 5, 20), "back in June"},
                    {3, "Mint tea", new BigDecimal("3.00"), true, LocalDate.of(2025, 1, 10), null}};
            PreparedStatement insert = c.prepareStatement("INSERT INTO ITEM VALUES (?, ?, ?, ?, ?, ?)");
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        app.DBObjects.add(new IDBObject("example", null, new IDConnection(url, "sa", "")));
        return app;
    }

    /**
     * Listens on 127.0.0.1: serves the application folder's files, and passes a POST to the IDF URL
     * followed by an action name to the AI, answering 404 when it handles none.
     */
    public static HttpServer listen(WebEntryPoint app, AI ai, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String idfPath = "/idf/" + app.IntSesNumber + "/";
        Path root = Path.of(app.RealPath).toAbsolutePath().normalize();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] out = null;
            if (path.startsWith(idfPath)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer = ai.HandleHttpRequest(path.substring(idfPath.length()), body);
                out = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                out = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        return server;
    }
}
