package com.melretor.ai;

import com.melretor.IDVariant;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;

/**
 * AICustomTool - Base class for custom tools that extend AI agent capabilities.
 * Applications can subclass this class, override behavior, and register it with AICustom.
 *
 */
public class AICustomTool implements Serializable {
    /** Reference to the web entry point */
    protected WebEntryPoint MainFrm;

    /**
     * Sets the main frame reference.
     *
     * @param mainfrm
     *            The web entry point
     * @param imdb
     *            The model database (not used)
     */
    public void SetMainFrm(Object mainfrm, Object imdb) {
        MainFrm = (WebEntryPoint) mainfrm;
    }

    /**
     * Initialize the custom tool.
     * Called once when the tool is registered.
     * Override to perform any initialization logic.
     */
    public void init() {
    }

    /**
     * Clean up resources when the tool is disposed.
     * Override to release any resources.
     */
    public void dispose() {
    }

    /**
     * Called to retrieve ephemeral rules for the AI context.
     * Override to provide dynamic rules based on current application state.
     *
     * @param Command The command being executed
     * @param Rules Output parameter for the rules string. Leave unchanged if not implemented.
     */
    public void OnGetEphemeralRules(IDVariant Command, IDVariant Rules) {
        // Default implementation: do nothing (an empty result means not implemented)
    }

    /**
     * Called to compress large content.
     * Override to provide a summarized or truncated version of the input.
     * Leave Result empty if not implemented.
     *
     * @param Content The large content being processed
     * @param Command The command being executed
     * @param Result Output parameter for the processed content. Leave unchanged if not implemented.
     */
    public void OnCompressContent(IDVariant Content, IDVariant Command, IDVariant Result) {
        // Default implementation: do nothing (an empty result means not implemented)
    }

    /**
     * Called when the agent wants to create a custom message for display in the chat.
     * Override to provide custom content.
     * Leave Message unchanged if not implemented.
     *
     * @param Command The command that triggered message creation
     * @param Params The full JSON request body
     * @param Message Output parameter for the message content. Leave unchanged if not implemented.
     */
    public void OnCreateToolMessage(IDVariant Command, IDVariant Params, IDVariant Message) {
        // Default implementation: do nothing (an empty result means not implemented)
    }
}
