/*
 * Posts requests to a session's IDF URL, as the AI server does, and checks the answers for SQL on
 * the registered database, calls and events of custom tools, and the chat widget's settings,
 * rendering and events. Custom tools are AICustomTool subclasses whose methods are called by name,
 * with string arguments converted to the parameter types. Form only hears chat events once it is
 * the application's current form. render turns the chat's pending differences into XML text so
 * each render can be compared whole.
 */
package com.melretor.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.is.WebForm;

import org.junit.jupiter.api.Test;

class RequestsTest {
    /**
     * Its methods cover each kind of parameter and result the calls test: text, numbers, booleans,
     * IDVariant, JSON array text and void.
     */
    public static class Orders extends AICustomTool {
        boolean initialisedWithApp, disposed;

        /**
         * Records whether MainFrm was already set when init ran; this is checked right after
         * registration.
         */
        public void init() { initialisedWithApp = MainFrm != null; }
        public void dispose() { disposed = true; }
        public String find(String name, int count, long id, double price, boolean urgent, IDVariant note) {
            return name + "/" + count + "/" + id + "/" + price + "/" + urgent + "/" + note.stringValue();
        }
        public int total(int a, int b) { return a + b; }
        public String list() { return "[1,2]"; }
        public boolean ready() { return true; }
        public void ping() { }
        /**
         * Handler for the getEphemeralRules event. Command carries the called command's name, and
         * the Value written into Rules becomes the answer.
         */
        public void OnGetEphemeralRules(IDVariant Command, IDVariant Rules) {
            Rules.Type = 5;
            Rules.Value = "rules for " + Command.stringValue();
        }
    }

    /**
     * Registered with a bare JSON string instead of an object.
     */
    public static class Notes extends AICustomTool {
    }

    public static class Form extends WebForm {
        String seen = "";

        /**
         * Handlers named after the chat events; seen keeps their calls in order.
         */
        public void AIChat_OnClose() { seen += "close;"; }
        public void AIChat_OnMessage(String text) { seen += "message " + text + ";"; }
    }

    @Test
    void aiSqlAnswersRowsOfTheRegisteredDatabase() throws Exception {
        TestHost h = new TestHost();
        // Values follow their column types: decimals keep their scale, as in 4.50, booleans stay
        // booleans, and SQL NULL becomes null.
        assertEquals("{\"success\":true,\"rowCount\":2,\"fields\":[{\"name\":\"ID\",\"type\":\"INTEGER\"},"
                + "{\"name\":\"NAME\",\"type\":\"VARCHAR\"},{\"name\":\"PRICE\",\"type\":\"DECIMAL\"},"
                + "{\"name\":\"IN_STOCK\",\"type\":\"BOOLEAN\"},{\"name\":\"ADDED\",\"type\":\"DATE\"},{\"name\":\"NOTE\",\"type\":\"VARCHAR\"}],"
                + "\"rows\":[{\"ID\":1,\"NAME\":\"Green tea\",\"PRICE\":4.50,\"IN_STOCK\":true,\"ADDED\":\"2024-03-01T00:00:00\",\"NOTE\":null},"
                + "{\"ID\":2,\"NAME\":\"Farmer's blend\",\"PRICE\":7.25,\"IN_STOCK\":false,\"ADDED\":\"2024-05-20T00:00:00\",\"NOTE\":\"back in June\"}]}",
                h.post("ai_sql", "{\"database\":\"example\",\"sql\":\"SELECT * FROM ITEM WHERE ID < 3 ORDER BY ID\"}"));
        assertEquals("{\"success\":false,\"error\":\"Missing database parameter\"}", h.post("ai_sql", "{\"sql\":\"SELECT 1\"}"));
        assertEquals("{\"success\":false,\"error\":\"Missing sql parameter\"}", h.post("ai_sql", "{\"database\":\"example\"}"));
        assertEquals("{\"success\":false,\"error\":\"Database not found: nowhere\"}",
                h.post("ai_sql", "{\"database\":\"nowhere\",\"sql\":\"SELECT 1\"}"));
        // A database error is answered with its own message and also traced.
        assertTrue(h.post("ai_sql", "{\"database\":\"example\",\"sql\":\"SELECT * FROM NOPE\"}")
                .startsWith("{\"success\":false,\"error\":\"Table \\\"NOPE\\\" not found"));
        assertTrue(h.lastTrace().startsWith("2 AISQL.handleAiSQL: Error executing SQL"));
    }

