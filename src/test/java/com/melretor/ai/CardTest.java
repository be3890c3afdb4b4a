/*
 * Renders cards through SQL templates written into the server's template folder. The tests check
 * that command rows and parameters fill the card, that failing commands still produce a run, and
 * that a run can be rendered again, exported as CSV or JSON, and imported under a new id.
 */
package com.melretor.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardTest {
    static final String PARAMETERS = "{\"name\":\"Farmer's blend\",\"max\":5,\"stock\":true,\"who\":\"Ann\"}";

    @BeforeAll
    static void writeTemplates() throws Exception {
        // stub() must run first: templates is null until the server starts, and the server reads
        // templates from that folder.
        TestHost.stub();
        // ${missing} is absent from PARAMETERS, yet the cheap command is still expected to count 2
        // rows.
        Files.writeString(TestHost.templates.resolve("prices.json"), "{\"cardTemplate\":\"summary\",\"commands\":["
                + "{\"name\":\"item\",\"sql\":\"SELECT ID, NAME FROM ITEM WHERE NAME = ${name}\",\"database\":\"example\"},"
                + "{\"name\":\"cheap\",\"sql\":\"SELECT COUNT(*) AS N FROM ITEM WHERE PRICE < ${max} AND IN_STOCK = ${stock} "
                + "AND NOTE IS ${missing}\",\"database\":\"example\"}]}");
        // One command names an unregistered database and one has invalid SQL, so both fail inside
        // the run.
        Files.writeString(TestHost.templates.resolve("broken.json"), "{\"cardTemplate\":\"short\",\"commands\":["
                + "{\"name\":\"item\",\"sql\":\"SELECT 1\",\"database\":\"nowhere\"},"
                + "{\"name\":\"bad\",\"sql\":\"SELEC nonsense\",\"database\":\"example\"}]}");
        // The server fills {{item.NAME}} from the first row of the item command and {{who}} from
        // the parameters.
        Files.writeString(TestHost.templates.resolve("summary.card"), "{{item.NAME}}; {{cheap.N}} cheap teas for {{who}}");
        Files.writeString(TestHost.templates.resolve("short.card"), "[{{item.NAME}}]");
    }

    /**
     * Asserts a successful answer and returns one of its string members.
     */
    static String member(String answer, String key) {
        assertTrue(answer.startsWith("{\"success\":true"), answer);
        return AIUtils.extractJsonString(answer, key);
    }

    @Test
    void renderCardRunsTheTemplatesCommandsWithParameters() throws Exception {
        AICard card = new TestHost().ai.getCard();
        String answer = card.renderCard("prices", PARAMETERS);
        assertEquals("Farmer's blend; 2 cheap teas for Ann", member(answer, "card"));
        assertNotNull(member(answer, "runId"));
        // A third argument replaces the template's own cardTemplate, so the same rows render
        // through short.card.
        assertEquals("[Farmer's blend]", member(card.renderCard("prices", PARAMETERS, "short"), "card"));
    }

    @Test
    void failingCommandsStillRenderAndUnknownTemplatesRunNothing() throws Exception {
        TestHost h = new TestHost();
        AICard card = h.ai.getCard();
        String run = member(card.renderCard("broken"), "runId");
        String exported = card.exportRun(run);
        // A failed command stays in the run with empty data, no fields, rowCount 0 and its error.
        assertTrue(exported.contains("\"item\":{\"data\":[],\"fields\":[],\"rowCount\":0,\"type\":\"select\",\"error\":\"Database not found: nowhere\"}"), exported);
        assertTrue(exported.contains("\"error\":\"Syntax error in SQL statement"), exported);

        int traced = h.app.DTTObj.Messages.size();
        assertEquals("{\"success\":false,\"error\":\"Unknown SQL template: nope.json\"}", card.renderCard("nope", PARAMETERS));
        // An unknown SQL template is answered as an error without adding a trace message.
        assertEquals(traced, h.app.DTTObj.Messages.size());
        // Here the commands run and only the card file is missing, so the error names gone.card.
        assertEquals("{\"success\":false,\"error\":\"Unknown card template: gone.card\"}", card.renderCard("prices", PARAMETERS, "gone"));
    }

    @Test
    void runsRenderAgainExportAndImport() throws Exception {
        AICard card = new TestHost().ai.getCard();
        String run = member(card.renderCard("prices", PARAMETERS), "runId");
        assertEquals("[Farmer's blend]", member(card.renderCardFromRun(run, "short"), "card"));
        // Parameters given here are laid over those stored with the run, so who changes while name
        // keeps its stored value.
        assertEquals("Farmer's blend; 2 cheap teas for Bo", member(card.renderCardFromRun(run, "summary", "{\"who\":\"Bo\"}"), "card"));
        // Without a command name, the run's first command, item, is exported. Its value needs no
        // quotes, since only commas, quotes and newlines cause them.
        assertEquals("ID,NAME\n2,Farmer's blend\n", member(card.exportCSV(run), "csv"));
        assertEquals("N\n2\n", member(card.exportCSV(run, "cheap"), "csv"));

        String imported = member(card.importRun(card.exportRun(run)), "runId");
        // The imported run gets a fresh id yet renders and exports the same.
        assertNotEquals(run, imported);
        assertEquals("Farmer's blend; 2 cheap teas for Ann", member(card.renderCardFromRun(imported, "summary"), "card"));
        assertEquals("N\n2\n", member(card.exportCSV(imported, "cheap"), "csv"));
        // The server numbers runs from run-1 upward, so run-0 is never known.
        assertEquals("{\"success\":false,\"error\":\"Unknown run: run-0\"}", card.exportCSV("run-0"));
    }
}
