/*
 * Checks what the test host's AI object sends to the AI server process started by TestHost, and
 * what it returns, across start, agents and threads, the knowledge base, the chat and SQL
 * settings. Each test builds its own TestHost, but all tests share one server and one log.
 * Expected log text therefore holds values unique to the test, such as an agent id. Replies are
 * chosen so they come out the same whatever earlier tests left on the server. Requests are checked
 * in the server's printed log and failures in the host's last trace message.
 */
package com.melretor.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AITest {
    /**
     * A tool whose method is never called here; it only has to appear by class name in the
     * customTools entry of the start body.
     */
    public static class Weather extends AICustomTool {
        public String forecast(String city) {
            return "Sunny in " + city;
        }
    }

    @Test
    void startSendsTheIdfUrlAndTheConfiguration() throws Exception {
        TestHost h = new TestHost();
        h.ai.getCustom().registerTool(new Weather(), "{\"description\":\"Forecasts\"}");
        h.ai.getCustom().activateTool("Weather");
        assertFalse(h.ai.Started());
        assertTrue(h.ai.start());
        assertTrue(h.ai.Started());
        // awaitLog matches a substring of log lines made of the command, a space and the request
        // body, so this fixes the exact key order of the start body. The description given at
        // registration is merged in beside isIDF and className.
        TestHost.awaitLog("start {\"idfUrl\":\"" + h.app.BaseURL + "idf/1/\",\"config\":{\"chat\":{\"showCostInfo\":false,"
                + "\"agentAvatar\":\"/favicon.ico\"},\"databases\":[{\"name\":\"example\"}],"
                + "\"customTools\":[{\"isIDF\":true,\"className\":\"Weather\",\"description\":\"Forecasts\"}]}}");
    }

    @Test
    void startFailsWhereNoServerListens() throws Exception {
        TestHost h = new TestHost();
        // freePort hands back a port that was free a moment ago and is closed again, so nothing is
        // expected to listen there.
        h.ai.set_IDCUrl(new IDVariant("http://127.0.0.1:" + TestHost.freePort() + "/"));
        assertFalse(h.ai.start());
        assertFalse(h.ai.Started());
        assertTrue(h.lastTrace().startsWith("2 AI.SendCommand: Cannot send start"), h.lastTrace());
    }

    @Test
    void agentTalksOnThreadsAndIsDeleted() throws Exception {
        TestHost h = new TestHost();
        AIAgent agent = h.ai.createAgent("Helper");
        // The reply equals the message because the server's reply() echoes a message when no
        // paragraph of the documents in use shares a word of three or more letters with it. The
        // words zebra, once and again are meant to match no document, whichever groups another
        // test left in use.
        assertEquals("zebra once", agent.sendMessage("zebra once"));
        assertEquals("zebra again", agent.sendMessage("zebra again"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences.
        // A single createThread for two messages means the second message reused the agent's first
        // thread.
        assertEquals(1, TestHost.log.toString().split("createThread \\{\"agentId\":\"" + agent.getId() + "\"}", -1).length - 1);

        AIThread billing = agent.createThread("Billing");
        assertEquals("quartz", billing.sendMessage("quartz"));
        TestHost.awaitLog("createThread {\"agentId\":\"" + agent.getId() + "\",\"title\":\"Billing\"}");

        agent.setAnnotation("look", "Looking up");
        // The two-argument form is expected to log no broadcast members, since the first awaitLog
        // ends right after description.
        agent.setAnnotation("tell", "Telling all", true, true);
        TestHost.awaitLog("set_annotation {\"agentId\":\"" + agent.getId() + "\",\"code\":\"look\",\"description\":\"Looking up\"}");
        TestHost.awaitLog("\"code\":\"tell\",\"description\":\"Telling all\",\"broadcast\":true,\"excludeSelf\":true}");

        assertTrue(agent.delete());
        assertNull(agent.sendMessage("anyone?"));
        // The server's agent lookup now fails with "Unknown agent: id", and that error is expected
        // to reach the trace while sendMessage gives null.
        assertEquals("2 AIAgent.sendMessageToThread: Error: Unknown agent: " + agent.getId(), h.lastTrace());
    }

    @Test
    void knowledgeBaseGroupsDocumentsSearchAndReplies() throws Exception {
        TestHost h = new TestHost();
        AIKB kb = h.ai.getKB();
        // Two paragraphs split by a blank line, because the server ranks paragraphs separately.
        Files.writeString(Path.of(h.app.RealPath, "returns.txt"), "Returns are free for thirty days.\n\nGift cards never expire.");
        assertTrue(kb.addGroup("shop", "Shop facts"));
        assertTrue(kb.addGroup("policy", null));
        assertTrue(kb.addDocument("shop", "about", "/about.txt"));
        assertTrue(kb.addDocument("policy", "returns", Path.of(h.app.RealPath, "returns.txt").toString()));

        // The counted query words are when, orders and ship. The about paragraph holds orders and
        // ship, and each hit is prefixed with its document name.
        assertEquals("about: Orders ship within two days from the Lisbon warehouse.", kb.search("shop", "when do orders ship", 5));
        // Neither orders nor ship occurs in returns.txt, so the result is empty.
        assertEquals("", kb.search("policy", "orders ship"));
        // Gift, cards and expire give the second returns paragraph three matching words, and only
        // each document's best paragraph is kept.
        assertTrue(kb.search("do gift cards and orders expire").contains("returns: Gift cards never expire."));

        AIAgent agent = h.ai.createAgent("Clerk");
        assertTrue(kb.setGroups("policy, shop"));
        assertEquals("Gift cards never expire.", agent.sendMessage("Do gift cards expire?"));
        assertTrue(kb.setGroups(null));
        // With no groups in use, the reply falls back to the message itself.
        assertEquals("Do gift cards expire?", agent.sendMessage("Do gift cards expire?"));
        assertTrue(kb.setGroups("*"));
        // The words are, returns and free all sit in the first paragraph of returns.txt.
        assertEquals("Returns are free for thirty days.", agent.sendMessage("Are returns free?"));

        assertTrue(kb.deleteDocument("policy", "returns"));
        // The second delete fails because the server no longer holds the document.
        assertFalse(kb.deleteDocument("policy", "returns"));
        assertTrue(kb.deleteGroup("policy"));
        assertEquals("Are returns free?", agent.sendMessage("Are returns free?"));
        // The server's groups-in-use setting is static and outlives this host, so the test ends by
        // replacing the "*" it set.
        assertTrue(kb.setGroups(""));
    }

    @Test
    void knowledgeBaseRefusesBadDocuments() throws Exception {
        TestHost h = new TestHost();
        AIKB kb = h.ai.getKB();
        assertFalse(kb.addDocument("shop", "", "about.txt"));
        assertEquals("2 AIKB.addDocument: groupName, documentName and content are required", h.lastTrace());
        assertFalse(kb.addDocument("shop", "ghost", "missing.txt"));
        assertEquals("2 AIKB.addDocument: File not found: missing.txt", h.lastTrace());
        // A temporary file lies outside the application's RealPath folder.
        Path outside = Files.createTempFile("outside", ".txt");
        assertFalse(kb.addDocument("shop", "outside", outside.toString()));
        assertEquals("2 AIKB.addDocument: File path is outside application directory: " + outside, h.lastTrace());
        // The server prints every request body, so neither refused document was sent.
        assertFalse(TestHost.log.toString().contains("ghost") || TestHost.log.toString().contains(outside.toString()));
        assertEquals("", kb.search(""));
    }

    @Test
    void chatPostsMessagesAndConfiguresTelegram() throws Exception {
        TestHost h = new TestHost();
        AIChat chat = h.ai.getChat();
        assertEquals("hello widget", chat.postMessage("hello widget"));
        // This is expected to fail while no Telegram botToken is set; the server also refuses this
        // command without one.
        assertFalse(chat.configureTelegramBot("https://example.test/hook"));
        chat.setChannelConfig("Telegram", "botToken", "123:abc");
        assertTrue(chat.configureTelegramBot("https://example.test/hook", true));
        // botToken comes from setChannelConfig and resetCache from the second argument.
        TestHost.awaitLog("chat_configure_telegram_bot {\"webhookUrl\":\"https://example.test/hook\",\"botToken\":\"123:abc\",\"resetCache\":true}");
    }

    @Test
    void sqlSettingsGoWithTheStartThenAsCommands() throws Exception {
        TestHost h = new TestHost();
        AISQL sql = h.ai.getSQL();
        assertTrue(sql.setAllowedDatabases(" example "));
        // A negative limit is still accepted; the 50 set next is what the start body carries.
        assertTrue(sql.setMaxQueryRows(-3));
        assertTrue(sql.setMaxQueryRows(50));
        assertTrue(sql.setMaskingEnabled(true));
        assertTrue(h.ai.start());
        // Settings made before start travel in the start body as sqlConfig, with the padded name
        // trimmed into a one-item list.
        TestHost.awaitLog(h.app.BaseURL + "idf/1/\",\"config\":{\"chat\":{\"showCostInfo\":false,\"agentAvatar\":\"/favicon.ico\"},"
                + "\"databases\":[{\"name\":\"example\"}],"
                + "\"sqlConfig\":{\"allowedDatabases\":[\"example\"],\"maxQueryRows\":50,\"maskingEnabled\":true}}}");
        assertTrue(sql.setMaxQueryRows(7));
        assertTrue(sql.setAllowedDatabases("example,other"));
        assertTrue(sql.setMaskingEnabled(false));
        // After start each setter sends its own command, and the databases go as the given
        // comma-separated string.
        TestHost.awaitLog("sql_set_max_query_rows {\"maxRows\":7}");
        TestHost.awaitLog("sql_set_allowed_databases {\"databases\":\"example,other\"}");
        TestHost.awaitLog("sql_set_masking_enabled {\"enabled\":false}");
    }
}