    @Test
    void customToolsAreRegisteredActivatedAndCalled() throws Exception {
        TestHost h = new TestHost();
        AICustom custom = h.ai.getCustom();
        Orders orders = new Orders();
        custom.registerTool(orders, "{\"description\":\"Orders\"}");
        custom.registerTool(new Notes(), "\"Notes\"");
        assertTrue(orders.initialisedWithApp);
        // Registered tools enter the configuration only once activated, so with none active there
        // is no customTools member at all.
        assertNull(custom.buildCustomToolsConfigJson());
        custom.activateTool("Orders");
        custom.activateTool("Notes");
        custom.activateTool("Unregistered");
        // An unregistered name is ignored, and deactivation leaves Orders alone in the list.
        custom.deactivateTool("Notes");
        assertEquals("\"customTools\":[{\"isIDF\":true,\"className\":\"Orders\",\"description\":\"Orders\"}]",
                custom.buildCustomToolsConfigJson());
        custom.activateTool("Notes");
        // A string configuration becomes documentation, while an object's members are merged into
        // the entry.
        assertTrue(custom.buildCustomToolsConfigJson().contains("{\"isIDF\":true,\"className\":\"Notes\",\"documentation\":\"Notes\"}"));

        String call = "{\"className\":\"Orders\",\"command\":";
        // Each argument arrives as text and is matched by parameter name, then converted: "2" to
        // int, "1.5" to double, "true" to boolean, "n" to IDVariant.
        assertEquals("{\"success\":true,\"result\":\"tea/2/9/1.5/true/n\"}", h.post("ai_custom", call
                + "\"find\",\"name\":\"tea\",\"count\":\"2\",\"id\":\"9\",\"price\":\"1.5\",\"urgent\":\"true\",\"note\":\"n\"}"));
        // An int result stays a number, text holding a JSON array is embedded as that array, and a
        // void method gives null.
        assertEquals("{\"success\":true,\"result\":5}", h.post("ai_custom", call + "\"total\",\"a\":\"2\",\"b\":\"3\"}"));
        assertEquals("{\"success\":true,\"result\":[1,2]}", h.post("ai_custom", call + "\"list\"}"));
        assertEquals("{\"success\":true,\"result\":true}", h.post("ai_custom", call + "\"ready\"}"));
        assertEquals("{\"success\":true,\"result\":null}", h.post("ai_custom", call + "\"ping\"}"));
        assertEquals("{\"success\":false,\"error\":\"Custom tool not found: Nope\"}",
                h.post("ai_custom", "{\"className\":\"Nope\",\"command\":\"x\"}"));
        // Inherited methods, from AICustomTool or Object, count as not found, like a missing one.
        for (String inherited : new String[] { "missing", "SetMainFrm", "hashCode" })
            assertEquals("{\"success\":false,\"error\":\"Method not found: " + inherited + " in Orders\"}",
                    h.post("ai_custom", call + "\"" + inherited + "\"}"));
        // An argument that doesn't parse as int answers with the parse exception's message.
        assertEquals("{\"success\":false,\"error\":\"For input string: \\\"x\\\"\"}",
                h.post("ai_custom", call + "\"total\",\"a\":\"x\",\"b\":\"3\"}"));

        String event = "{\"className\":\"Orders\",\"command\":\"find\",\"eventName\":";
        assertEquals("{\"success\":true,\"result\":\"rules for find\"}", h.post("ai_custom_event", event + "\"getEphemeralRules\"}"));
        // Orders has no handler for these two events, which answer notImplemented rather than an
        // error.
        assertEquals("{\"success\":false,\"notImplemented\":true}", h.post("ai_custom_event", event + "\"compressContent\"}"));
        assertEquals("{\"success\":false,\"notImplemented\":true}", h.post("ai_custom_event", event + "\"createToolMessage\"}"));
        assertEquals("{\"success\":false,\"error\":\"Unknown event: other\"}", h.post("ai_custom_event", event + "\"other\"}"));

        h.ai.stop();
        // stop disposes the registered tools and drops them, so the same call then finds no tool.
        assertTrue(orders.disposed);
        assertEquals("{\"success\":false,\"error\":\"Custom tool not found: Orders\"}", h.post("ai_custom", call + "\"ping\"}"));
    }

