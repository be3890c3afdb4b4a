package com.melretor.ai;

import java.io.Serializable;

/**
 * AIAgent - Represents an AI agent and provides the interface for
 * sending chat messages and managing threads.
 */
public class AIAgent  implements Serializable {
    protected AI aiManager;
    private String iId;
    private String iName;
    private AIThread iDefaultThread;  // Lazy-loaded default chat thread
    
    /**
     * Creates an agent bound to the given AI manager.
     */
    protected AIAgent(AI ai, String id, String name) {
        this.aiManager = ai;
        this.iId = id;
        this.iName = name;
    }
    
    /**
     * Gets the unique ID of this agent.
     * 
     * @return the agent's unique identifier
     */
    public String getId() {
        return iId;
    }
    
    /**
     * Gets the configured name of this agent.
     * 
     * @return the agent name
     */
    public String getName() {
        return iName;
    }
    
    /**
     * Sends a message to the AI and returns the response.
     * Uses a default thread, created on first use and reused afterwards.
     * 
     * @param message the message to send
     * @return the AI's text response, or null on failure
     */
    public String sendMessage(String message) {
        if (iDefaultThread == null) {
            iDefaultThread = createThread();
        }
        if (iDefaultThread == null) {
            return null;
        }
        return iDefaultThread.sendMessage(message);
    }
    
    /**
     * Creates a new thread for this agent without a title.
     * 
     * @return the new AIThread, or null on failure
     */
    public AIThread createThread() {
        return createThread(null);
    }
    
    /**
     * Creates a new thread for this agent with a specified title.
     * 
     * @param title the title for the thread
     * @return the new AIThread, or null on failure
     */
    public AIThread createThread(String title) {
        String pars;
        if (title != null && !title.isEmpty()) {
            pars = AIUtils.buildJsonObject("agentId", iId, "title", title);
        } else {
            pars = AIUtils.buildJsonObject("agentId", iId);
        }
        
        String result = aiManager.SendCommand("createThread", pars);
        if (result == null || !result.contains("\"success\":true")) {
            return null;
        }
        
        // Extract thread ID from response: {"success":true,"thread":{"id":"..."}}
        String threadId = AIUtils.extractJsonString(result, "id");
        if (threadId == null || threadId.isEmpty()) {
            // Try nested "thread" object
            int threadStart = result.indexOf("\"thread\":");
            if (threadStart > 0) {
                String threadJson = result.substring(threadStart);
                threadId = AIUtils.extractJsonString(threadJson, "id");
            }
        }
        
        if (threadId == null || threadId.isEmpty()) {
            return null;
        }
        
        return new AIThread(this, threadId, title);
    }
    
    /**
     * Sends a message to the given thread; used by AIThread.
     */
    protected String sendMessageToThread(String threadId, String message) {
        String pars = AIUtils.buildJsonObject(
            "agentId", iId,
            "threadId", threadId,
            "message", message
        );
        
        String result = aiManager.SendCommand("sendMessage", pars);
        if (result == null || !result.contains("\"success\":true")) {
            String error = AIUtils.extractJsonString(result, "error");
            if (error != null) {
                aiManager.MainFrm.DTTObj.AddMsg(2, "", 0, "AIAgent.sendMessageToThread", "Error: " + error);
            }
            return null;
        }
        
        // Extract response from: {"success":true,"response":"..."}
        return AIUtils.extractJsonString(result, "response");
    }
    
    /**
     * Deletes this agent.
     * 
     * @return true if successful, false otherwise
     */
    public boolean delete() {
        String pars = "{\"id\":\"" + AIUtils.escapeJson(iId) + "\"}";
        String result = aiManager.SendCommand("deleteAgent", pars);
        return result != null && result.contains("\"success\":true");
    }
    
    /**
     * Sets an annotation for the current AI tool call so the user sees a
     * meaningful description alongside the tool name.
     *
     * @param code the annotation code (for example, a short action identifier)
     * @param description a human-readable description of what is happening
     *
     * @see #setAnnotation(String, String, boolean, boolean)
     */
    public void setAnnotation(String code, String description) {
        setAnnotation(code, description, false, false);
    }
    
    /**
     * Sets an annotation for the current AI tool call with optional broadcast
     * and exclusion flags.
     *
     * @param code the annotation code
     * @param description the human-readable description
     * @param broadcast if true, sends the "broadcast" flag
     * @param excludeSelf if true, sends the "excludeSelf" flag
     *
     * @see #setAnnotation(String, String)
     */
    public void setAnnotation(String code, String description, boolean broadcast, boolean excludeSelf) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"agentId\":\"");
        pars.append(AIUtils.escapeJson(iId));
        pars.append("\",\"code\":\"");
        pars.append(AIUtils.escapeJson(code));
        pars.append("\",\"description\":\"");
        String desc = description != null ? description : "";
        pars.append(AIUtils.escapeJson(desc));
        pars.append("\"");
        
        if (broadcast) {
            pars.append(",\"broadcast\":true");
        }
        if (excludeSelf) {
            pars.append(",\"excludeSelf\":true");
        }
        
        pars.append("}");
        aiManager.SendCommand("set_annotation", pars.toString());
    }
}
