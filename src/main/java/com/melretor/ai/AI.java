package com.melretor.ai;

import com.melretor.IDVariant;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * AI - The session's link to the AI server. It makes the chat, knowledge base, SQL, card and
 * custom tool parts, creates agents, starts and stops the AI, sends the server its commands and
 * answers the requests that the server sends to the session's IDF URL.
 */
public class AI implements Serializable {
    /** Reference to the web entry point */
    public WebEntryPoint MainFrm;

    /** The AI server's URL */
    private String iIDCUrl;

    private boolean iStarted = false;

    private AIChat iChat = new AIChat(this);
    private AIKB iKB = new AIKB(this);
    private AISQL iSQL = new AISQL(this);
    private AICard iCard = new AICard(this);
    private AICustom iCustom = new AICustom(this);

    public AI(WebEntryPoint mainfrm) {
        this.MainFrm = mainfrm;
    }

    public AIChat getChat() { return iChat; }
    public AIKB getKB() { return iKB; }
    public AISQL getSQL() { return iSQL; }
    public AICard getCard() { return iCard; }
    public AICustom getCustom() { return iCustom; }

    public IDVariant IDCUrl() { return new IDVariant(iIDCUrl); }
    public void set_IDCUrl(IDVariant value) { if (value == null) return; this.iIDCUrl = value.stringValue(); }

    public Boolean Started() {
        return iStarted;
    }

    /**
     * Starts the AI: sends the server the session's IDF URL and the chat, database and custom tool
     * configuration, then starts the chat widget.
     *
     * @return true if the server accepted the start
     */
    public boolean start() {
        String idfUrl = BuildIDFUrl(String.valueOf(MainFrm.IntSesNumber));
        StringBuilder config = new StringBuilder();
        String appBaseUrl = buildAppBaseUrl();
        String[] parts = {
            iChat.buildChatConfigJson(name -> appBaseUrl + "images/" + name),
            iSQL.buildDatabasesConfigJson(),
            iCustom.buildCustomToolsConfigJson()
        };
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (config.length() > 0) {
                config.append(",");
            }
            config.append(part);
        }

        StringBuilder pars = new StringBuilder();
        pars.append("{\"idfUrl\":\"").append(AIUtils.escapeJson(idfUrl)).append("\"");
        pars.append(",\"config\":{").append(config).append("}}");

        String result = SendCommand("start", pars.toString());
        if (result == null || !result.contains("\"success\":true")) {
            if (result != null) {
                MainFrm.DTTObj.AddMsg(2, "", 0, "AI.start", "Error: " + AIUtils.extractJsonString(result, "error"));
            }
            return false;
        }
        iStarted = true;
        iChat.Start(iIDCUrl, idfUrl);
        return true;
    }

    /**
     * Stops the AI: closes the chat widget and disposes the custom tools.
     */
    public void stop() {
        iChat.Dispose();
        iCustom.dispose();
        iStarted = false;
    }

    /**
     * Creates an agent on the AI server.
     *
     * @param name the agent name
     * @return the new agent, or null on failure
     */
    public AIAgent createAgent(String name) {
        String result = SendCommand("createAgent", AIUtils.buildJsonObject("name", name));
        String id = AIUtils.extractJsonString(result, "id");
        if (result == null || !result.contains("\"success\":true") || id == null) {
            return null;
        }
        return new AIAgent(this, id, name);
    }

    /**
     * Sends a command to the AI server: a POST of the parameters to the server's URL followed by
     * the command name.
     *
     * @param command the command name
     * @param parsJson the parameters as a JSON object
     * @return the server's JSON answer, or null if it could not be reached
     */
    public String SendCommand(String command, String parsJson) {
        try {
            String url = iIDCUrl.endsWith("/") ? iIDCUrl : iIDCUrl + "/";
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + command))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(parsJson))
                    .build();
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            MainFrm.DTTObj.AddException("", "AI.SendCommand", "Cannot send " + command + " to " + iIDCUrl, e);
            return null;
        }
    }

    /**
     * Answers a request that arrived at the session's IDF URL, asking each part in turn.
     *
     * @return the JSON answer, or null if no part handles the action
     */
    public String HandleHttpRequest(String action, String jsonBody) {
        String result = iChat.HandleHttpRequest(action, jsonBody);
        if (result == null) result = iSQL.HandleHttpRequest(action, jsonBody);
        if (result == null) result = iCustom.HandleHttpRequest(action, jsonBody);
        if (result == null) result = iCard.HandleHttpRequest(action, jsonBody);
        return result;
    }

    /**
     * The URL at which the AI server and the chat widget reach the given session.
     */
    public String BuildIDFUrl(String sessionNumber) {
        return buildAppBaseUrl() + "idf/" + sessionNumber + "/";
    }

    /**
     * The application's base URL, ending in "/", or null if the host has not set it.
     */
    public String buildAppBaseUrl() {
        String url = MainFrm.BaseURL;
        if (url == null || url.isEmpty()) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
