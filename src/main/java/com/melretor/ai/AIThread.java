package com.melretor.ai;

import java.io.Serializable;

/**
 * AIThread - A conversation thread of an agent; its messages share one context on the AI server.
 */
public class AIThread implements Serializable {
    private AIAgent iAgent;
    private String iId;

    public AIThread(AIAgent agent, String id, String title) {
        this.iAgent = agent;
        this.iId = id;
    }

    /**
     * Sends a message on this thread.
     *
     * @param message the message to send
     * @return the AI's text response, or null on failure
     */
    public String sendMessage(String message) {
        return iAgent.sendMessageToThread(iId, message);
    }
}