    @Test
    void chatWidgetConfiguresRendersAndFiresEvents() throws Exception {
        TestHost h = new TestHost();
        AIChat chat = h.ai.getChat();
        chat.set_AgentAvatar(new IDVariant("bot.png"));
        chat.set_AgentName(new IDVariant("Tea \"bot\""));
        // The first starter has a label and icon, the second only a prompt. Image names are
        // expected under the base URL's images folder.
        chat.AddConversationStarter(new IDVariant("What teas?"), new IDVariant("Teas"), new IDVariant("cup.png"));
        chat.AddConversationStarter(new IDVariant("Hi"));
        chat.set_Placeholder(new IDVariant("Ask"));
        chat.Open();
        // Open before start only traces.
        assertEquals("2 AIChat.Open: AI system must be started before opening chat", h.lastTrace());

        assertTrue(h.ai.start());
        String base = h.app.BaseURL;
        TestHost.awaitLog("\"chat\":{\"showCostInfo\":false,\"agentName\":\"Tea \\\"bot\\\"\",\"agentAvatar\":\"" + base + "images/bot.png\","
                + "\"conversationStarters\":[{\"label\":\"Teas\",\"prompt\":\"What teas?\",\"icon\":\"" + base + "images/cup.png\"},"
                + "{\"prompt\":\"Hi\"}],\"placeholder\":\"Ask\"}");

        // The first render after start announces the element ai:1 as a change with std, the server
        // URL, the IDF URL and vis 0.
        String started = render(chat, false);
        for (String attribute : new String[] { "std=\"1\"", "url=\"" + TestHost.stubUrl + "\"", "idf=\"" + base + "idf/1/\"", "vis=\"0\"" })
            assertTrue(started.startsWith("<root><chg id=\"ai:1\"><ai ") && started.contains(attribute), started);
        // Nothing changed since the last render, so nothing is written.
        assertEquals("<root/>", render(chat, false));
        chat.Open();
        chat.Open();
        // Two Opens in a row still make a single change.
        assertEquals("<root><chg id=\"ai:1\"><ai vis=\"1\"/></chg></root>", render(chat, false));
        // A full-tree render writes the whole element instead of a change.
        assertEquals("<root><ai id=\"ai:1\" std=\"1\" url=\"" + TestHost.stubUrl + "\" idf=\"" + base + "idf/1/\" vis=\"1\"/></root>",
                render(chat, true));
        assertEquals("<root/>", render(chat, false));

        Form form = new Form();
        // With no current form the event still counts as handled but reaches no form, so seen
        // starts with hi.
        assertTrue(chat.HandleEvent("message", "hello"));
        h.app.CurrentForm = form;
        assertTrue(chat.HandleEvent("message", "hi"));
        assertTrue(chat.HandleEvent("close", null));
        assertFalse(chat.HandleEvent("other", null));
        assertEquals("message hi;close;", form.seen);
        assertFalse(chat.Visible().booleanValue());

        chat.Open();
        assertEquals("{\"success\":true}", h.post("ai_close", "{}"));
        assertEquals("{\"success\":true}", h.post("ai_close", "{}"));
        // After Open then ai_close, the next render holds only vis 0.
        assertEquals("<root><chg id=\"ai:1\"><ai vis=\"0\"/></chg></root>", render(chat, false));
        h.ai.stop();
        // After stop the element is disposed.
        assertEquals("<root><chg id=\"ai:1\"><ai act=\"dispose\"/></chg></root>", render(chat, false));
        assertFalse(h.ai.Started());
    }

    @Test
    void channelCredentialsFollowTheDestinationPrefix() throws Exception {
        AIChat chat = new TestHost().ai.getChat();
        chat.setChannelConfig("Telegram", "botToken", "t\"1");
        chat.setChannelConfig("Slack", "token", "s1");
        // The prefix before the colon picks the channel regardless of case, and the quote in the
        // token is escaped.
        assertEquals("{\"botToken\":\"t\\\"1\"}", chat.buildChannelCredentialsJson("TG:12345"));
        assertEquals("{\"token\":\"s1\"}", chat.buildChannelCredentialsJson("slack:#general"));
        // Neither wa nor fax has credentials set here, so both give null.
        assertNull(chat.buildChannelCredentialsJson("wa:123"));
        assertNull(chat.buildChannelCredentialsJson("fax:123"));
    }

    /**
     * Adds the chat's differences under a fresh root. fulltree asks for the whole element rather
     * than what changed since the last render.
     */
    static String render(AIChat chat, boolean fulltree) {
        XMLNode root = new XMLNode("root");
        chat.RD3RenderDifferences(root, fulltree);
        return root.toString();
    }
}
